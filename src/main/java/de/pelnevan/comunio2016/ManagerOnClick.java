package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/*
 * Shows other manager's team. Will find its own team in a LeaderboardFragment
 */
public class ManagerOnClick implements View.OnClickListener {
	Activity ctx;
	int managerid;
	int viewid;
	ProgressBar pd;
	ActivityLeaderboard.LeaderboardFragment parent;
	boolean isMyself = false; //this is set to true if our team is clicked
	LinearLayout scroller;

	/**
	 * viewid is the row index plus one, so the detail panel goes directly below the clicked row.
	 */
	ManagerOnClick(ActivityLeaderboard.LeaderboardFragment parent, LinearLayout scroller, int managerid, int vid)
    {
         // Wichtig! Die Context muessen wir 
         // uns fuer spaetere Aktionen merken
         this.ctx = parent.getActivity();
         this.managerid = managerid;

         // With no account info, isMyself stays false and the team is treated as another
         // manager's.
         if(State.accountInfo!=null) {
	         if(State.accountInfo.comid==managerid)
	        	 isMyself=true;
	         else
	        	 isMyself=false;
         }
         
         this.viewid=vid+1;
         this.parent=parent;
         this.scroller=scroller;
    }
	
    @Override
	public void onClick(View v) {
    	AnalyticsWrapper.logViewRefreshed(ctx, "Leaderboard");
		ManagerOnClickTask task = new ManagerOnClickTask(ctx);
		task.execute();
	}
    
    private class ManagerOnClickTask extends AsyncTask<Void, Void, Void>
	{
    	LinearLayout list = null;
    	ProgressBar pd = null;
    	Context ctx;
    	
    	ManagerOnClickTask(Context ctx){
    		this.ctx = ctx;
    	}
    	
        @Override
		protected void onPreExecute()
        {
        	//Init spinner
    		pd = new ProgressBar(ctx);
    		
    		//init LinearLayout
    		list = new LinearLayout(ctx);
  
    		//check if this item was clicked again, so it should be hidden
    		if(parent.detailedmanagerid==managerid){
    			//Remove from parent, if parent already exists
    			if (scroller != null){
    				if (parent != null){
	    				// Guards removeViewAt against an index past the current children.
	    				if(scroller.getChildCount()>parent.detailedopenedid) {
	    					scroller.removeViewAt(parent.detailedopenedid);
	    				}
    				}
    			}
    			// -1 marks that no panel is open; doInBackground then skips the fetch.
    			parent.detailedmanagerid = -1;
    			parent.detailedopenedid=-1;
    		}
    		else {
	    		//Remove from parent, if this.detailedmanagerid != -1
    			if(parent.detailedmanagerid != -1){
    				// Another manager's panel is open, so it is removed before this one is added.
    				scroller.removeViewAt(parent.detailedopenedid);
    			}
	    		list.addView(pd);
	    		// If the target index is past the end, the panel is appended.
	    		if(viewid>scroller.getChildCount())
	        		scroller.addView(list);
	        	else
	        		scroller.addView(list,viewid);
	    		parent.detailedmanagerid = managerid;
	    		parent.detailedopenedid = viewid;
    		}

        }

		@Override
		protected Void doInBackground(Void... params)
		{
			// The click closed the panel, so nothing is fetched.
			if(parent.detailedmanagerid==-1){
				parent.detailedopenedid = -1;
				return null;
			}
			// onPostExecute reads the result from State.otherTeam.
			ComunioParser.GetLineupOfManager(managerid);
			
			return null;
		}

		@Override
        protected void onPostExecute(Void result)
        {
			list.removeAllViews();
			
			//I use the same layout in this as in OfferList,
			// so thats my datatype
			list.setOrientation(LinearLayout.VERTICAL);
			ArrayList<Player> players = State.otherTeam;
			
			// sort by lineup
			Player.sortMode = Player.sortbyposition;
			// sortFromLineup is static, so it is set only for this sort and reset right after;
			// sortMode stays sortbyposition.
			Player.sortFromLineup = true;
			if(players!=null)
				Collections.sort(players);
			Player.sortFromLineup = false;

			// add to list
	    	Player.pos lastpos = Player.pos.inv; //invalid pos should never be there

			// players may be null, and the fragment may have been detached while loading.
			if(players!=null && parent.getActivity()!=null) {
				for (int i = 0; i < players.size(); i++)
				{
					Player curp = players.get(i);
					ViewGroup ll = (ViewGroup) curp.getAsPlayerListLayoutThin(ctx);
					
					// A header is added at each position change, which relies on the sort grouping
					// equal positions; lastpos starts invalid, so the first player always gets
					// one.
					if(lastpos!=curp.position){
						//Add textfield showing the pos
						lastpos = curp.position;
						TextView tv = new TextView(ctx);
						curp.SetTextFromPosition(tv);
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						tv.setTextSize(14.0f);
						tv.setTextColor(parent.getResources().getColor(R.color.cstdtextcolor));
						tv.setBackgroundResource(R.drawable.listborder);
						list.addView(tv);
					}
					
					// Pending offers are yellow; other rows alternate by index.
					if(curp.offerStatus==Player.tra.pending)
						ll.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
					else if(i%2 == 0)
						ll.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
					else
						ll.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
					list.addView(ll); 
	
					// i indexes the sorted State.otherTeam, and ActivityManageOffer receives it as
					// arrayid, so that list must keep this order.
					ll.findViewById(R.id.ColorSwitch).setOnClickListener(new OnClickPlayer(i));
				}
			}
        }
		
	}
    
	/**
	 * If somebody (the manger of this instance of the leaderboard) clicks on
	 * a player to set it on the transfer list
	 *
	 */
	private class OnClickPlayer implements View.OnClickListener
    {
    	private int arrayid;
		
        public OnClickPlayer(int arrayid)
        {
             this.arrayid=arrayid;
        }
 
		@Override
        public void onClick(View v)
        {
			//Callback to offerplayers

    		Intent myIntent = new Intent(ctx, ActivityManageOffer.class);

    		myIntent.putExtra("arrayid", arrayid);
    		// true for any team except our own.
    		myIntent.putExtra("fromOtherTeam", isMyself==false); //the other activity must know if it is the other team
			
    		ctx.startActivity(myIntent);

        }
    }
}
