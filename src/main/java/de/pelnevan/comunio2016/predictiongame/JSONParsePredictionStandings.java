/*
 * Parses prediction game standings JSON, an array of player objects, into a list of Manager
 * objects with overall and last-matchday counters plus their badges. After parse, getResult
 * returns the list and checkError reports failure. Errors are handled as in the matchday parser:
 * input that fails to parse is checked once more as an object whose "status" is "error".
 */
package de.pelnevan.comunio2016.predictiongame;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.Manager;
import de.pelnevan.comunio2016.ManagerBadge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParsePredictionStandings
{

    /**
     * parse never clears this list, so repeated calls append, and a failure mid-array keeps the
     * managers added before it.
     */
    private ArrayList<Manager> standings = new ArrayList<Manager>();
    private boolean error;
    private static final String TAG = "JSONParsePredictionStandings";
    private static final SimpleDateFormat formatter = new SimpleDateFormat( "E, dd.MM.yyyy HH:mm", Locale.ENGLISH );

    public JSONParsePredictionStandings()
    {
        error = false;
    }

    public ArrayList<Manager> getResult()
    {
        return standings;
    }

    public boolean checkError()
    {
        return error;
    }

    public void parse(String s, boolean errorFatal)
    {
        try
        {
            Logging.Write(TAG, s);

            JSONArray jsonArray = new JSONArray( s );

            for(int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject jsonObject = jsonArray.getJSONObject( i );
                Manager cur = new Manager();

                // The JSON key "playerid" fills userid.
                cur.userid = jsonObject.getInt("playerid");
                cur.name = jsonObject.getString("name");

                // Every counter is required; a missing key throws, and parsing stops at this
                // entry.
                cur.ps_totalPoints = jsonObject.getInt("totalPoints");
                cur.ps_exactlyRight = jsonObject.getInt("exactlyRight");
                cur.ps_tendenceRight = jsonObject.getInt("tendenceRight");
                cur.ps_predictedCount = jsonObject.getInt("predictedCount");
                cur.ps_unpredictedCount = jsonObject.getInt("unpredictedCount");
                cur.ps_matchesCount = jsonObject.getInt("matchesCount");

                // The same six counters are read again from keys ending in _lastMatchday.
                cur.ps_totalPoints_lastMatchday = jsonObject.getInt("totalPoints_lastMatchday");
                cur.ps_exactlyRight_lastMatchday = jsonObject.getInt("exactlyRight_lastMatchday");
                cur.ps_tendenceRight_lastMatchday = jsonObject.getInt("tendenceRight_lastMatchday");
                cur.ps_predictedCount_lastMatchday = jsonObject.getInt("predictedCount_lastMatchday");
                cur.ps_unpredictedCount_lastMatchday = jsonObject.getInt("unpredictedCount_lastMatchday");
                cur.ps_matchesCount_lastMatchday = jsonObject.getInt("matchesCount_lastMatchday");

                cur.ps_differenceRight = jsonObject.getInt("differenceRight");
                cur.ps_differenceRight_lastMatchday = jsonObject.getInt("differenceRight_lastMatchday");

                // "badgesInfo" is required; an empty array adds no badges.
                JSONArray badges = jsonObject.getJSONArray( "badgesInfo" );
                for(int j = 0; j < badges.length(); ++j)
                {
                    JSONObject badge = badges.getJSONObject( j );
                    cur.badges.add(new ManagerBadge());
                    cur.badges.get(j).id = badge.getInt( "id" );
                    cur.badges.get(j).name = badge.getString( "name" );
                    cur.badges.get(j).amount = badge.getInt( "amount" );
                }
                standings.add( cur );
            }
        }
        catch(Exception e)
        {
            try
            {
                // Input that is not an array is read as an object: a "status" of "error" sets the
                // flag, and input without a readable "status" also sets it and prints the first
                // exception.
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
