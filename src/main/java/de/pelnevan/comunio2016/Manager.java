/*
 * Holds one league manager's standings and prediction statistics, builds either a leaderboard row
 * or a prediction-board row from them, and gives managers a descending sort order. Both row
 * builders inflate a layout and fill its text fields from the public fields. They then add one
 * ImageView per badge and queue its image through LoadImageScheduler, whose queue and memory cache
 * are static. The returned view shows badges only once those loads finish.
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Manager implements Comparable<Manager>{
	public String name;
	public int points;
	public int livepoints;
	public int teamvalue; 
	public int listnum;
	public int userid;
	public ArrayList<ManagerBadge> badges = new ArrayList<ManagerBadge>();
	public int type;
	
	public boolean usePrevPointsInSort; //if true, use prevpoints when sorting
	public int prevPoints;         //number of points in previous matchday
	public int curPos;             //position in current matchday
	public int prevPos;            //position in previous matchday
	
	/**
	 * Prediction statistics over the season; the _lastMatchday fields below hold the same counts
	 * for the latest matchday only.
	 */
	public int ps_totalPoints;
	public int ps_exactlyRight;
	public int ps_tendenceRight;
	public int ps_predictedCount;
	public int ps_unpredictedCount;
	public int ps_matchesCount;
	public int ps_differenceRight;
	
	public int ps_totalPoints_lastMatchday;
	public int ps_exactlyRight_lastMatchday;
	public int ps_tendenceRight_lastMatchday;
	public int ps_predictedCount_lastMatchday;
	public int ps_unpredictedCount_lastMatchday;
	public int ps_matchesCount_lastMatchday;
	public int ps_differenceRight_lastMatchday;
	
	public Manager(){
		name = "";
		points=0;
		livepoints=0;
		teamvalue=0;
		listnum=0;
		userid=0;
		type=0;
		usePrevPointsInSort = false;
		prevPoints=0;
		curPos=0;
		prevPos=0;
		
		ps_totalPoints=0;
		ps_exactlyRight=0;
		ps_tendenceRight=0;
		ps_predictedCount=0;
		ps_unpredictedCount=0;
		ps_matchesCount=0;
		ps_totalPoints_lastMatchday=0;
		ps_exactlyRight_lastMatchday=0;
		ps_tendenceRight_lastMatchday=0;
		ps_predictedCount_lastMatchday=0;
		ps_unpredictedCount_lastMatchday=0;
		ps_matchesCount_lastMatchday=0;
		ps_differenceRight=0;
		ps_differenceRight_lastMatchday=0;
	}
	
	public String toString()
	{
		String ret="";
		ret = ret + "Manager: "+this.name;
		ret = ret + " Points: "+this.points;
		ret=ret + " Team: "+this.teamvalue;
		return ret;
	}
	
	public ViewGroup getAsPredictionItemLayout(Context ctx)
	{
		Logging.Write("getAsPredictionItemLayout", "Trying to inflate item " + this.name);
		DecimalFormat df = new DecimalFormat(",##0");
		ViewGroup ll = (ViewGroup)ViewGroup.inflate(ctx, R.layout.predboarditem, null);
		
		TextView tv = (TextView) ll.findViewById(R.id.BoardPosition);
		tv.setText(listnum+".");
		tv = (TextView) ll.findViewById(R.id.PlayerName);
		tv.setText(name);

		tv = (TextView) ll.findViewById(R.id.PredTendenceLastDay);
		tv.setText("" + this.ps_tendenceRight_lastMatchday);
		tv = (TextView) ll.findViewById(R.id.PredDifferenceLastDay);
		tv.setText("" + this.ps_differenceRight_lastMatchday);
		tv = (TextView) ll.findViewById(R.id.PredRightLastDay);
		tv.setText("" + this.ps_exactlyRight_lastMatchday);
		tv = (TextView) ll.findViewById(R.id.PredMatchesLastDay);
		// Matches are shown as predicted over total, e.g. 7 predicted of 9 gives "7/9".
		tv.setText("" + this.ps_predictedCount_lastMatchday + "/" + this.ps_matchesCount_lastMatchday);
		tv = (TextView) ll.findViewById(R.id.PredTotalLastDay);
		tv.setText("" + this.ps_totalPoints_lastMatchday);
		
		tv = (TextView) ll.findViewById(R.id.PredTendence);
		tv.setText("" + this.ps_tendenceRight);
		tv = (TextView) ll.findViewById(R.id.PredDifference);
		tv.setText("" + this.ps_differenceRight);
		tv = (TextView) ll.findViewById(R.id.PredRight);
		tv.setText("" + this.ps_exactlyRight);
		tv = (TextView) ll.findViewById(R.id.PredMatches);
		tv.setText("" + this.ps_predictedCount + "/" + this.ps_matchesCount);
		tv = (TextView) ll.findViewById(R.id.PredTotalPoints);
		tv.setText("" + this.ps_totalPoints);
		
		//Start loading badges
		LoadImageScheduler loader = new LoadImageScheduler();
		// Layouts without a Badges container get no badge views and no image requests.
		ViewGroup badgesGroup = (ViewGroup) ll.findViewById(R.id.Badges);
		if(badgesGroup!=null) {
			for(ManagerBadge badge : badges) {
				Logging.Write("MANAGER", "badge: " + badge.name);
				
				ImageView iv = new ImageView(ctx);
				iv.setMinimumWidth(40);
				iv.setMinimumHeight(40);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				PendingRequest ig = new PendingRequest(ctx, iv, "http://" + State.accountInfo.domain + "/getImg.phtml?cid=" + badge.id);
				// 1000L keeps the product in long: 30 days is 2,592,000,000 ms, which is above the
				// int maximum of 2,147,483,647.
				ig.SetCacheFile("b" + badge.id + ".dat", 1000L*60*60*24*30);
				
				// The ImageView is added right away while the request is either served at once
				// from the memory cache or a stored file, or queued for a background download.
				loader.AddImageRequest(ig);
				
				badgesGroup.addView(iv);
			}
		}
		return ll;
	}
	
	public ViewGroup getAsBoardItemLayout(Context ctx)
	{
		DecimalFormat df = new DecimalFormat(",##0");
		ViewGroup ll = (ViewGroup)ViewGroup.inflate(ctx, R.layout.boarditem, null);
		
		TextView tv = (TextView) ll.findViewById(R.id.BoardPosition);
		tv.setText(listnum+".");
		
		tv = (TextView) ll.findViewById(R.id.PlayerName);
		tv.setText(name);
		
		tv = (TextView) ll.findViewById(R.id.PlayerValue);
		// A team value of 0 is left blank; otherwise it gets grouping separators, e.g. 1234567
		// becomes "1,234,567" in a comma-grouping locale.
		if (teamvalue == 0)
			tv.setText("");
		else
			tv.setText(df.format(teamvalue));
		
		tv = (TextView) ll.findViewById(R.id.PlayerPoints);
		// Shows the change since the previous matchday: points 50 and prevPoints 42 give "50
		// (+8)", 40 and 42 give "40 (-2)" with the minus coming from the number itself, and equal
		// values give "(+0)".
		tv.setText("" + points +" (" 
				+ ((points-prevPoints>=0)?"+":"") 
				+ (points-prevPoints) 
				+")");
		
		
		//Position from prev matchday, remove if prevPos is 0
		tv = (TextView) ll.findViewById(R.id.BoardPositionPrevText);
		if(tv != null) {
			// prevPos 0 means there is no previous position, so the whole indicator is hidden.
			if(prevPos == 0) {
				//Hide
				ll.findViewById(R.id.BoardPositionPrev).setVisibility(View.GONE);
			}
			else {
				ImageView iv = (ImageView) ll.findViewById(R.id.BoardPositionPrevImage);
				// A smaller position number is better: prevPos 5 and curPos 2 show "+3" with the
				// up arrow.
				if(prevPos>curPos) {
					tv.setText("+"+(prevPos-curPos));
					iv.setImageResource(R.drawable.boardposup);
				}
				else if(prevPos<curPos) {
					tv.setText("-"+(curPos-prevPos));
					iv.setImageResource(R.drawable.boardposdown);
				}
				else { 
					// An unchanged position gets empty text and keeps whatever image the layout
					// defines.
					tv.setText("");
				}
			}
		}
		
		//Start loading badges
		LoadImageScheduler loader = new LoadImageScheduler();
		ViewGroup badgesGroup = (ViewGroup) ll.findViewById(R.id.Badges);
		if(badgesGroup!=null) {
			for(ManagerBadge badge : badges) {
				Logging.Write("MANAGER", "badge: " + badge.name);
				
				ImageView iv = new ImageView(ctx);
				iv.setMinimumWidth(40);
				iv.setMinimumHeight(40);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				PendingRequest ig = new PendingRequest(ctx, iv, "http://" + State.accountInfo.domain + "/getImg.phtml?cid=" + badge.id);
				ig.SetCacheFile("b" + badge.id + ".dat", 1000L*60*60*24*30);
				
				loader.AddImageRequest(ig);
				
				badgesGroup.addView(iv);
			}
		}
		return ll;
	}

	/**
	 * Sorts descending by points, or by prevPoints when this manager's usePrevPointsInSort is set,
	 * with ties broken by the higher team value. For example, 60 points come before 55, and at 60
	 * each a value of 9,000,000 comes before 8,000,000. Only this object's flag is read, so a list
	 * sorts consistently only when every element has the same flag.
	 */
	@Override
	public int compareTo(Manager m2) {
		//more points first, then higher team value
		if(usePrevPointsInSort == true) {
			if(prevPoints<m2.prevPoints)
				return 1;
			if(prevPoints>m2.prevPoints)
				return -1;
		}
		else {
			if(points<m2.points)
				return 1;
			if(points>m2.points)
				return -1;
		}
		if(teamvalue<m2.teamvalue)
			return 1;
		if(teamvalue>m2.teamvalue)
			return -1;
		return 0;
	}
	
	
}
