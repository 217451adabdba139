/*
 * Extracts one value from a short reply: either the text of the element named by the constructor
 * argument, or the value that follows a name key, plus a status string. characters does all the
 * work. Flags set and cleared by start and end tags decide where each text chunk goes, and each
 * chunk replaces the previous result rather than being appended to it.
 */
package de.pelnevan.comunio2016;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParseOneArgument extends DefaultHandler
{
	static final String TAG = "comsaxoneargumentparser";
	
    private String tagName;
    
	private boolean idTag;
    private boolean nameTag;
    private boolean valueTag;
    private boolean statusTag;
    private boolean errorTag;
    private boolean ignoreIdTag;
    
    private String result;
    public String getResult()
    {
    	return result;
    }
	
    private String errorString;
    public boolean getError()
    {
        // Any status other than OK, compared ignoring case, counts as an error, including the
        // empty string when no status value was seen.
        return !errorString.equalsIgnoreCase("OK");
    }
    public String getErrorString()
    {
        return errorString;
    }
	    
	//constructor
	SaxParseOneArgument(String _tagName)
	{
        tagName = _tagName;
        
		idTag = false;
        nameTag = false;
        valueTag = false;
        statusTag = false;
        errorTag = false;
        ignoreIdTag = false;
        
        result = "";
        errorString = "";
	}
	
	@Override
	public void startDocument() throws SAXException
	{
	}

	@Override
	public void endDocument() throws SAXException
	{
	}
	
	@Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException
    {
    	if (localName.equalsIgnoreCase(tagName))
    		idTag = true;
    	
    	if (localName.equalsIgnoreCase("name"))
    		nameTag = true;
    	
    	if (localName.equalsIgnoreCase("string"))
    		valueTag = true;
    }
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
    	if (localName.equalsIgnoreCase(tagName))
    		idTag = false;
    	
    	if (localName.equalsIgnoreCase("name"))
    		nameTag = false;
    	
    	if (localName.equalsIgnoreCase("value"))
    		valueTag = false;
	}
	@Override
    public void characters(char[] ch, int start, int length)
    {
        // Once an error key has been seen, text inside the requested element no longer overwrites
        // result.
        if (idTag && !ignoreIdTag)
        {
        	result = new String(ch, start, length);
        }
        if (nameTag)
        {
        	// A name text of status or error decides where the following value text goes; any
        	// other key clears both flags.
        	if (new String(ch, start, length).equalsIgnoreCase("status"))
	    		statusTag = true;
	    	else
	    		statusTag = false;
			
        	if (new String(ch, start, length).equalsIgnoreCase("error"))
	    		errorTag = true;
	    	else
	    		errorTag = false;
        }
        if (valueTag)
        {
        	if (statusTag)
        		errorString = new String(ch, start, length);
        	else
        		result = new String(ch, start, length);
        }
        // Runs in the same call that saw the error key, so result first holds that key text. The
        // next value chunk then overwrites it, since statusTag is false.
        if (errorTag)
        {
    		result = new String(ch, start, length);
    		errorTag = false;
        	ignoreIdTag = true;
        }
    }
	
	@Override
	public String toString()
	{
		String ret = "tagname: " + this.tagName + " - " + " Value: " + result + "\n";
        ret += "error: " + errorString + "\n";
		return ret;
	}
}
