/*
 * Holds matchdays in order, with each one linked by its own, previous and next event ids. New
 * matchdays are either merged into a matching entry or inserted beside the neighbour they link to.
 * curIdx is shifted on each insertion at or before it. SetPrevAndNext, RemoveDoubles and
 * GetArrayIdEventId rebuild the links, drop a repeated id and look up positions once the list is
 * built.
 */
package de.pelnevan.comunio2016.data;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.predictiongame.Matchday;

import java.util.ArrayList;

public class PlayingSchedule extends ArrayList<Matchday>
{
	private final static String TAG = "PlayingSchedule";
	
	private static final long serialVersionUID = -2879972824821062476L;
	private int curIdx = 0;
	
	public int GetCurrentIndex()
	{
		return this.curIdx;
	}
	
	public boolean gotCurrent = false;
	public boolean gotPredictions = false;
	public boolean gotPredictionStandings = false;

	/**
	 * An empty schedule simply copies the other one. Otherwise each incoming matchday is merged on
	 * its own.
	 */
	public void Merge(PlayingSchedule other)
	{
		Logging.Write(TAG, "merge size before: " + size());
		if ((other == null) || (other.isEmpty()))
		{
			
		}
		else
		{
			if (this.isEmpty())
			{
				for (int i = 0; i < other.size(); i++)
				{
					this.add(other.get(i));
				}
				Logging.Write(TAG, "merge size after: " + size());
			}
			else
			{
				// Records the first incoming entry that merged. Entries before it that failed may
				// link once later entries are in, so they are merged again, walking back to index
				// 0. If nothing merged, firstSuccess stays -1 and no second pass runs.
				int firstSuccess = -1;
				for (int i = 0; i < other.size(); i++)
				{
					int success = Merge(other.get(i));
					if ((success >= 0) && (firstSuccess < 0))
					{
						firstSuccess = i;
						Logging.Write(TAG, "first success " + firstSuccess);
					}
				}
				// add all the stuff that came before "first success"
				for (int i = firstSuccess ; i >= 0 ; i--)
				{
					Matchday md = other.get(i);
					this.Merge(md);					
				}
				Logging.Write(TAG, "merge size after: " + size());
			}
		}
	}
	
	/**
	 * Returns the index md merged into or was inserted at, 0 when the list was empty, or -1 when
	 * md is null or links to nothing.
	 */
	public int Merge(Matchday md)
	{
		if (md == null)
		{
			return -1;
		}
		else if (this.isEmpty())
		{
			this.add(md);
			return 0;
		}
		else
		{
			for (int i = 0; i < this.size(); i++)
			{
				Matchday cur = this.get(i);
				Logging.Write(TAG, "iC " + cur.event_id + " " + md.event_id);
				Logging.Write(TAG, "iP " + cur.event_prev_id + " " + md.event_prev_id);
				Logging.Write(TAG, "iN " + cur.event_next_id + " " + md.event_next_id);

				// A match on any one non-zero id counts: the same event, the same previous event
				// or the same next event.
				if (	((cur.event_id != 0) && (cur.event_id == md.event_id)) 
				     || ((cur.event_prev_id != 0) && (cur.event_prev_id == md.event_prev_id))
				     || ((cur.event_next_id != 0) && (cur.event_next_id == md.event_next_id))
				   )
				{
					cur.Merge(md);
					Logging.Write(TAG, "Merging existing");
					return i;
				}
			}

			// md not found
			// add new event in between

			for (int i = 0; i < this.size(); i++)
			{
				Matchday cur = this.get(i);

				// When cur's next event is md, md goes right after cur. When cur's previous event
				// is md, md goes before cur. A missing id on cur is then filled from md's link, so
				// later merges can match it.
				if ((cur.event_next_id != 0) && (cur.event_next_id == md.event_id))
				{
					add(i+1, md);
					if (i+1 <= this.curIdx)
						this.curIdx++;
					Logging.Write(TAG, "Merging add back");
					if (cur.event_id == 0)
					{
						cur.event_id = md.event_prev_id;
					}
					return i+1;
				}
				else if ((cur.event_prev_id != 0) && (cur.event_prev_id == md.event_id))
				{
					// md precedes cur, so it goes before cur, which shifts curIdx when cur is at or
					// before it.
					add(i, md);
					if (i <= this.curIdx)
						this.curIdx++;
					Logging.Write(TAG, "Merging add front");
					if (cur.event_id == 0)
					{
						cur.event_id = md.event_next_id;
					}
					return i;
				}
			}
		}
		
		// nothing found
		Logging.Write(TAG, "could not find any matching id");
		return -1;
	}
	
	/**
	 * Rewrites every link from the current order. The first entry's previous id and the last
	 * entry's next id are left as they were, and a single entry is not changed.
	 */
	public void SetPrevAndNext()
	{
		for (int i = 1; i < this.size() - 1; i++)
		{
			this.get(i).event_prev_id = this.get(i - 1).event_id;
			this.get(i).event_next_id = this.get(i + 1).event_id;
		}
		if (this.size() >= 2)
		{
			// last and first event
			this.get(this.size() - 1).event_prev_id = this.get(this.size() - 2).event_id;
			this.get(0).event_next_id = this.get(1).event_id;
		}
		for (int i = 0; i < this.size(); i++)
		{
			Logging.Write(TAG, "p " + this.get(i).event_prev_id + " c " + this.get(i).event_id + " n " + this.get(i).event_next_id);
		}
	}
	
	/**
	 * Removes only the first entry whose id equals its predecessor's, then stops. For example, ids
	 * 3, 3, 3 become 3, 3.
	 */
	public void RemoveDoubles()
	{
		if (this.size() > 0)
		{
			int last = this.get(0).event_id;
			for (int i = 1; i < this.size(); i++)
			{
				int cur = this.get(i).event_id;				
				if (cur == last)
				{
					this.remove(i);
					return;
				}
				else
				{
					last = cur;
				}
			}
		}
	}

	/**
	 * Linear search that returns the first position with this event id, or -1.
	 */
	public int GetArrayIdEventId(int eventid)
	{
		int i;
		
		for (i = 0; i < this.size(); i++)
		{
			if (eventid == this.get(i).event_id)
			{
				return i;
			}
		}
		return -1;
	}
}
