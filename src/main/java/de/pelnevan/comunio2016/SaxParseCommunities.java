/*
 * Parses a reply listing communities into CommunityInfo objects. The reply comes as pairs: a name
 * element whose text is a key, then a string or int element whose text is the value. characters
 * looks the key up in a shared static map to set curTag, then routes the next value into the
 * current entry or into the error fields. A new id key closes the previous entry, and endDocument
 * appends the last one.
 */
package de.pelnevan.comunio2016;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParseCommunities extends DefaultHandler
{
	static final String TAG = "comsaxparsecommunities";
	
	private enum tagNames { none, status, id, name, type, players, error };
	/**
	 * Static and filled once on the first startDocument, so all instances share it; characters
	 * relies on it being filled before any text arrives.
	 */
	private static HashMap<String, tagNames> tagMap = null;
	private boolean nameTag;
	private boolean valueTag;
	private tagNames curTag;
	
	private boolean error;
	private String errorString;
	public boolean getError()
	{
		return error;
	}
    public String getErrorString()
    {
        return errorString;
    }
	
	private ArrayList<CommunityInfo> communities;
	/**
	 * Entry being filled; it is added to communities only when the next id key appears or the
	 * document ends.
	 */
	private CommunityInfo curEntry;

    public ArrayList<CommunityInfo> getCommunities()
	{
		return communities;
	}
	
	//constructor
	public SaxParseCommunities()
	{
		nameTag = false;
		valueTag = false;
		curTag = tagNames.none;
		communities = new ArrayList<CommunityInfo>();
		curEntry = new CommunityInfo();
        error = false;
        errorString = "";
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		//fill tag map;
		if (tagMap == null)
		{
			tagMap = new HashMap<String, tagNames>();
			tagMap.put("status", tagNames.status);
			tagMap.put("id", tagNames.id);
			tagMap.put("name", tagNames.name);
	        tagMap.put("type", tagNames.type);
	        tagMap.put("players", tagNames.players);
			tagMap.put("none", tagNames.none);
            tagMap.put("error", tagNames.error);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Adds the entry still being filled, so even a reply without community fields yields one
		// default entry in the list.
		communities.add(curEntry);
	}
	
	@Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException
    {
    	if (localName.equalsIgnoreCase("name"))
    		nameTag = true;
    	
    	if (localName.equalsIgnoreCase("string"))
    		valueTag = true;
    	if (localName.equalsIgnoreCase("int"))
    		valueTag = true;
    }
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
    	if (localName.equalsIgnoreCase("name"))
    		nameTag = false;
    	
    	if (localName.equalsIgnoreCase("string") ||
            localName.equalsIgnoreCase("int"))
    		valueTag = false;
	}
	@Override
    public void characters(char[] ch, int start, int length)
    {
        if (nameTag)
        {
        	// Each text chunk inside a name element is looked up on its own, so a key is only
        	// recognised when it arrives as a single chunk.
        	String curValue = new String(ch, start, length);
    		Logging.Write(TAG, "name: " +curValue);
        	if (tagMap.containsKey(curValue))
        	{
            	curTag = tagMap.get(curValue);
        		Logging.Write(TAG, "name: " + " " + curValue);
            	if (curTag == tagNames.id)
            	{
            		// An id key begins a new community. The previous entry is stored and replaced
            		// only if its name is non-empty; otherwise the same object keeps being filled.
            		if (curEntry.name.length() != 0)
            		{
            			communities.add(curEntry);
            			curEntry = new CommunityInfo();
            		}
            	}
            	
            }
            else
            {
        		Logging.Write(TAG, "not in tagmap: " +curValue);
            	curTag = tagNames.none;
            }
        	
        }
        if (valueTag)
        {
        	String curValue = new String(ch, start, length);
    		Logging.Write(TAG, "value: " +curValue);
        	
        	switch (curTag)
        	{
	        	case status:
                    if (curValue.equalsIgnoreCase("nok"))
                    {
                        error = true;
                        errorString = "communication error";
                        Logging.Write(TAG, "NOK result");
                    }
                    break;
	        	case id:
		        	curEntry.id = Integer.parseInt(curValue);
	        		break;
	        	case name:
	        		// Appends instead of assigning, so a name split across several character
	        		// chunks is joined.
	        		curEntry.name += curValue;
	        		break;
	        	case type:
	        		// Compared ignoring case: only the value open sets open, and any other value
	        		// clears it.
	        		if (curValue.compareToIgnoreCase("open") == 0)
	        			curEntry.open = true;
	        		else
	        			curEntry.open = false;
	        		break;
	        	case players:
	        		curEntry.numPlayers = Integer.parseInt(curValue);
	        		break;
                	
                // The error value text becomes the message, whereas a status of nok sets a fixed
                // message instead.
                case error:
                    this.error = true;
                    this.errorString = curValue;
                	break;
	        	default:
	        		break;
        	}
        }
    }
	
	@Override
	public String toString()
	{
		String ret = "Communities:\n";
		for (int i=0; i<communities.size(); i++)
			ret += communities.get(i).toString() + "\n";
		return ret;
	}
}
