/*
 * Parses the prediction game JSON, an array of matchdays that each hold a "matches" array, into a
 * PlayingSchedule of Matchday objects with Match entries. After parse, getResult returns the
 * schedule and checkError reports whether the input could not be used. Optional fields get
 * defaults, and kickoff times are reformatted for display. Input that fails to parse is checked
 * once more as an object with a "status" field.
 */
package de.pelnevan.comunio2016.predictiongame;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.data.PlayingSchedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsePredictionGame
{
	/**
	 * parse never clears this, so a second call appends its matchdays to those of the first.
	 */
	private PlayingSchedule matchdays = new PlayingSchedule();
	private boolean error;
	private static final String TAG = "JSONParsePredictions";
	private static final SimpleDateFormat formatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.ENGLISH );
	
	public JSONParsePredictionGame()
	{
		error = false;
	}
	
	public PlayingSchedule getResult()
	{
		return matchdays;
	}

	public boolean checkError()
	{
		return error;
	}

	public void parse(String s, boolean errorFatal)
	{
		// Each call starts with no error; only the catch block below sets it.
		error = false;
		try
		{
			Logging.Write(TAG, s);
			JSONArray jsonArray = new JSONArray(s);
			for(int i = 0; i < jsonArray.length(); ++i)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Matchday curday = new Matchday();
				curday.event_id = jsonObject.getInt( "event_id" );
				curday.event =  jsonObject.getString( "event" );
				JSONArray matcharray = jsonObject.getJSONArray("matches");
				
				for(int j = 0; j < matcharray.length(); ++j)
				{
					JSONObject match = matcharray.getJSONObject( j );
					Match curMatch = new Match();
					curMatch.home_id = match.getInt( "home_id" );
					curMatch.guest_id = match.getInt( "guest_id" );
                    curMatch.home_goals = match.getInt( "home_goals" );
                    curMatch.guest_goals = match.getInt( "guest_goals" );
					try
					{
						// Points are optional; a missing value becomes 0.
						curMatch.points = match.getInt( "points" );
					}
					catch(JSONException e)
					{
						Logging.Write( TAG, "no points yet" );
						curMatch.points = 0;
					}
					curMatch.match_id = match.getInt( "match_id" );
					curMatch.gameday = match.getInt( "gameday" );
					try
					{
						// If either tip is missing, both become -1, so a match has two tips or
						// none.
						curMatch.hometip = match.getInt( "hometip" );
						curMatch.guesttip = match.getInt( "guesttip" );
					}
					catch(JSONException e)
					{
						Logging.Write( TAG, "no tip yet" );
						curMatch.hometip = -1;
						curMatch.guesttip = -1;
					}
					curMatch.guest = match.getString( "guest" );
					curMatch.home = match.getString( "home" );
					// The server sends kickoff as a number; only 1 counts as true.
					curMatch.kickoff = match.getInt( "kickoff" ) == 1;
					curMatch.kickofftimestamp = match.getInt( "kickofftimestamp" );
					curMatch.datetime = match.getString( "datetime" );
					// kickofftimestamp is in seconds. Multiplying by 1000L in long avoids int
					// overflow; 1,500,000,000 s becomes 1,500,000,000,000 ms. The shown text
					// replaces the server's datetime string, as date and time that
					// Match.CreateLayout splits at the space.
					Date time = new Date(curMatch.kickofftimestamp * 1000L);
					curMatch.datetime = formatter.format( time );
					curMatch.odd1 = match.getString( "odd1" );
					// Empty odds are shown as "-".
					if(curMatch.odd1.length() == 0)
						curMatch.odd1 = "-";
					curMatch.odd2 = match.getString( "odd2" );
					if(curMatch.odd2.length() == 0)
						curMatch.odd2 = "-";
					curMatch.oddx = match.getString( "oddx" );
					if(curMatch.oddx.length() == 0)
						curMatch.oddx = "-";
					curday.matches.add( curMatch );
				}
				// A day is added only after all its matches parse, so a failure mid-day drops that
				// day but keeps the days before it.
				matchdays.add( curday );
			}
		}
		catch(Exception e)
		{
			try
			{
				// Input that is not a matchday array is read as an object: a "status" of "error"
				// sets the flag, and input that is not an object with "status" also sets it and
				// prints the first exception.
				if("error".equals(new JSONObject(s).getString( "status" )))
				{
					error = true;
					Logging.Write( TAG, "server did not parse:" + s );
				}
			}
			catch(Exception e2)
			{
				Logging.Write( TAG, "offending string:" + s );
				error = true;
				e.printStackTrace();
			}
		}
	}
}
