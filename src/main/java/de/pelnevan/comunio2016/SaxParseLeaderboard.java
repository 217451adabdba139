/*
 * Parses a leaderboard reply into a list of Manager entries, each with its badges, plus livescore
 * Player entries taken from an events section. Keys arrive as name-element text and values as
 * string or int text, collected across chunks and applied when their elements close. A num key
 * starts a new manager. The markers badgesInfo, events and id change how later keys are read.
 * endDocument adds the last manager and sorts the list, and FillChanges can then compare it with
 * an earlier list to set positions and point differences.
 */
package de.pelnevan.comunio2016;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParseLeaderboard extends DefaultHandler
{
	static final String TAG = "comsaxparseleaderboard";
	
	private enum tagNames { none, status, listnum, name, points, teamvalue, userid, livepoints, eventplayerid, eventname, type, badgeid, badgeamount, badgename, error };
	/**
	 * Static and filled on the first startDocument; id, name and amount map to badge tags, while
	 * the manager's name comes from the username key.
	 */
	private static HashMap<String, tagNames> tagMap = null;
	private boolean nameTag;
	private boolean valueTag;
	/**
	 * True between an events marker and the next id marker; while set, points values belong to
	 * livescore players rather than managers.
	 */
	private boolean inEventTag;
	private tagNames curTag;
    
    private String curName;
    private String curValue;
	
	private boolean error;
	public boolean getError()
	{
		return error;
	}
	
	/**
	 * Null until a badgesInfo marker is seen; until then an id value is taken as the manager's
	 * userid.
	 */
	private ManagerBadge curBadge;
	
	private ArrayList<Manager> managers;
	private Manager curEntry;
	public ArrayList<Manager> getManagers()
	{
		return managers;
	}
	
	private ArrayList<Player> players;
	private Player curPlayer;
	public ArrayList<Player> getLivescorePlayers()
	{
		return players;
	}
	
	//constructor
	public SaxParseLeaderboard()
	{
		nameTag = false;
		valueTag = false;
		inEventTag = false;
		curTag = tagNames.none;
		
        curName = "";
        curValue = "";
		
		curBadge = null;
		
		managers = new ArrayList<Manager>();
		curEntry = new Manager();
		
		players = new ArrayList<Player>();
		curPlayer = new Player();

        error = false;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		//fill tag map;
		if (tagMap == null)
		{
			tagMap = new HashMap<String, tagNames>();
			tagMap.put("status", tagNames.status);
			tagMap.put("username", tagNames.name);
			tagMap.put("points", tagNames.points);
	        tagMap.put("teamscore", tagNames.teamvalue);
	        tagMap.put("type", tagNames.type);
	        tagMap.put("num", tagNames.listnum);
	        tagMap.put("userid", tagNames.userid);
	        tagMap.put("livepoints", tagNames.livepoints);
	        tagMap.put("eventplayerid", tagNames.eventplayerid);
	        tagMap.put("eventname", tagNames.eventname);
	        tagMap.put("id", tagNames.badgeid);
	        tagMap.put("amount", tagNames.badgeamount);
	        tagMap.put("name", tagNames.badgename);
			tagMap.put("none", tagNames.none);
            tagMap.put("error", tagNames.error);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Adds the manager still being filled, so the list always gains at least one entry, then
		// sorts by Manager's own ordering.
		managers.add(curEntry);
		Collections.sort(managers);
	}
	
	@Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException
    {
    	if (localName.equalsIgnoreCase("name"))
    	{
    		nameTag = true;
            curName = "";
        }
    	
    	if (localName.equalsIgnoreCase("string") ||
            localName.equalsIgnoreCase("int"))
        {
            valueTag = true;
            curValue = "";
        }
    }
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		//dispatch funct on tag name
    	if (curName.equalsIgnoreCase("badgesInfo"))
    		curBadge = new ManagerBadge();
    	if (curName.equalsIgnoreCase("events"))
    		inEventTag = true;
    	if (curName.equalsIgnoreCase("id"))
    		inEventTag = false;
    	
    	if (localName.equalsIgnoreCase("name"))
        {
    		nameTag = false;
            if (tagMap.containsKey(curName))
            {
                curTag = tagMap.get(curName);
        		//switch for adding a entry
        		if (curTag == tagNames.listnum)
        		{
        			if (curEntry.userid != 0)
        			{
        				managers.add(curEntry);
        				curEntry = new Manager();
        			}
        		}
            }
            else
            {
                curTag = tagNames.none;
            }
        }
    	
    	if (localName.equalsIgnoreCase("string") ||
            localName.equalsIgnoreCase("int"))
        {
    		valueTag = false;
            
            //dispatch for value
            switch (curTag)
            {
	        	case status:
                    if (curValue.equalsIgnoreCase("nok"))
                    {
                        error = true;
                        Logging.Write(TAG, "NOK result");
                    }
                    // Returns instead of breaking, which has the same effect here because nothing
                    // follows the switch.
                    return;
	        	// Non-numeric text is logged and stored as 0 rather than aborting. Control then
	        	// continues into the name case, so the number text is also written to name until a
	        	// username value replaces it.
	        	case listnum:
            		try
            		{
            			int num = Integer.parseInt(curValue);
        				curEntry.listnum = num;
            		}
            		catch(NumberFormatException e)
            		{
                        Logging.Write(TAG, "error parsing list number");
            			curEntry.listnum = 0;
            		}
	        		//falls through
	        	case name:
	        		//handled in endElement
	        		curEntry.name = curValue;
	        		break;
	        	case points:
                    //strip the parentheses around the value
	    			curValue = curValue.replace('(', ' ');
	    			curValue = curValue.replace(')', ' ');
	    			curValue = curValue.trim();
            
	    			// In the events section a points value completes a player: the id and goals
	    			// read before it are stored together, and a new Player starts.
	    			if (inEventTag)
	    			{
			        	curPlayer.last_points = Integer.parseInt(curValue);
			        	players.add(curPlayer);
			        	curPlayer = new Player();
	    			}
	    			else
			        	curEntry.points = Integer.parseInt(curValue);
	        		break;
	        	case livepoints:
		        	curEntry.livepoints = Integer.parseInt(curValue);
	        		break;
	        	case teamvalue:
		        	curEntry.teamvalue = Integer.parseInt(curValue);
	        		break;
	        	case userid:
		        	curEntry.userid = Integer.parseInt(curValue);
	        		break;
	        	case eventplayerid:
	        		curPlayer.id = Integer.parseInt(curValue);
	        		break;
	        	case type:
	        		if (curValue.compareToIgnoreCase("PRO") == 0)
	        			curEntry.type = State.playerPro;
	        		else if (curValue.compareToIgnoreCase("PLUS") == 0)
	        			curEntry.type = State.playerPlus;
	        		else
	        			curEntry.type = State.playerBasic;
	        		break;
	        	case eventname:
	        		// Each goal event adds one goal to the current player, starting at 1 while the
	        		// count is still Player.invalid; other event names are only logged.
	        		if (curValue.length() > 0)
	        		{
	        			if (curValue.equalsIgnoreCase("goal"))
	        			{
	        				if (curPlayer.last_goals == Player.invalid)
	        					curPlayer.last_goals = 1;
	        				else
	        					curPlayer.last_goals += 1;
	        			}
	        			
	        			Logging.Write(TAG, "EVENT: " + curValue);
	        		}
	        		break;

                // An amount value completes the current badge, which is added to the current
                // manager; a new badge is always started, so later id and name values fill the
                // next one.
                case badgeamount:
                    if (curBadge != null)
                    {
                        curBadge.amount = Integer.parseInt(curValue);
                        curEntry.badges.add(curBadge);
                    }
                    //create a new one
                    curBadge = new ManagerBadge();
                    break;
                case badgeid:
                    // Before any badgesInfo marker the id key carries the manager's userid; after
                    // it, the key carries the badge id.
                    if (curBadge == null) //read from userid
                        curEntry.userid = Integer.parseInt(curValue);
                    else
                        curBadge.id = Integer.parseInt(curValue);
                    break;
                case badgename:
                    if (curBadge != null)
                        curBadge.name = curValue;
                    break;
	        	default:
	        		break;
        	}
        }
	}
	@Override
    public void characters(char[] ch, int start, int length)
    {
        if (nameTag)
        {
        	curName += new String(ch, start, length);
        }
        if (valueTag)
        {
        	curValue += new String(ch, start, length);
        }
    }
	
	@Override
	public String toString()
	{
		String ret = "Players:\n";
		for (int i=0; i<managers.size(); i++)
			ret += managers.get(i).toString() + "\n";
		return ret;
	}
    
    /**
     * Changes nothing if either list is null or their sizes differ. Each manager in m gets curPos
     * from its index in m on entry. prevPoints becomes its points minus the points of the entry in
     * last with the same userid, and is left unchanged if none matches. Example: 120 points now
     * against 100 before gives prevPoints 20.
     */
    public void FillChanges(ArrayList<Manager> m, ArrayList<Manager> last)
    {
    	if (!( (m == null) | (last == null) ))
    	{
        	if (m.size() == last.size())
        	{
        		//at first: set prev pts
        		int i, j;
        		for (i=0; i<m.size(); i++)
        		{
        			Manager mcur = m.get(i);
        			mcur.curPos = i+1;

        			//search in last for 'mcur' and store ptsdiff
        			for (j=0; j<last.size(); j++)
        			{
        				Manager curLast = last.get(j);
        				if (curLast.userid == mcur.userid)
        					mcur.prevPoints = mcur.points - curLast.points;
        			}
        			
        			// The flag is read by Manager during the following sort and cleared before the
        			// final sort.
        			mcur.usePrevPointsInSort = true;
        		}

        		//at second: sort according to them
        		Collections.sort(m);
        		Logging.Write("SORTED");

        		//at third: copy prevpos and adjust pointmode
        		for (i=0; i<m.size(); i++)
        		{
        			Manager mcur = m.get(i);
        			// prevPos is the position in the order produced while the flag was set; the
        			// list is then sorted again with the flag cleared.
        			mcur.prevPos = i+1;
        			mcur.usePrevPointsInSort = false;
        		}
        		Collections.sort(m);
        	}
    	}
    }
}
