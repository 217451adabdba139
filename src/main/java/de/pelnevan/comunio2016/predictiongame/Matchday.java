/*
 * A matchday groups its matches and can come from an event source, a prediction source, or both.
 * Merge combines two copies of the same day, letting event-sourced data overwrite fields the first
 * time it arrives. SetViewIds then gives every match the view ids that Match.CreateLayout uses and
 * links each match to the next one.
 */
package de.pelnevan.comunio2016.predictiongame;

import java.util.ArrayList;

public class Matchday implements Comparable<Matchday>
{
	public int gameday=0;
	public int event_id=0;
	public int event_next_id=0;
	public int event_prev_id=0;
	public String title="";
	public String dates="";
	public String event="";
	public boolean started=false;
	public boolean gotAsEvent=false;
	public boolean gotAsPrediction=false;
	public ArrayList<Match> matches=new ArrayList<Match>();
	
	@Override
	public int compareTo(Matchday argument) 
	{
		// Sorts ascending by event_id only.
		return (this.event_id < argument.event_id) ? -1 : (this.event_id > argument.event_id) ? 1:0 ;
	}
	
	public void Merge(Matchday other)
	{
		// Event data overwrites only when this copy has not yet seen event data. A later merge of
		// a second event copy does not overwrite.
		boolean forceReplace=false;
		if(gotAsEvent==false && other.gotAsEvent==true)
		{
			forceReplace=true;
		}
		
		if(other.gotAsEvent==true)
			gotAsEvent=true;
		if(other.gotAsPrediction==true)
			gotAsPrediction=true;
		
		if(event_id==0)
			event_id=other.event_id;
		// Also writes into other, so both copies end up sharing the event id.
		if(other.event_id==0)
			other.event_id=event_id;
		if(gameday==0)
			gameday=other.gameday;
		
		if(forceReplace==true || this.event.length()==0)
			if(other.event.length()>0)
			this.event=other.event;
	
		if(forceReplace==true || this.title.length()==0)
			if(other.title.length()>0)
			this.title=other.title;
	
		if(forceReplace==true || this.dates.length()==0)
			if(other.dates.length()>0)
			this.dates=other.dates;
	
		
		// Matches are paired by home_id only, and every match in this day with that home team gets
		// merged.
		for(Match mybet:other.matches)
		{
			for(Match match : matches)
			{
				if(match.home_id==mybet.home_id)
					match.Merge(mybet,forceReplace);
			}
		}		
	}
	
	public void SetViewIds()
	{
		int i=0;
		for(;i<matches.size();i++)
		{
			matches.get(i).viewId=matches.get(i).home_id+1000;
			matches.get(i).tipViewId=matches.get(i).home_id+2000;
		}
		// The last match keeps its previous nextViewId, because it has no successor.
		for(i=0;i<matches.size()-1;i++)
		{
			matches.get(i).nextViewId=matches.get(i+1).viewId;
			matches.get(i).tipNextViewId=matches.get(i+1).tipViewId;
		}
	}	
}
