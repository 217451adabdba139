/*
 * Turns a JSON array string of transfer records into Transfer objects. Keys are resolved through
 * the tag map that Transfer.GetTagMap supplies, and each known key's string value is converted
 * into a Transfer field. Records that end with a nonzero transferId are collected into
 * comTransfers, which is cleared at the start of every parse. An exception stops the loop and sets
 * the error flag only when errorFatal is true, while a status value of "error" sets it in any
 * case.
 */
package de.pelnevan.comunio2016;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseTransferHistory
{

   private static final String TAG = "JSONParseTransferHistory";

   public JSONParseTransferHistory()
   {
   }

   private ArrayList<Transfer> comTransfers = new ArrayList<Transfer>();
   /**
    * parse never resets this flag, so once it is set it stays set for the life of the instance.
    */
   private boolean error = false;

   public int defaultOwner = -1;

   public boolean getError()
   {
      return error;
   }

   public ArrayList<Transfer> getTransfers()
   {
      return comTransfers;
   }

   public void parse(String s, boolean errorFatal)
   {
      // Cleared first. If parsing fails partway, the transfers added before the failing record
      // remain in the list.
      comTransfers.clear();
      JSONArray array = null;
      JSONObject jsonObject;
      Transfer.tagNames tag;
      String value;
      try
      {
         array = new JSONArray(s);
         Logging.Write(TAG, "Transfers: " + array.length());
         for (int i = 0; i < array.length(); i++)
         {
            jsonObject = array.getJSONObject(i);
            Iterator<?> keys = jsonObject.keys();
            Transfer curEntry = new Transfer();

            while (keys.hasNext())
            {
               String key = (String) keys.next();

               // The tag is checked before the value is read, so unknown keys are logged by name
               // only.
               tag = Transfer.GetTagMap().get(key);

               if (tag == null)
               {
                  Logging.Write(TAG, "tag not known: " + key);
                  continue;
               }

               value = jsonObject.getString(key);

               switch (tag)
               {
                  case status:
                     // "error" flags the whole parse. Any text not matched here leaves
                     // curEntry.status at its default, with nothing logged.
                     if (value.equalsIgnoreCase("error"))
                        error = true;
                     else if (value.equalsIgnoreCase("expired"))
                        curEntry.status = Player.tra.timeout;
                     else if (value.equalsIgnoreCase("pending"))
                        curEntry.status = Player.tra.pending;
                     else if (value.equalsIgnoreCase("accepted"))
                        curEntry.status = Player.tra.accepted;
                     else if (value.equalsIgnoreCase("declined"))
                        curEntry.status = Player.tra.declined;
                     else if (value.equalsIgnoreCase("cancelled"))
                        curEntry.status = Player.tra.canceled;
                     else if (value.equalsIgnoreCase("processed"))
                        curEntry.status = Player.tra.processed;
                     break;
                  case transferId:
                     // A non-numeric id throws into the outer catch, which ends parsing of the
                     // rest of the array.
                     curEntry.transferId = Integer.parseInt(value);
                     break;
                  case fromUserId:
                     curEntry.fromUserId = Integer.parseInt(value);
                     break;
                  case fromUsername:
                     try
                     {
                        byte[] b = value.getBytes("UTF-8");
                        curEntry.fromUsername = new String(b, "UTF-8");
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        Logging.Write(TAG, "EXCEPTION");
                     }
                     break;
                  case toUserId:
                     curEntry.toUserId = Integer.parseInt(value);
                     break;
                  case toUsername:
                     try
                     {
                        byte[] b = value.getBytes("UTF-8");
                        curEntry.toUsername = new String(b, "UTF-8");
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        Logging.Write(TAG, "EXCEPTION");
                     }
                     break;
                  case playerId:
                     curEntry.playerId = Integer.parseInt(value);
                     break;
                  case playerName:
                     try
                     {
                        byte[] b = value.getBytes("UTF-8");
                        curEntry.playerName = new String(b, "UTF-8");
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        Logging.Write(TAG, "EXCEPTION");
                     }
                     break;
                  case date:
                     try
                     {
                        byte[] b = value.getBytes("UTF-8");
                        curEntry.date = new String(b, "UTF-8");
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        Logging.Write(TAG, "EXCEPTION");
                     }
                     break;
                  case error:
                     Logging.Write(TAG, "error: " + value);
                     break;
                  default:
                     break;
               }
            }
            // Records whose transferId is still 0 after all their keys are read are not kept.
            if (curEntry.transferId != 0)
            {
               comTransfers.add(curEntry);
            }
         }
      }
      catch (Exception e)
      {
         // The input is logged on every failure, fatal or not.
         Logging.Write(TAG, "offending string:" + s);
         if (errorFatal)
         {
            e.printStackTrace();
            error = true;
         }
      }
   }
}
