/*
 * Reads a user profile response, given either as one JSON object or as an array of objects, and
 * writes the full name and community name into State.accountInfo. Both public entry points build
 * the static key map before any object is read. The error flag is set by an "error" key, by a
 * status of "nok", or by any exception during parsing.
 */
package de.pelnevan.comunio2016;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseUserProfile
{

   private static final String TAG = "JSONParseUserProfile";
   /**
    * Nothing in this class clears the flag, so it stays true for this instance once set.
    */
   private boolean error = false;

   private enum tagNames
   {
      none, status, name, com, error
   }

   static private HashMap<String, tagNames> tagMap = null;

   public boolean getError()
   {
      return error;
   }

   private void SetMap()
   {
      if (tagMap == null)
      {
         tagMap = new HashMap<String, tagNames>();
         tagMap.put("status", tagNames.status);
         tagMap.put("userfullname", tagNames.name);
         tagMap.put("communityname", tagNames.com);
         tagMap.put("none", tagNames.none);
         tagMap.put("error", tagNames.error);
      }
   }

   /**
    * Needs tagMap built by SetMap first. For the name keys State.accountInfo must be non-null;
    * otherwise the exception is caught by the caller, which then sets error.
    */
   private void parseObject(JSONObject jsonObject) throws JSONException
   {
      Iterator<?> keys = jsonObject.keys();
      while (keys.hasNext())
      {
         String key = (String) keys.next();
         tagNames tag = tagMap.get(key);

         if (tag == null)
         {
            Logging.Write(TAG, "tag not known! " + key);
            continue;
         }

         String value = jsonObject.getString(key);

         switch (tag)
         {
            case error:
               // The key's presence alone marks failure, whatever its value.
               error = true;
               break;
            case com:
               State.accountInfo.communityname = value;
               break;
            case name:
               State.accountInfo.fullname = value;
               break;
            case status:
               // Only "nok", ignoring case, counts as failure; other status values pass without
               // effect.
               if (value.equalsIgnoreCase("nok"))
               {
                  error = true;
                  Logging.Write(TAG, "NOK result", Logging.LevelError);
               }
               break;
            default:
               break;
         }
      }
   }

   public void parse(String s)
   {
      SetMap();
      JSONObject jsonObject;
      try
      {
         jsonObject = new JSONObject(s);
         parseObject(jsonObject);
      }
      catch (Exception e)
      {
         Logging.Write(TAG, s);
         error = true;
      }
   }

   public void parseArray(String s)
   {
      SetMap();
      JSONArray jsonArray;
      try
      {
         jsonArray = new JSONArray(s);
         // Objects are applied in order, so a later object's name or community name overwrites an
         // earlier one.
         for (int i = 0; i < jsonArray.length(); i++)
         {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            parseObject(jsonObject);
         }
      }
      catch (Exception e)
      {
         StringWriter errors = new StringWriter();
         e.printStackTrace(new PrintWriter(errors));
         Logging.Write(TAG, errors.toString());
         error = true;
      }
   }

}
