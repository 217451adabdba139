/*
 * Holds one fixture's data (teams, goals, the user's tip, odds and links) and turns it into a row
 * view for a match list. Merge fills this object's unset fields from another copy of the same
 * match. CreateLayout inflates and fills the row, queues club logo downloads, computes tip points
 * after kickoff, and registers this object as the lineup button's click listener. CreateLayout
 * also stores the Activity, so onClick does nothing until CreateLayout has run.
 */
package de.pelnevan.comunio2016.predictiongame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comunio2016.AnalyticsWrapper;
import de.pelnevan.comunio2016.LoadImageScheduler;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.PendingRequest;
import de.pelnevan.comunio2016.R;
import de.pelnevan.comunio2016.State;

public class Match implements View.OnClickListener
{
	private static final String TAG = "Match";
	public int home_id=0;
	public int guest_id=0;
	public int home_goals=0;
	public int guest_goals=0;
	public int points=0;
	public int match_id=0;
	public int gameday=0;
	public int hometip=0;
	public int guesttip=0;
	public boolean kickoff=false;
	public long kickofftimestamp=0;
	public String guest="";
	public String home="";
	public String datetime="";
	public String odd1="-";
	public String oddx="-";
	public String odd2="-";
	public String expected_lineup="";
	public String match_discussion="";
	public String match_talk="";
	
	public int viewId=0;
	public int nextViewId=0;
	
	public int tipViewId=0;
	public int tipNextViewId=0;
	
	private Activity ctx=null;
	
	/**
	 * A value of 0, false or an empty string counts as unset and is taken from other, so a real 0
	 * goals or 0 tip is also replaced by other's value. forceReplace only changes the kickoff
	 * timestamp, datetime, lineup and discussion fields, and the odds are never merged.
	 */
	public void Merge(Match other,boolean forceReplace)
	{
		if(home_id==0)
			home_id=other.home_id;
		if(guest_id==0)
			guest_id=other.guest_id;
		
		if(home_goals==0)
			home_goals=other.home_goals;
		if(guest_goals==0)
			guest_goals=other.guest_goals;
		if(points==0)
			points=other.points;
		if(match_id==0)
			match_id=other.match_id;
		
		if(gameday==0)
			gameday=other.gameday;
			
		if(hometip==0)
			hometip=other.hometip;
		if(guesttip==0)
			guesttip=other.guesttip;
		if(kickoff==false)
			kickoff=other.kickoff;
		
		if(forceReplace || kickofftimestamp==0 )
			kickofftimestamp=other.kickofftimestamp;
					
		if(guest.length()==0)
			guest=other.guest;
		if(home.length()==0)
			home=other.home;
		if( forceReplace || datetime.length()==0 )
			datetime=other.datetime;
		if( forceReplace || expected_lineup.length()==0 )
			expected_lineup=other.expected_lineup;
		if( forceReplace || match_discussion.length()==0 )
			match_discussion=other.match_discussion;
		if( forceReplace || match_talk.length()==0 )
			match_talk=other.match_talk;		
	}
	
