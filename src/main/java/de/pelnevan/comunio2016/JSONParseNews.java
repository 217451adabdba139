/*
 * Turns a JSON array of news objects into ComNewsEntry items and appends them to comNews, one per
 * array element. Keys are looked up case-sensitively in a static map built on the first parse
 * call, then dispatched through a switch to the entry's setters; unknown keys are logged and
 * skipped. A status of "nok" or any exception sets the error flag, which callers read through
 * getError alongside getComNews.
 */
package de.pelnevan.comunio2016;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseNews
{
	static final String TAG = "comjsonparsenews";
	
	private enum tagNames {none,status, date, from, message, title ,newsid,ownerid};
	private static HashMap<String,tagNames> tagMap = null;
	
	/**
	 * Grows across parse calls; nothing here clears it.
	 */
	private Vector<ComNewsEntry> comNews = new Vector<>();
	private boolean error=false;
	
	public boolean getError()
	{
		return error;
	}

	public Vector<ComNewsEntry> getComNews()
	{
		return comNews;
	}

	public void parse(String s)
	{
		if(tagMap==null)
		{
			tagMap = new HashMap<>();
			tagMap.put("status",				tagNames.status);
			tagMap.put("date",				tagNames.date);
			tagMap.put("from",				tagNames.from);
			tagMap.put("message",				tagNames.message);
			tagMap.put("title",				tagNames.title);
			tagMap.put("newsid",				tagNames.newsid);
			tagMap.put("ownerid",				tagNames.ownerid);
		}
		
		try
		{
			JSONArray jsonArray = new JSONArray(s);
		
			for(int i=0;i<jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				@SuppressWarnings("unchecked")
				Iterator<String> nameItr = jsonObject.keys();
				ComNewsEntry curEntry = new ComNewsEntry();
				
				while(nameItr.hasNext())
				{
					String key = nameItr.next();
					tagNames tag = tagMap.get(key);
					if(tag==null)
					{
						Logging.Write(TAG,"tag not known! " + key);
						continue;
					}
					
					String value = jsonObject.getString(key );
					
					switch(tag)
					{
						case status:
							// The flag is raised but parsing goes on, so entries are still
							// collected.
							if(value.equalsIgnoreCase("nok"))
							{
								error=true;
							}
							break;
						case date:
							curEntry.setDate(value);
							break;
						case from:
							curEntry.setPoster(value);
							break;
						case message:
							curEntry.setText(value);
							break;
						case title:
							curEntry.setHeadline(value);
							break;
						case newsid:
							// Long.valueOf throws on non-numeric text, and the outer catch then
							// ends the loop, keeping entries already added and dropping the
							// current one.
							curEntry.setNewsId(Long.valueOf(value));
							break;
						case ownerid:
							curEntry.setOwnerId(Long.valueOf(value));
							break;
						default:
							break;
					}
				}
				
				// Each element processed to its end adds one entry, even one that held only a
				// status key.
				comNews.addElement(curEntry);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			error=true;
		}
	}

	@Override
	public String toString()
	{
		String ret="News:\n";
		for(int i=0; i<comNews.size(); i++)
		{
			ret += comNews.elementAt(i).toString()+"\n";
		}
		return ret;
	}
}
