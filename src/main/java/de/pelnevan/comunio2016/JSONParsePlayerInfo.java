/*
 * Fills a Player from a JSON player-detail response. Named keys are routed through a static
 * key-to-enum map into player fields, links and quote history. Numeric keys carry per-gameday
 * objects, which are stored by gameday and added into the player's totals. The constructor must
 * run first, since it prepares the 45-slot gameday list and zeroed totals when the player has no
 * stats yet; parse or parseArray then builds the map and walks one object or an array of them, and
 * any exception they catch sets the error flag.
 */
package de.pelnevan.comunio2016;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsePlayerInfo
{
    private static final String TAG = "JSONParsePlayerInfo";
    /**
     * Static, so every instance shares one formatter and calendar, and getDate changes calendar on
     * each call. The Z pattern expects a numeric offset such as +0200.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    private static Calendar calendar = Calendar.getInstance();
    /**
     * Built once by SetMap; keys are matched case-sensitively.
     */
    private static HashMap<String, tagNames> tagMap = null;
    private Player player = null;
    /**
     * Set when the current object held at least one numeric gameday key; parseObject copies it
     * into player.hasStats at the end and then clears it.
     */
    private boolean hasGamedayStats = false;
    private boolean error=false;

    private enum tagNames
    {
        none, id, verein, name, vorname, comname, kickerid, comunioid, compos, sportalid, sportalpic, sportal, spox, hotnews, hotnewsdate, transfermarkt, weltfussball, comnameesc, kickerlink, comuniolink, imagelink, logolink, qdate, qvalue, avgGrade, avgPoints, status,status_info,last_points,error
    }

    /**
     * A player without stats gets a fresh list of 45 null slots, one per gameday 1 to 45 at index
     * gameday-1, and all totals reset to 0. This matches parseGameDay, which only fills the list
     * while hasStats is false. ClearLists runs in every case.
     */
    JSONParsePlayerInfo(Player p)
    {
        player = p;

        if (!player.hasStats)
        {
            player.gamedayinfo = new ArrayList<PlayerGameDayInfo>();
            for (int i = 0; i < 45; i++)
                player.gamedayinfo.add(null);

            player.sumGoals = 0;
            player.sumPenalties = 0;
            player.sumYellow = 0;
            player.sumYellowRed = 0;
            player.sumRed = 0;
            player.sumGames = 0;
        }

        player.ClearLists();
    }
    
    public boolean getError()
    {
    	return error;
    }

    /**
     * Several keys (id, verein, kickerid, compos and others) are mapped but have no case in
     * parseObject's switch, so they reach the default branch and are only logged. The JSON keys
     * "date" and "quote" map to qdate and qvalue.
     */
    private void SetMap()
    {
        if (tagMap == null)
        {
            tagMap = new HashMap<String, tagNames>();

            tagMap.put("id", tagNames.id);
            tagMap.put("verein", tagNames.verein);
            tagMap.put("name", tagNames.name);
            tagMap.put("vorname", tagNames.vorname);
            tagMap.put("comname", tagNames.comname);
            tagMap.put("kickerid", tagNames.kickerid);
            tagMap.put("comunioid", tagNames.comunioid);
            tagMap.put("compos", tagNames.compos);
            tagMap.put("sportalid", tagNames.sportalid);
            tagMap.put("sportal", tagNames.sportal);
            tagMap.put("spox", tagNames.spox);
            tagMap.put("sportalpic", tagNames.sportalpic);
            tagMap.put("hotnews", tagNames.hotnews);
            tagMap.put("hotnewsdate", tagNames.hotnewsdate);
            tagMap.put("transfermarkt", tagNames.transfermarkt);
            tagMap.put("weltfussball", tagNames.weltfussball);
            tagMap.put("comnameesc", tagNames.comnameesc);
            tagMap.put("kickerlink", tagNames.kickerlink);
            tagMap.put("comuniolink", tagNames.comuniolink);
            tagMap.put("imagelink", tagNames.imagelink);
            tagMap.put("logolink", tagNames.logolink);
            tagMap.put("date", tagNames.qdate);
            tagMap.put("quote", tagNames.qvalue);

            tagMap.put("avgGrade", tagNames.avgGrade);
            tagMap.put("avgPoints", tagNames.avgPoints);

            tagMap.put("status", tagNames.status);
            tagMap.put("status_info", tagNames.status_info);

            tagMap.put("last_points", tagNames.last_points);
            
        }
    }

    private void parseObject(JSONObject jsonObject) throws JSONException
    {
        @SuppressWarnings("unchecked")
        Iterator<String> nameItr = jsonObject.keys();

        while (nameItr.hasNext())
        {
            String key = nameItr.next();
            tagNames tag = tagMap.get(key);

            if (tag == null)
            {
                // numeric keys hold per-gameday statistics
                try
                {
                    // The parse result is used only as a test: "17" passes on to parseGameDay,
                    // while "foo" throws NumberFormatException and is logged. A numeric key whose
                    // value is not an object is logged as not json. hasGamedayStats is set even
                    // when parseGameDay then skips or rejects the object.
                    Integer.parseInt(key);
                    parseGameDay(jsonObject.getJSONObject(key));
                    hasGamedayStats = true;
                } catch (NumberFormatException nf)
                {
                    Logging.Write(TAG, "tag not known! " + key);
                } catch (JSONException je)
                {
                    Logging.Write(TAG, "not json " + key);
                }

                continue;
            }

            // Runs only for mapped keys; a getString failure here is not caught and ends the whole
            // parse with the error flag set.
            String value = jsonObject.getString(key);

            switch (tag)
            {
                case name:
                    player.sname = value;
                    break;
                case vorname:
                    Logging.Write(TAG, "vorname: " + value);

                    player.vorname = value;
                    break;
                case sportal:
                {
                    player.AddLink("sportal.de", value);
                }
                break;
                case spox:
                {
                    player.AddLink("spox.com", value);
                }
                break;
                case hotnews:
                    player.hotnews = value;
                    break;
                case hotnewsdate:
                    player.hotnewsdate = value;
                    break;
                case transfermarkt:
                    player.AddLink("transfermarkt.de", value);
                    break;
                case weltfussball:
                    player.AddLink("weltfussball.de", value);
                    break;
                case qdate: // date:
                    player.AddQuoteDate(getDate(value));
                    break;
                case kickerlink:
                    player.AddLink("kicker.de", value);
                    break;
                case avgGrade:
                    player.avgGrade = value;
                    break;
                case avgPoints:
                    player.avgPoints = value;
                    break;
                case qvalue: // quote:
                    player.AddQuoteValue(value);
                    break;
                case status:
                    // An "error" status raises the error flag and leaves player.status unchanged.
                    // ACTIVE and OK both map to ok, and any other text becomes unknown and is
                    // logged.
                    if(value.equalsIgnoreCase("error"))
                    {
                    	error=true;
                    }
                    else if (value.equalsIgnoreCase("ACTIVE"))
                        player.status = Player.sta.ok;
                    else if (value.equalsIgnoreCase("OK"))
                        player.status = Player.sta.ok;
                    else if (value.equalsIgnoreCase("INJURED"))
                        player.status = Player.sta.injured;
                    else if (value.equalsIgnoreCase("REHABILITATION"))
                        player.status = Player.sta.rehabilitation;
                    else if (value.equalsIgnoreCase("WEAKENED"))
                        player.status = Player.sta.weakened;
                    else if (value.equalsIgnoreCase("YELLOW_BANNED"))
                        player.status = Player.sta.yellow_banned;
                    else if (value.equalsIgnoreCase("RED_BANNED"))
                        player.status = Player.sta.red_banned;
                    else if (value.equalsIgnoreCase("YELLOW_RED_BANNED"))
                        player.status = Player.sta.yellow_red_banned;
                    else if (value.equalsIgnoreCase("SUSPENDED"))
                        player.status = Player.sta.suspended;
                    else if (value.equalsIgnoreCase("RETIRED"))
                        player.status = Player.sta.retired;
                    else if (value.equalsIgnoreCase("AWAY"))
                        player.status = Player.sta.away;
                    else
                    {
                        player.status = Player.sta.unknown;
                        Logging.Write(TAG, player.name + " : " + value);
                    }
                    break;
                case status_info:
                    player.status_info = value;
                    break;
                case last_points:
                {
                    // The marker gives the score type and is stripped before parsing: "12*" is a
                    // substitute with 12, "(5)" scored but not in the line-up with 5, "-" no score
                    // with 0, and "7" scored with 7. A negative such as "-3" does not equal "-",
                    // so it counts as scored with -3.
                    if (value.contains("*"))
                    {
                        player.scoreType = Player.scoretype.substitute;
                        value = value.replace("*", "");
                    }
                    else if (value.contains("("))
                    {
                        player.scoreType = Player.scoretype.scoredbutnotinlineup;
                        value = value.replace("(", "").replace(")", "");
                    }
                    else if (value.compareTo("-") == 0)
                    {
                        player.scoreType = Player.scoretype.didnotscore;
                        value = "0";
                    }
                    else
                    {
                        player.scoreType = Player.scoretype.scored;
                    }
                    
                    try
                    {
                        player.last_points = Integer.parseInt(value);
                    }
                    catch(NumberFormatException nf)
                    {
                        // On bad text scoreType is already set, but last_points keeps its earlier
                        // value.
                        Logging.Write(TAG, "lastpoints: " + value); 
                    }
                    Logging.Write(TAG, "lastpoints: " + value);
                    
                }
                break;
                default:
                    Logging.Write(TAG, "ignore: " + key + " " + value);
            }
        }

        // Applied after the whole object, so every gameday in it is parsed. A later object in
        // parseArray then finds hasStats true, and parseGameDay skips its gameday keys.
        if (hasGamedayStats)
            player.hasStats = true;

        hasGamedayStats = false;
    }

    /**
     * Returns 0 for a missing key or a value getInt cannot convert, so absent counters add nothing
     * to the totals.
     */
    int GetIntSave(JSONObject object, String key)
    {
        int ret = 0;

        try
        {
            ret = object.getInt(key);
        } catch (JSONException je)
        {
            // ignore invalid data
        }

        return ret;
    }

    private void parseGameDay(JSONObject jsonObject)
    {
        // Matches the constructor's guard: the 45-slot list exists only when hasStats was false.
        if (!player.hasStats)
        {
            try
            {
                PlayerGameDayInfo pgd = new PlayerGameDayInfo();

                pgd.gameday = GetIntSave(jsonObject, "gameday");
                pgd.fieldgoals = GetIntSave(jsonObject, "fieldgoals");
                pgd.penalties = GetIntSave(jsonObject, "penalties");
                pgd.points = GetIntSave(jsonObject, "points");

                pgd.yellow = GetIntSave(jsonObject, "yellow");
                pgd.owngoals = GetIntSave(jsonObject, "owngoals");
                // grade is read with getString, so a missing grade throws before the list and
                // totals are touched, dropping the whole gameday with no partial update.
                pgd.grade = jsonObject.getString("grade");
                pgd.sub_in = GetIntSave(jsonObject, "sub_in");
                pgd.sub_out = GetIntSave(jsonObject, "sub_out");
                pgd.yellowred = GetIntSave(jsonObject, "yellowred");
                pgd.red = GetIntSave(jsonObject, "red");

                // Gameday n goes to index n-1, so gamedays 1 to 45 fit. A missing gameday yields 0
                // and index -1; any index outside 0 to 44 throws IndexOutOfBoundsException, which
                // is not caught here and reaches the catch in parse or parseArray.
                player.gamedayinfo.set(pgd.gameday - 1, pgd);

                player.sumGoals += pgd.fieldgoals;
                player.sumPenalties += pgd.penalties;
                player.sumYellow += pgd.yellow;
                player.sumYellowRed += pgd.yellowred;
                player.sumRed += pgd.red;

                // The same gameday seen twice replaces its slot but is added to the totals and
                // counted again.
                player.sumGames++;
            } catch (JSONException je)
            {
                Logging.Write(TAG, "exception parsing gameday");
            }
        }
    }

    /**
     * Call after the constructor; the map is built before parsing. Any exception is logged with
     * its stack trace and sets error, leaving whatever was already written to the player.
     */
    public void parse(String s)
    {
        SetMap();

        try
        {
            JSONObject jsonObject = new JSONObject(s);
            parseObject(jsonObject);
        } catch (Exception e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logging.Write(TAG, errors.toString());
            error=true;
        }
    }

    /**
     * Like parse, but for an array whose objects go through parseObject in order; a failure stops
     * at that element, and earlier ones stay applied.
     */
    public void parseArray(String s)
    {
        SetMap();
        try
        {
            Logging.Write("response " + s);
            JSONArray jsonArray = new JSONArray(s);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                parseObject(jsonObject);
            }
        } catch (Exception e)
        {
            System.out.println(s);
            e.printStackTrace();
            error=true;
        }
    }

    /**
     * Returns day and month as two-digit "DD.MM. " with a trailing space, the month being
     * Calendar's zero-based value plus one. On a ParseException it logs and returns an empty
     * string, which AddQuoteDate then receives.
     */
    public String getDate(String date)
    {
        String ret = "";

        try
        {
            calendar.setTime(formatter.parse(date));
            calendar.get(Calendar.DAY_OF_MONTH);
            ret = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH))
                    + "."
                    + String.format("%02d", calendar.get(Calendar.MONTH) + 1)
                    + ". ";
        } catch (ParseException e)
        {
            Logging.Write(TAG, "date can not be set from string: " + date);
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Logging.Write(TAG, errors.toString());
        }
        return ret;
    }
}