	public ViewGroup CreateLayout(Activity ctx,boolean withPrediction)
	{
		this.ctx=ctx;
		LoadImageScheduler loader=new LoadImageScheduler();
		ViewGroup mview=(ViewGroup) View.inflate(ctx, R.layout.nextgameitem, null);
		if(withPrediction==false)
		{
			View tipLayout=mview.findViewById(R.id.TipLayout);
			tipLayout.setVisibility(View.GONE);
		}
		// This id must equal the viewId that Matchday.SetViewIds computes as home_id+1000, or the
		// next-view chaining will point at the wrong row.
		mview.setId(home_id+1000);
		TextView tv=(TextView)mview.findViewById(R.id.kickoffday);
		// Expects a "day time" string with the day first. The day token loses its last four
		// characters, so "xx.yy.zzzz" shows as "xx.yy.". A day token shorter than four characters
		// makes substring throw.
		if(datetime.split(" ").length>=2)
		{
			String day=datetime.split(" ")[0];
			day=day.substring(0, day.length()-4);
			tv.setText(day);
			TextView tv1=(TextView)mview.findViewById(R.id.kickofftime);
			tv1.setText(datetime.split(" ")[1]);
		}
		tv=(TextView)mview.findViewById(R.id.home);
		if(tv!=null)
			tv.setText(home);
		tv=(TextView)mview.findViewById(R.id.guest);
		if(tv!=null)
			tv.setText(guest);
		
		tv=(TextView)mview.findViewById(R.id.homegoals);
		
		// A negative goal count means no result yet and is shown as "-".
		if(this.home_goals>=0)
			tv.setText(String.valueOf(home_goals));
		else
			tv.setText("-");
			
		tv=(TextView)mview.findViewById(R.id.guestgoals);
			if(this.guest_goals>=0)
				tv.setText(String.valueOf(guest_goals));
			else
				tv.setText("-");			

		 
		ImageView iv=(ImageView)mview.findViewById(R.id.homeimage);
		if(this.home_id!=0)
		{
			// The logo URL is built from the account domain and club id, and the image is cached
			// under "<id>.dat" so each club's logo is fetched once per cache file.
			PendingRequest ig=new PendingRequest(ctx,iv,"http://"+State.accountInfo.domain+"/clubImg.phtml/"+home_id+".gif?size=150");
			ig.SetCacheFile(home_id+".dat", 0);
			loader.AddImageRequest(ig);
		}
		iv=(ImageView)mview.findViewById(R.id.guestimage);
		if(this.guest_id!=0)
		{
			PendingRequest ig=new PendingRequest(ctx,iv,"http://"+State.accountInfo.domain+"/clubImg.phtml/"+guest_id+".gif?size=150");
			ig.SetCacheFile(guest_id+".dat", 0);
			loader.AddImageRequest(ig);
		}
		ImageButton sportalbutton=(ImageButton)mview.findViewById(R.id.ButtonSportal);	
		// Without the statistics license or a lineup link, the button stays visible but greyed and
		// unclickable. Otherwise the link rides in the tag, and onClick reads it back from there.
		if(State.licensePlayerStatistics==false || expected_lineup.length()==0 )
		{
			sportalbutton.setClickable(false);
			sportalbutton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.va_icon_grey));
		}
		else
		{
			sportalbutton.setOnClickListener(this);
			sportalbutton.setTag(expected_lineup);
		}
		
		if (withPrediction==true)
		{ 
			tv=(TextView)mview.findViewById(R.id.tiphome);
			if(this.hometip>=0)
				tv.setText(String.valueOf(hometip));
			else
				tv.setText("-");
			tv=(TextView)mview.findViewById(R.id.tipguest);
			if(this.guesttip>=0)
				tv.setText(String.valueOf(guesttip));
			else
				tv.setText("-");
				
			ViewGroup tiplayout=(ViewGroup)mview.findViewById(R.id.TipLayout);
			// Matches the tipViewId (home_id+2000) that Matchday.SetViewIds assigns.
			tiplayout.setId(home_id+2000);
			
			if(kickoff==true)
			{	
			
				tiplayout.setBackgroundResource(R.drawable.tabledark);
				tv=(TextView)mview.findViewById(R.id.tippoints);
				
				// This local variable shadows the points field, so the field keeps the merged
				// value. Scoring: an exact score gives 3. The same goal difference gives 2, or 1
				// for a draw. Only the right winner gives 1. Examples: a 2-1 result with a 3-2 tip
				// gives 2, a 1-1 result with a 0-0 tip gives 1, and a 2-0 result with a 1-0 tip
				// gives 1 through the difference check failing and the home-win branch.
				int points=0;
				if(this.hometip>=0 && this.guesttip>=0)
				{
					if(home_goals==hometip && guest_goals==guesttip)
						points=3;
					else if(home_goals-guest_goals==hometip-guesttip)
					{
						if(home_goals==guest_goals)
							points=1;
						else
							points=2;
					}
					else if (home_goals>guest_goals && hometip>guesttip)
						points=1;
					else if (home_goals<guest_goals && hometip<guesttip)
						points=1;
				} 
				tv.setText(String.valueOf(points));
			} 
			else
			{
				// Before kickoff, the tip area is made focusable so it can take input.
				tiplayout.setFocusable(true);
				tiplayout.setFocusableInTouchMode(true);
			}
		}
		return mview;
	}	
	
	
	@Override
	public void onClick(View v)
	{
		// The ctx check keeps clicks from starting an activity before CreateLayout has stored one.
		if(ctx!=null && v.getId()==R.id.ButtonSportal)
		{
			Logging.Write(TAG, "sportal preview clicked");
			String link=(String)v.getTag();
			if(link.length()>0)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				// A fixed suffix is appended to the lineup link before it opens in an external
				// viewer.
				i.setData(Uri.parse(link+"&comunioandroid"));
				
				AnalyticsWrapper aw=AnalyticsWrapper.getInstance(ctx);
				if(aw!=null)
				{
					aw.logClickOnSportalPreview();
				}
				ctx.startActivity(i);
			}
		}
	}
	
}
