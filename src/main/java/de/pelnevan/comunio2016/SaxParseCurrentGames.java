/*
 * Parses a matchday reply into a Matchday that holds a list of Match objects. The reply is a
 * sequence of name elements carrying keys and string or int elements carrying values. Text is
 * collected across chunks in curName and curValue. The key is resolved when its name element
 * closes, and the value is applied when its value element closes. A kickoff value finishes the
 * current match and starts a new one, and the first and latest kickoff days form the matchday's
 * date range.
 */
package de.pelnevan.comunio2016;

import de.pelnevan.comunio2016.predictiongame.Match;
import de.pelnevan.comunio2016.predictiongame.Matchday;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParseCurrentGames extends DefaultHandler
{
	static final String TAG = "comsaxparsecurrentgames";
	
	private enum tagNames { none, status, home_id, home_name, home_goals, guest_id, guest_name, guest_goals, kickoff, prev_event, next_event, listnum, name, points, teamvalue, userid, livepoints, eventplayerid, eventname, eventid, matchdaykey, started, expected_lineup_link, match_discussion_link, match_talk_link, error };
	/**
	 * Static and filled on the first startDocument, shared by every instance; endElement needs it
	 * filled before the first closing name element.
	 */
	private static HashMap<String, tagNames> tagMap = null;
	private boolean nameTag;
	private boolean valueTag;
	private tagNames curTag;
    
    /**
     * Text buffers are reset at each opening name or value element and extended in characters,
     * because a parser may split one text node across several calls.
     */
    private String curName;
    private String curValue;
	
	private boolean error;
	public boolean getError()
	{
		return error;
	}
	
	private Matchday matches;
	private Match curEntry;
	public Matchday getMatches()
	{
		return matches;
	}
    
    /**
     * Day part of the first kickoff seen; it stays empty until then, and that emptiness marks the
     * next kickoff as the first.
     */
    private String firstDate;
	
	//constructor
	public SaxParseCurrentGames()
	{
		nameTag = false;
		valueTag = false;
		curTag = tagNames.none;
		
        curName = "";
        curValue = "";
		
		matches = new Matchday();
		curEntry = new Match();
        firstDate = "";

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
			tagMap.put("none", tagNames.none);
            tagMap.put("error", tagNames.error);
			tagMap.put("home_id", tagNames.home_id);
			tagMap.put("home_name", tagNames.home_name);
			tagMap.put("home_goals", tagNames.home_goals);
			tagMap.put("guest_id", tagNames.guest_id);
			tagMap.put("guest_name", tagNames.guest_name);
			tagMap.put("guest_goals", tagNames.guest_goals);
			tagMap.put("kickoff", tagNames.kickoff);
			// Reply keys differ from the enum names here: event, prev and next map to eventname,
			// prev_event and next_event, and the two url keys map to the link constants.
			tagMap.put("event", tagNames.eventname);
			tagMap.put("eventid", tagNames.eventid);
			tagMap.put("prev", tagNames.prev_event);
			tagMap.put("next", tagNames.next_event);
			tagMap.put("matchdaykey", tagNames.matchdaykey);
            tagMap.put("started", tagNames.started);
            tagMap.put("expected_lineup_link", tagNames.expected_lineup_link);
            tagMap.put("match_discussion_url", tagNames.match_discussion_link);
            tagMap.put("match_talk_url", tagNames.match_talk_link);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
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
    	if (localName.equalsIgnoreCase("name"))
        {
    		nameTag = false;
            // Unknown keys reset curTag to none, so their values reach the default case and are
            // ignored.
            if (tagMap.containsKey(curName))
            {
                curTag = tagMap.get(curName);
            }
            else
            {
                Logging.Write(TAG, "not in tagmap: " + curName);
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
                    break;
                case error:
                    error = true;
                    break;
                case home_id:
                    // A non-numeric value makes Integer.parseInt throw NumberFormatException; it
                    // is not caught here, so it propagates out of endElement.
                    curEntry.home_id = Integer.parseInt(curValue);
                    break;
                case home_name:
                    curEntry.home = curValue;
                    break;
                case guest_id:
                    curEntry.guest_id = Integer.parseInt(curValue);
                    break;
                case guest_name:
                    curEntry.guest = curValue;
                    break;
                case home_goals:
                    curEntry.home_goals = Integer.parseInt(curValue);
                    break;
                case guest_goals:
                    curEntry.guest_goals = Integer.parseInt(curValue);
                    break;
                // A kickoff value closes a match: the match is stored with its time, and a fresh
                // Match receives the fields that follow.
                case kickoff:
                    curEntry.datetime = curValue;
                    matches.matches.add(curEntry);
                    curEntry = new Match();

                    // Example: a value shaped like DD.MM.YYYY hh:mm becomes DD.MM.YYYY after the
                    // split, then DD.MM. once the last four characters are dropped.
                    String newDate = curValue.split(" ")[0]; //strip time part
                    newDate = newDate.substring(0, newDate.length()-4); //strip year part
                    // The range start is fixed by the first kickoff while the end follows each
                    // later one, so after three kickoffs dates reads first - third.
                    if (this.firstDate.length() == 0)
                        firstDate = newDate;
                    this.matches.dates = firstDate + " - " + newDate;

                    break;
                case eventname:
                    matches.title = curValue;
                    break;
                case prev_event:
                    matches.event_prev_id = Integer.parseInt(curValue);
                    break;
                case next_event:
                    matches.event_next_id = Integer.parseInt(curValue);
                    break;
                case eventid:
                    matches.event_id = Integer.parseInt(curValue);
                    break;
                case matchdaykey:
                    matches.gameday = Integer.parseInt(curValue);
                    break;
                // Any value under the started key sets the flag; the text itself is not inspected.
                case started:
                    matches.started = true;
                    break;
                // These links go to the Match currently being filled, which after a kickoff is the
                // fresh one.
                case expected_lineup_link:
                    curEntry.expected_lineup = curValue;
                    Logging.Write(TAG, "lineup: " + curValue);
                    break;
                case match_discussion_link:
                    curEntry.match_discussion = curValue;
                    Logging.Write(TAG, "discussion: " + curValue);
                    break;
                case match_talk_link:
                    curEntry.match_talk = curValue;
                    Logging.Write(TAG, "talk: " + curValue);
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
        return ret;
	}
}
