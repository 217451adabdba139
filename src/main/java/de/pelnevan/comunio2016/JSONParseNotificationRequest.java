/*
 * Reads an offer id and an optional debug text from a notification payload. offerid stays 0 when
 * "offer" is absent, and malformed JSON or a non-integer offer throws JSONException to the caller.
 */
package de.pelnevan.comunio2016;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseNotificationRequest
{
	private	final static String TAG	= "JSONParseNotificationRequest";
	public int offerid = 0;
	
	public void parse(String streamString) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(streamString);

		if (jsonObject.has("offer"))
		{
			offerid = jsonObject.getInt("offer");
			Logging.Write(TAG, "offerid " + offerid);
		}
		if (jsonObject.has("debug"))
		{
			Logging.Write(TAG, "debug: " + jsonObject.getString("debug"));
		}
	}
}
