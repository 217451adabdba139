/*
 * Shows one matchday of State.playingSchedule at a time and takes score tips typed as digits.
 * LoadInBackground fetches the current matchday when the schedule is empty and then the prediction
 * data when an account is known. PostFillDataThread then shows curDay. The previous and next
 * buttons show a cached matchday or fetch it with GetGamedayTask, which merges it into the
 * schedule and shows it. On an editable tip view, the first digit is the home tip and the second
 * the guest tip; the pair is sent as AC_SETPREDICTION and focus moves to the next match.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.ActivityBaseNoTab;
import de.pelnevan.comunio2016.predictiongame.Match;
import de.pelnevan.comunio2016.predictiongame.Matchday;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;

public class ActivityPredictionGame extends ActivityBaseNoTab implements View.OnClickListener 
{
	private final String TAG = "ActivityPredictionGame";
	/**
	 * -1 means no matchday chosen yet; once set it is kept, so later calls to PostFillDataThread
	 * show the same day.
	 */
	int curDay = -1;
	/**
	 * Tip view ids of the displayed matchday in row order; onClick uses each index's parity to
	 * pick the light or dark colour.
	 */
	private ArrayList<Integer> tipViewIds = new ArrayList<Integer>();
	InputMethodManager mgr = null;
	
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        analytics.onActivityStart();
        analytics.logEvent(IOLEventType.ViewAppeared, "PredictionGame");
    }

    public void onStop()
    {
        analytics.onActivityStop();
        super.onStop();
    }
    
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Holds an event id, not a schedule index. If the mapped matchday exists and was loaded as an
	 * event it is shown directly; otherwise it is fetched in the background.
	 */
	class NextPrevButton implements View.OnClickListener
	{
		private int eventid;
		NextPrevButton(int eventid)
		{
			this.eventid = eventid;
		}
		
		@Override
		public void onClick(View v)
		{
			int arrayid = State.playingSchedule.GetArrayIdEventId(eventid);
			if (arrayid >= 0 && State.playingSchedule.get(arrayid).gotAsEvent)
			{
				ShowGames(arrayid);
			}
			else
			{
				new GetGamedayTask(eventid).execute();
			}
		}
	}
	
	/**
	 * Rebuilds ScrollContentWrapper for the schedule index day. An out-of-range day shows a
	 * placeholder header without navigation or matches.
	 */
	public void ShowGames(int day)
    {
		curDay = day;
    	LinearLayout ll = (LinearLayout)this.findViewById(R.id.ScrollContentWrapper);
    	ll.removeAllViews();
        ViewGroup header = (ViewGroup)View.inflate(this, R.layout.predictionheader, null);
        TextView view = (TextView)header.findViewById(R.id.TextEvent);
        Matchday md = null;
        if (day >= 0 && day < State.playingSchedule.size())
        {
    		md = State.playingSchedule.get(day);
    	}
        if (md == null)
        {
        	((TextView)header.findViewById(R.id.TextEvent)).setText("schedule not available");
        	((TextView)header.findViewById(R.id.TextEvent2)).setText("");
        }
        else
        {
	        TextView tv = (TextView)header.findViewById(R.id.TextEvent);
	        tv.setText(md.gameday + ". " + getResources().getString(R.string.Gameday));
	        TextView tv1 = ((TextView)header.findViewById(R.id.TextEvent2));
	        tv1.setText(md.dates);
        }
        ll.addView(header);
        if (md != null)
        {
        	// Runs before the loop below reads each match's tipViewId.
        	md.SetViewIds();
        	ImageButton b = (ImageButton)header.findViewById(R.id.ButtonPrev);
        	// An event id of 0 means there is no neighbouring matchday, so that arrow is hidden.
        	if (md.event_prev_id == 0)
        		b.setVisibility(View.GONE);
        	else
        		b.setOnClickListener(new NextPrevButton(md.event_prev_id));
        	b = (ImageButton)header.findViewById(R.id.ButtonNext);
        	if (md.event_next_id == 0)
        		b.setVisibility(View.GONE);
        	else
        		b.setOnClickListener(new NextPrevButton(md.event_next_id));
	        int i = 0;
	        tipViewIds.clear();
	        for (Match m : md.matches)
	        {
	    		tipViewIds.add(m.tipViewId);
	        	int colorIdGreen = R.drawable.tabledark;
	        	int colorIdYellow = R.drawable.tabledarkyellow;
	        	
	    		// Even rows are light and odd rows dark: match 0 light, match 1 dark, match 2
	    		// light.
	    		if (i%2 == 0)
	    		{
	    			colorIdGreen = R.drawable.tablelight;
	    			colorIdYellow = R.drawable.tablelightyellow;
	    		}
	    		
	    		i++;
	    		
	    		ViewGroup mview = m.CreateLayout(this, true);
	    		mview.findViewById(R.id.ColorSwitch).setBackgroundResource(colorIdGreen);
	    		ll.addView(mview);
	    		mview = (ViewGroup) mview.findViewById(m.tipViewId);
	    		// The tip view is hidden unless this matchday was loaded with prediction data.
	    		if (!md.gotAsPrediction)
	    		{
	    			mview.setVisibility(View.GONE);
	    		}
	    		// Matches already kicked off get a plain background and no listeners, so their
	    		// tips cannot be edited; the others become tappable and keyed.
	    		if (m.kickoff)
	    		{
	    			mview.setBackgroundResource(colorIdGreen);
	    		}
	    		else
	    		{
	    			mview.setBackgroundResource(colorIdYellow);
	    			mview.setTag(m);
		    		mview.setOnClickListener(this);
		    		mview.setOnKeyListener(new OnKeyTipp(mview, m));
		    		mview.clearFocus();
	    		}
	        }
        }
    }

	/**
	 * Resets every tip view to its row's yellow shade, then focuses and highlights the tapped view
	 * and opens the soft keyboard. OnKeyTipp also calls it to move to the next match.
	 */
	@Override
	public void onClick(View et)
	{
		Logging.Write("YAY");
		for (int i = 0; i < tipViewIds.size(); i++)
		{
			View v = findViewById(tipViewIds.get(i));
			if (i%2 == 0)
			{
				v.setBackgroundResource(R.drawable.tablelightyellow);
			}
			else
			{
				v.setBackgroundResource(R.drawable.tabledarkyellow);
			}
			v.clearFocus();
		}
		et.requestFocus();
		if (mgr == null)
		{
			mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		}
		mgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		
		et.setBackgroundResource(R.drawable.tablesubstitute);
	}
	
	/**
	 * Two-step input: state 0 waits for the home digit, state 1 for the guest digit. Keys 2 then 1
	 * give hometip 2 and guesttip 1, which are sent as a 2:1 tip.
	 */
	private class OnKeyTipp implements View.OnKeyListener
	{
		ViewGroup tippView = null;
		int state = 0;
		int hometip = 0;
		int guesttip = 0;
		Match m;
		
		OnKeyTipp(ViewGroup tippView, Match m)
		{
			this.tippView = tippView;
			this.m = m;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			Logging.Write(TAG, "YAY: " + keyCode);
			// Only key releases count; presses return false.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				// Subtracting KEYCODE_0 maps digit keys to 0 through 9; any other key falls
				// outside that range and returns false, leaving it to other handlers.
				int num = event.getKeyCode() - KeyEvent.KEYCODE_0;
				boolean ret = false;
				if (num < 0 || num > 9);
				else
				{
					if (state == 0)
					{
						Logging.Write("Heim: " + num);
						hometip = num;
        				((TextView)tippView.findViewById(R.id.tiphome)).setText(""+num);
        				state = 1;
					}
					else if (state == 1)
					{
						Logging.Write("Gast: " + num);
						guesttip = num;
						((TextView)tippView.findViewById(R.id.tipguest)).setText(""+num);
						state = 0;
						tippView.setBackgroundResource(R.drawable.tabledarkyellow);
						// The tip is also stored on the local Match, and the screen stays open
						// while the action runs.
						AsyncUserAction aua = new AsyncUserAction(ActivityPredictionGame.this,
								AsyncUserAction.AC_SETPREDICTION, m.match_id, hometip, guesttip);
						m.hometip = hometip;
						m.guesttip = guesttip;
						aua.SetFinishParent(false);
						aua.execute();
						// Jumps to the next match's tip view; after the last match the keyboard is
						// hidden instead.
						if (m.tipNextViewId != 0)
						{
							onClick(findViewById(m.tipNextViewId));
						}
						else
						{
							if (mgr == null)
							{
								mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							}
							mgr.hideSoftInputFromWindow(tippView.getWindowToken(), 0);
						}
					}
					ret = true;
				}
				return ret;
			}
			return false;
		}
	}
	
	/**
	 * Fetches one matchday by event id behind a progress dialog. On success it marks the matchday
	 * as loaded, merges it into the schedule and shows it at its merged index; a null result
	 * leaves the display unchanged.
	 */
	private class GetGamedayTask extends AsyncTask<Void, Void, Void>
	{
		int eventid = 0;
		Matchday md = null;
		GetGamedayTask(int eventid)
		{
			this.eventid = eventid;
		}

		@Override
		protected void onPreExecute()
		{
			pd = ProgressDialog.show(ActivityPredictionGame.this, "",
					getResources().getString(R.string.LoadingDialog), true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			md = ComunioParser.GetGamesByEventId(eventid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// Dismiss failures are ignored, and pd is cleared afterwards in either case.
				if (pd != null)
					pd.dismiss();
			}
			catch (Exception e)
			{
			}

			if (md != null)
			{
				md.gotAsEvent = true;
				int mergedIdx = State.playingSchedule.Merge(md);
				ShowGames(mergedIdx);
			}
			pd = null;
		}
	}
	
    public boolean PostFillDataThread()
    {
    	if (State.playingSchedule.size() > 0)
    	{
    		// On the first run the schedule's current index is used; later runs keep the day the
    		// user navigated to.
    		if (curDay == -1)
    			curDay = State.playingSchedule.GetCurrentIndex();
    		ShowGames(curDay); 
    	}
    	else
    	{
    		LinearLayout ll = (LinearLayout)this.findViewById(R.id.ScrollContentWrapper);
    		TextView nogames = new TextView(this);
    		nogames.setText("No Games available");
    		ll.addView(nogames);
    	}
		return true;
    }
    
    /**
     * Returns false if the parser reports a lost login after either fetch. The current matchday is
     * fetched only while the schedule is empty, so later loads keep the merged days.
     */
    public boolean LoadInBackground()
    {
    	if (State.playingSchedule.isEmpty())
    	{
    		Matchday md = ComunioParser.GetCurrentGames();
    		if (!ComunioParser.isLoggedIn)
    			return false;
    		if (md != null)
    		{
    			md.gotAsEvent = true;
    			State.playingSchedule.Merge(md);
    		}
    		
    	}
    	if (State.accountInfo != null)
    	{
    		ComunioParser.GetPredictionGame(3, 3);
    		if (!ComunioParser.isLoggedIn)
    			return false;
    		Logging.Write(TAG, "get prediction game");
    	}
    	
		return true; 
		
    }

}
