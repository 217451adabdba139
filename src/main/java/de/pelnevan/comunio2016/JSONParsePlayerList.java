/*
 * Turns JSON player lists into Player objects, and turns a formation index found in the same data
 * into position counts on the shared State. The two string overloads of parse decode the text and
 * hand a JSONArray to the third overload, which does all the work. In that overload each object's
 * keys are looked up in a static alias map of tag constants, and each value is read as a string
 * and converted into the matching Player field. Records that end with a nonzero id are collected
 * into comPlayers, which is cleared at the start of every array parse. The tactic value is only
 * stored during parsing, so SetSystemIfValid must be called afterwards for it to reach State.
 */
package de.pelnevan.comunio2016;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsePlayerList
{

   private static final String TAG = "JSONParsePlayer";
   /**
    * Built once, by the first call to parse(JSONArray), and shared by every instance. Several JSON
    * keys point at one tag: "name", "playername", "id" and "playerid", for example.
    */
   private static HashMap<String, tagNames> tagMap = null;

   /**
    * Takes the logged-in account's comid as the owner for records that carry no owner id; with no
    * account info the default stays -1.
    */
   public JSONParsePlayerList()
   {
      if (State.accountInfo != null)
         defaultOwner = State.accountInfo.comid;
   }

   public JSONParsePlayerList(int defaultowner)
   {
      defaultOwner = defaultowner;
   }

   /**
    * Writes formation counts into State. Racing always gets 1 goal, 1 def, 1 mid and 2 str,
    * whatever the tactic. Other game types change only when a tactic was parsed. The tactic field
    * is not reset by parse, so a value from an earlier parse on this instance still counts.
    */
   public void SetSystemIfValid()
   {
      if (State.gameType == State.typeRacing)
      {
         State.numDef = 1;
         State.numMid = 1;
         State.numStr = 2;
         State.numGoa = 1;
      }
      else
      {
         if (tactic != -1)
         {
            if (State.gameType == State.typeSoccer)
            {
               // The goalkeeper count is set before the switch, so even an unmatched soccer index
               // still sets numGoa to 1.
               State.numGoa = 1;
               switch (tactic)
               {
                  case 0:
                     // 4-4-2
                     State.numDef = 4;
                     State.numMid = 4;
                     State.numStr = 2;
                     break;
                  case 1:
                     // 3-4-3
                     State.numDef = 3;
                     State.numMid = 4;
                     State.numStr = 3;
                     break;
                  case 2:
                     // 3-5-2
                     State.numDef = 3;
                     State.numMid = 5;
                     State.numStr = 2;
                     break;
                  case 3:
                     // 4-3-3
                     State.numDef = 4;
                     State.numMid = 3;
                     State.numStr = 3;
                     break;
                  case 4:
                     // 4-5-1
                     State.numDef = 4;
                     State.numMid = 5;
                     State.numStr = 1;
                     break;
                  case 5:
                     // 3-6-1
                     State.numDef = 3;
                     State.numMid = 6;
                     State.numStr = 1;
                     break;
                  case 6:
                     // 4-2-4
                     State.numDef = 4;
                     State.numMid = 2;
                     State.numStr = 4;
                     break;
                  case 7:
                     // 5-3-2
                     State.numDef = 5;
                     State.numMid = 3;
                     State.numStr = 2;
                     break;
                  case 8:
                     // 5-4-1
                     State.numDef = 5;
                     State.numMid = 4;
                     State.numStr = 1;
                     break;
                  case 9:
                     // 3-3-4
                     State.numDef = 3;
                     State.numMid = 3;
                     State.numStr = 4;
                     break;
                  case 10:
                     // 4-6-0
                     State.numDef = 4;
                     State.numMid = 6;
                     State.numStr = 0;
                     break;
                  // An index outside 0..10 leaves numDef, numMid and numStr as they were.
                  default:
               }
            }
            if (State.gameType == State.typeWinter)
            {
               // The comment digits read striker-mid-def-goal; case 3, "2-5-4-1", gives numStr 2,
               // numMid 5, numDef 4 and numGoa 1. With no default branch, indices above 4 leave
               // State unchanged.
               switch (tactic)
               {
                  case 0: // 2-4-4-2
                     State.numStr = 2;
                     State.numMid = 4;
                     State.numDef = 4;
                     State.numGoa = 2;
                     break;
                  case 1: // 1-5-5-1
                     State.numStr = 1;
                     State.numMid = 5;
                     State.numDef = 5;
                     State.numGoa = 1;
                     break;
                  case 2: // 3-3-3-3
                     State.numStr = 3;
                     State.numMid = 3;
                     State.numDef = 3;
                     State.numGoa = 3;
                     break;
                  case 3: // 2-5-4-1
                     State.numStr = 2;
                     State.numMid = 5;
                     State.numDef = 4;
                     State.numGoa = 1;
                     break;
                  case 4: // 1-4-5-2
                     State.numStr = 1;
                     State.numMid = 4;
                     State.numDef = 5;
                     State.numGoa = 2;
                     break;
               }
            }
         }
      }
   }

   /**
    * Tag constants that keys resolve to. A constant with no case in the switch below falls through
    * to default and is ignored.
    */
   private enum tagNames
   {
      none, status, players, listnum, playerid, playername, clubid, club, recommendedprice, quotedprice, points, date, ownerid,
      owner, position, offerId, offer, offerById, offerBy, offerDate, offerDateChange, offerDateLong, offerDateChangeLong, offerStatus, purchaseprice, purchasedate, purchasedays, inlineup,
      status_info, last_points, isonwatchlist, nextseason, tactic, error
   }

   /**
    * The same list object is returned by getPlayers and cleared by each array parse, so a caller
    * holding it sees its contents replaced by the next parse.
    */
   private ArrayList<Player> comPlayers = new ArrayList<Player>();
   /**
    * Reset to false at the start of each array parse. A status value of "error" sets it whatever
    * errorFatal is, while exceptions set it only when errorFatal is true.
    */
   private boolean error = false;
   /**
    * Stays -1 until a "tactic" key is parsed; the last one seen in the array wins.
    */
   private int tactic = -1;
   /**
    * Owner id given to records whose ownerId is still -1 after all their keys are read.
    */
   public int defaultOwner = -1;
   /**
    * When true, the "price" key fills Player.value instead of Player.offer.
    */
   public boolean fromSearch = false;

   public boolean getError()
   {
      return error;
   }

   public ArrayList<Player> getPlayers()
   {
      return comPlayers;
   }

   /**
    * Expects s to be a JSON object and parses the array stored under listkey. If the text is
    * malformed or the key is missing, the JSONException is caught here and parse(JSONArray) never
    * runs, so comPlayers keeps whatever the previous parse left in it.
    */
   public void parse(String listkey, String s, boolean errorFatal)
   {
      JSONObject obj;
      try
      {
         obj = new JSONObject(s);
         JSONArray jsonArray = obj.getJSONArray(listkey);
         parse(jsonArray, errorFatal);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
         if (errorFatal)
            this.error = true;
      }
   }

   /**
    * Expects s to be a bare JSON array. On a decode failure the offending text is logged, and the
    * list is left untouched as in the overload above.
    */
   public void parse(String s, boolean errorFatal)
   {
      JSONArray array = null;
      try
      {
         array = new JSONArray(s);
         parse(array, errorFatal);
      }
      catch (JSONException e)
      {
         Logging.Write(TAG, "offending string:" + s);
         if (errorFatal)
            this.error = true;
      }
      // Runs on success and on failure alike, so the full input is always logged.
      Logging.Write(TAG, "Player: " + s);
   }

   /**
    * Core parser. Any exception stops the whole loop. Players added before the failing record stay
    * in comPlayers, while that record and the ones after it are lost.
    */
   public void parse(JSONArray jsonArray, boolean errorFatal)
   {
      if (tagMap == null)
      {
         tagMap = new HashMap<String, tagNames>();
         tagMap.put("status", tagNames.status);
         tagMap.put("players", tagNames.players);
         tagMap.put("playerid", tagNames.playerid);
         tagMap.put("playername", tagNames.playername);
         tagMap.put("name", tagNames.playername);
         tagMap.put("clubid", tagNames.clubid);
         tagMap.put("club", tagNames.club);
         tagMap.put("recommendedprice", tagNames.recommendedprice);
         tagMap.put("quotedprice", tagNames.quotedprice);
         tagMap.put("points", tagNames.points);
         tagMap.put("date", tagNames.date);
         tagMap.put("ownerid", tagNames.ownerid);
         // "quote" and "quotedprice" both end up in Player.value, not Player.price.
         tagMap.put("quote", tagNames.quotedprice);

         tagMap.put("owner", tagNames.owner);
         tagMap.put("position", tagNames.position);
         tagMap.put("offerid", tagNames.offerId);
         tagMap.put("price", tagNames.offer);
         tagMap.put("fromuserid", tagNames.offerById);
         tagMap.put("fromusername", tagNames.offerBy);
         tagMap.put("datecreated", tagNames.offerDate);
         tagMap.put("datechanged", tagNames.offerDateChange);
         tagMap.put("datecreatedLong", tagNames.offerDateLong);
         tagMap.put("datechangedLong", tagNames.offerDateChangeLong);
         tagMap.put("offerstate", tagNames.offerStatus);
         tagMap.put("offerstatus", tagNames.offerStatus);
         // The recipient keys of an offer reuse the owner tags, so "touserid" and "tousername"
         // fill ownerId and owner.
         tagMap.put("touserid", tagNames.ownerid);
         tagMap.put("tousername", tagNames.owner);
         tagMap.put("purchaseprice", tagNames.purchaseprice);
         tagMap.put("purchasedate", tagNames.purchasedate);
         tagMap.put("purchase_date", tagNames.purchasedate);
         tagMap.put("purchasedays", tagNames.purchasedays);
         tagMap.put("inlineup", tagNames.inlineup);
         tagMap.put("status_info", tagNames.status_info);
         tagMap.put("statusinfo", tagNames.status_info);
         tagMap.put("error", tagNames.error);
         // "type", "pos" and "position" all go through the same position mapping.
         tagMap.put("type", tagNames.position);
         tagMap.put("last_points", tagNames.last_points);
         tagMap.put("lastpoints", tagNames.last_points);
         tagMap.put("isonwatchlist", tagNames.isonwatchlist);
         // "starter" uses the same values as "inlineup": "substitute", "true" or anything else.
         tagMap.put("starter", tagNames.inlineup);
         tagMap.put("nextseason", tagNames.nextseason);
         tagMap.put("pos", tagNames.position);
         tagMap.put("id", tagNames.playerid);
         tagMap.put("clubname", tagNames.club);
         tagMap.put("tactic", tagNames.tactic);
      }
      // Clearing and resetting here make the list and the flag reflect only this array.
      comPlayers.clear();
      error = false;
      try
      {
         JSONObject jsonObject;
         tagNames tag;
         String value;
         Logging.Write(TAG, "Player: " + jsonArray.length());
         for (int i = 0; i < jsonArray.length(); i++)
         {
            // If an element is not an object, this throws and ends parsing of the rest of the
            // array.
            jsonObject = jsonArray.getJSONObject(i);
            Iterator<?> keys = jsonObject.keys();
            Player curEntry = new Player();

            while (keys.hasNext())
            {
               String key = (String) keys.next();

               tag = tagMap.get(key);
               // The value is read before the tag check so that unknown keys can be logged
               // together with their value.
               value = jsonObject.getString(key);

               if (tag == null)
               {
                  Logging.Write(TAG, "tag not known: " + key + " value " + value);
                  continue;
               }
               switch (tag)
               {
                  case status:
                     // An "error" status marks the whole parse as failed but does not drop this
                     // record. Any unmatched text becomes unknown and is logged with
                     // curEntry.name, which is only filled if the name key was handled earlier in
                     // this object.
                     if (value.equalsIgnoreCase("error"))
                        error = true;
                     else if (value.equalsIgnoreCase("ACTIVE"))
                        curEntry.status = Player.sta.ok;
                     else if (value.equalsIgnoreCase("OK"))
                        curEntry.status = Player.sta.ok;
                     else if (value.equalsIgnoreCase("INJURED"))
                        curEntry.status = Player.sta.injured;
                     else if (value.equalsIgnoreCase("REHABILITATION"))
                        curEntry.status = Player.sta.rehabilitation;
                     else if (value.equalsIgnoreCase("WEAKENED"))
                        curEntry.status = Player.sta.weakened;
                     else if (value.equalsIgnoreCase("YELLOW_BANNED"))
                        curEntry.status = Player.sta.yellow_banned;
                     else if (value.equalsIgnoreCase("RED_BANNED"))
                        curEntry.status = Player.sta.red_banned;
                     else if (value.equalsIgnoreCase("YELLOW_RED_BANNED"))
                        curEntry.status = Player.sta.yellow_red_banned;
                     else if (value.equalsIgnoreCase("SUSPENDED"))
                        curEntry.status = Player.sta.suspended;
                     else if (value.equalsIgnoreCase("RETIRED"))
                        curEntry.status = Player.sta.retired;
                     else if (value.equalsIgnoreCase("AWAY"))
                        curEntry.status = Player.sta.away;
                     else
                     {
                        curEntry.status = Player.sta.unknown;
                        Logging.Write(TAG, curEntry.name + " : " + value);
                     }
                     break;
                  case playerid:
                     // A non-numeric id throws NumberFormatException. The outer catch takes it,
                     // which ends the whole loop, and the other plain parseInt fields behave the
                     // same way.
                     curEntry.id = Integer.parseInt(value);
                     break;
                  case playername:
                     try
                     {
                        byte[] b = value.getBytes("UTF-8");
                        curEntry.name = new String(b, "UTF-8");
                        // Turns the HTML apostrophe entity back into a plain character, so
                        // "a&#039;b" becomes "a'b".
                        curEntry.name = curEntry.name.replace("&#039;", "'");
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        Logging.Write(TAG, "EXCEPTION");
                     }
                     break;
                  case clubid:
                     curEntry.teamId = Integer.parseInt(value);
                     break;
                  case club:
                     curEntry.team = value;
                     break;
                  case quotedprice:
                     curEntry.value = Integer.parseInt(value);
                     break;
                  case recommendedprice:
                     // Unlike most numeric fields, a non-numeric recommended price such as "" or
                     // "n/a" becomes 0 instead of aborting the parse.
                     try
                     {
                        curEntry.price = Integer.parseInt(value);
                     }
                     catch (NumberFormatException e)
                     {
                        curEntry.price = 0;
                     }
                     break;
                  case ownerid:
                     curEntry.ownerId = Integer.parseInt(value);
                     break;
                  case owner:
                     curEntry.owner = value;
                     Logging.Write(TAG, "owner: " + value);
                     break;
                  case points:
                     curEntry.points = Integer.parseInt(value);
                     break;
                  case last_points:
                     // The decoration sets the score type and is then stripped before the number
                     // is read. "7*" gives substitute and 7, "(5)" gives scoredbutnotinlineup and
                     // 5, and exactly "-" gives didnotscore and 0. Any other text counts as
                     // scored, so "-3" is scored with -3.
                     if (value.contains("*"))
                     {
                        curEntry.scoreType = Player.scoretype.substitute;
                        value = value.replace("*", "");
                     }
                     else if (value.contains("("))
                     {
                        curEntry.scoreType = Player.scoretype.scoredbutnotinlineup;
                        value = value.replace("(", "").replace(")", "");
                     }
                     else
                        if (value.compareTo("-") == 0)
                        {
                           curEntry.scoreType = Player.scoretype.didnotscore;
                           value = "0";
                        }
                        else
                           curEntry.scoreType = Player.scoretype.scored;

                     // A bad number is only logged here; last_points keeps its previous value and
                     // parsing goes on.
                     try
                     {
                        curEntry.last_points = Integer.parseInt(value);
                     }
                     catch (NumberFormatException e)
                     {
                        Logging.Write(TAG, "lastpoints: " + value);
                     }

                     Logging.Write(TAG, "lastpoints: " + value);
                     break;
                  case position:
                     // Names are matched ignoring case. Any other text gives inv, and the raw text
                     // is kept in posString either way.
                     if (value.equalsIgnoreCase("keeper"))
                        curEntry.position = Player.pos.goal;
                     else if (value.equalsIgnoreCase("defender"))
                        curEntry.position = Player.pos.def;
                     else if (value.equalsIgnoreCase("midfielder"))
                        curEntry.position = Player.pos.mid;
                     else if (value.equalsIgnoreCase("striker"))
                        curEntry.position = Player.pos.str;
                     else if (value.equalsIgnoreCase("driver"))
                        curEntry.position = Player.pos.dri;
                     else if (value.equalsIgnoreCase("engine"))
                        curEntry.position = Player.pos.eng;
                     else if (value.equalsIgnoreCase("team"))
                        curEntry.position = Player.pos.team;
                     else if (value.equalsIgnoreCase("team leader"))
                        curEntry.position = Player.pos.lead;
                     else if (value.equalsIgnoreCase("alpine skiing"))
                        curEntry.position = Player.pos.alp;
                     else if (value.equalsIgnoreCase("nordic combined"))
                        curEntry.position = Player.pos.nor;
                     else if (value.equalsIgnoreCase("biathlon"))
                        curEntry.position = Player.pos.bia;
                     else if (value.equalsIgnoreCase("ski jumping"))
                        curEntry.position = Player.pos.ski;
                     else
                        curEntry.position = Player.pos.inv;
                     curEntry.posString = value;
                     break;
                  case date:
                     curEntry.date = value;
                     break;
                  case offerId:
                     curEntry.offerId = Long.parseLong(value);
                     break;
                  case offer:
                     // In search mode the log below prints the unchanged offer field, not the
                     // value just parsed.
                     if (this.fromSearch)
                        curEntry.value = Integer.parseInt(value);
                     else
                        curEntry.offer = Integer.parseInt(value);
                     Logging.Write(TAG, "offer is " + curEntry.offer);
                     break;
                  case offerById:
                     curEntry.offerById = Integer.parseInt(value);
                     break;
                  case offerBy:
                     curEntry.offerBy = value;
                     break;
                  case offerDate:
                     curEntry.dateOfOffer = value;
                     break;
                  case offerDateChange:
                     curEntry.dateofOfferChange = value;
                     break;
                  case offerDateLong:
                     curEntry.dateOfOfferLong = value;
                     break;
                  case offerDateChangeLong:
                     curEntry.dateofOfferChangeLong = value;
                     break;
                  case offerStatus:
                     // An unknown status leaves offerStatus as it was and keeps the raw text in
                     // offerStatusString instead.
                     if (value.equalsIgnoreCase("expired"))
                        curEntry.offerStatus = Player.tra.timeout;
                     else if (value.equalsIgnoreCase("pending"))
                        curEntry.offerStatus = Player.tra.pending;
                     else if (value.equalsIgnoreCase("accepted"))
                        curEntry.offerStatus = Player.tra.accepted;
                     else if (value.equalsIgnoreCase("declined"))
                        curEntry.offerStatus = Player.tra.declined;
                     else if (value.equalsIgnoreCase("cancelled"))
                        curEntry.offerStatus = Player.tra.canceled;
                     else if (value.equalsIgnoreCase("processed"))
                        curEntry.offerStatus = Player.tra.processed;
                     else
                     {
                        curEntry.offerStatusString = value;
                        Logging.Write(TAG, value);
                     }
                     break;
                  case purchaseprice:
                     curEntry.purchaseprice = Integer.parseInt(value);
                     break;
                  case purchasedate:
                     curEntry.purchasedate = value;
                     break;
                  case purchasedays:
                     // The purchase date is derived as now plus purchasedays days; a negative
                     // count gives a past date.
                     curEntry.purchasedays = Integer.parseInt(value);
                     Calendar cal = Calendar.getInstance();
                     // The long cast comes before the multiplication. Thirty days is 30 ×
                     // 86,400,000 = 2,592,000,000 ms, which is more than the int maximum of
                     // 2,147,483,647 and would wrap in int arithmetic.
                     cal.setTimeInMillis(cal.getTimeInMillis() + (long) curEntry.purchasedays * 24 * 3600 * 1000);
                     curEntry.purchasedatefromdays = Player.dateFormat.format(cal.getTime());
                     break;
                  case inlineup:
                     // The two flags are always set as a pair. "substitute" gives a substitute not
                     // in the lineup, "true" gives a starter, and any other text clears both.
                     if (value.compareToIgnoreCase("substitute") == 0)
                     {
                        curEntry.inlineup = false;
                        curEntry.substitute = true;
                     }
                     else if (value.compareToIgnoreCase("true") == 0)
                     {
                        curEntry.substitute = false;
                        curEntry.inlineup = true;
                     }
                     else
                     {
                        curEntry.substitute = false;
                        curEntry.inlineup = false;
                     }
                     break;
                  case status_info:
                     curEntry.status_info = value;
                     break;
                  case nextseason:
                     // Only "true", ignoring case, counts; every other value sets false.
                     if (value.compareToIgnoreCase("true") == 0)
                        curEntry.nextseason = true;
                     else
                        curEntry.nextseason = false;
                     break;
                  case tactic:
                     // Stored on the parser, not on the player, and applied later by
                     // SetSystemIfValid.
                     tactic = Integer.parseInt(value);
                     break;
                  case error:
                     // Unlike a status of "error", an "error" key is only logged and leaves the
                     // error flag alone.
                     Logging.Write(TAG, "error: " + value);
                     break;
                  default:
                     break;
               }
            }
            // if the owner tag is missing overwrite from default
            if (curEntry.ownerId == -1)
               curEntry.ownerId = defaultOwner;
            // Records that end with id 0, whether from a missing id key or a literal "0", are
            // dropped without SetDaysLeft being called.
            if (curEntry.id != 0)
            {
               curEntry.SetDaysLeft();
               comPlayers.add(curEntry);
            }
         }
      }
      catch (Exception e)
      {
         // With errorFatal false the exception is swallowed: error stays false and the list holds
         // only the records parsed before the failure.
         if (errorFatal)
         {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logging.Write(TAG, errors.toString());
            error = true;
         }
      }
   }
}
