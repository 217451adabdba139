/*
 * Copies fields of a login or account JSON response into a caller-supplied AccountInfo. parse
 * handles one object and parseArray handles an array of them. Both first store the target in ai,
 * then route each object through parseObject. parseObject matches keys case-insensitively and
 * passes a nested "community" object on to parseCommunityInfo. A failure anywhere stops the walk,
 * leaves fields already copied in place and sets errorString to "error"; a server-sent "error" key
 * sets it to the server's text instead.
 */
package de.pelnevan.comunio2016;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseLogin
{
	private static final String TAG = "JSONParseLogin";

	public String getErrorString()
	{
		return errorString;
	}

	/**
	 * Starts empty and is only ever overwritten, either by a server "error" value or by "error" on
	 * an exception. Nothing here clears it, so an instance reused across calls keeps an earlier
	 * error.
	 */
	private String errorString = "";
	/**
	 * Target of every write in parseObject and parseCommunityInfo, which rely on parse or
	 * parseArray having set it first; left null, the first matched key would throw a
	 * NullPointerException.
	 */
	private AccountInfo ai = null;

	private void parseObject(JSONObject jsonObject) throws JSONException
	{
		@SuppressWarnings("unchecked")
		Iterator<String> nameItr = jsonObject.keys();

		while (nameItr.hasNext())
		{
			String key = nameItr.next();

			// The community value must be a JSON object; otherwise getJSONObject throws and the
			// whole parse ends with errorString set to "error".
			if (key.equalsIgnoreCase("community"))
			{
				JSONObject sub = jsonObject.getJSONObject(key);
				parseCommunityInfo(sub);
				continue;
			}

			String value = jsonObject.getString(key);

			Logging.Write("JSONAdditional", key + " - " + value);

			// Both comid and userid land in the same field, so whichever the key iterator yields
			// last wins. Integer.parseInt here and in the branches below is not guarded: a value
			// such as "12a" throws and abandons the remaining keys, unlike safeInt.
			if (key.equalsIgnoreCase("comid") || key.equalsIgnoreCase("userid"))
				ai.comid = Integer.parseInt(value);
			else if (key.equalsIgnoreCase("error"))
				errorString = value;
			else if (key.equalsIgnoreCase("playertype"))
			{
				// Reset first so an unknown tier gives 0; PLUS gives 1, PRO gives 2, and proPlayer
				// is true only for PRO.
				ai.playerType = 0;
				if (value.equalsIgnoreCase("PLUS"))
					ai.playerType = 1;
				else if (value.equalsIgnoreCase("PRO"))
					ai.playerType = 2;

				if (ai.playerType == 2)
					ai.proPlayer = true;
				else
					ai.proPlayer = false;
			} else if (key.equalsIgnoreCase("teamid"))
				ai.communityid = Integer.parseInt(value);
			else if (key.equalsIgnoreCase("teamname"))
				ai.communityname = value;
			else if (key.equalsIgnoreCase("leader"))
				ai.isAdmin = Integer.parseInt(value) == 1;
			else if (key.equalsIgnoreCase("budget"))
				ai.balance = Integer.parseInt(value);
			else if (key.equalsIgnoreCase("fullname"))
				ai.fullname = value;
			else if (key.equalsIgnoreCase("public_transaction_values"))
				ai.public_transaction_values = value.equalsIgnoreCase("true");
			else if (key.equalsIgnoreCase("max_days_offers_are_pending"))
				ai.max_days_offers_are_pending = safeInt(value);
			else if (key.equalsIgnoreCase("max_days_offers_are_pending_users"))
				ai.max_days_offers_are_pending_users = safeInt(value);
			else if (key.equalsIgnoreCase("adservice"))
				ai.adservice = Integer.parseInt(value);
			else if (key.equalsIgnoreCase("adservice_de"))
				ai.adservice_de = Integer.parseInt(value);
			else if (key.equalsIgnoreCase("adservice_es"))
				ai.adservice_es = Integer.parseInt(value);
		}
	}

	public void parse(AccountInfo ai, String s)
	{
		this.ai = ai;

		try
		{
			JSONObject jsonObject = new JSONObject(s);

			parseObject(jsonObject);
		} catch (Exception e)
		{
			e.printStackTrace();
			errorString = "error";
		}
	}

	public void parseArray(AccountInfo ai, String s)
	{
		this.ai = ai;

		try
		{
			JSONArray jsonArray = new JSONArray(s);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				parseObject(jsonObject);
			}
		} catch (Exception e)
		{
			// Unlike parse, no stack trace is printed; objects before the failing one have already
			// been applied to ai.
			errorString = "error";
		}
	}

	private void parseCommunityInfo(JSONObject json)
	{
		@SuppressWarnings("unchecked")
		Iterator<String> nameItr = json.keys();

		while (nameItr.hasNext())
		{
			String key = nameItr.next();
			String value = "";

			try
			{
				// A key whose value getString rejects is skipped on its own, and the loop carries
				// on with the next key.
				value = json.getString(key);
			} catch (JSONException je)
			{
				// ignoring field
				continue;
			}

			// Community keys overlap with top-level ones (id with teamid, name with teamname, and
			// the offer-pending limits), so whichever is read last overwrites the other. Numbers
			// go through safeInt here, so bad input becomes 0 instead of aborting.
			if (key.equalsIgnoreCase("id"))
				ai.communityid = safeInt(value);
			else if (key.equalsIgnoreCase("name"))
				ai.communityname = value;
			else if (key.equalsIgnoreCase("password"))
				ai.communitypass = value;
			else if (key.equalsIgnoreCase("language"))
				ai.language = value;
			else if (key.equalsIgnoreCase("description"))
				ai.description = value;
			else if (key.equalsIgnoreCase("salaries"))
				ai.salaries = value.equalsIgnoreCase("true");
			else if (key.equalsIgnoreCase("public_transaction_values"))
				ai.public_transaction_values = value.equalsIgnoreCase("true");
			else if (key.equalsIgnoreCase("locked"))
				ai.locked = value.equalsIgnoreCase("true");
			else if (key.equalsIgnoreCase("max_days_offers_are_pending"))
				ai.max_days_offers_are_pending = safeInt(value);
			else if (key.equalsIgnoreCase("max_days_offers_are_pending_users"))
				ai.max_days_offers_are_pending_users = safeInt(value);
			else if (key.equalsIgnoreCase("tradables_on_exchangemarket"))
				ai.tradables_on_exchangemarket = safeInt(value);
			else if (key.equalsIgnoreCase("max_tradables_per_user"))
				ai.max_tradables_per_user = safeInt(value);
			else if (key.equalsIgnoreCase("injured_tradable_offer_factor"))
				ai.injured_tradable_offer_factor = safeInt(value);
			else if (key.equalsIgnoreCase("sales_ban"))
				ai.sales_ban = safeInt(value);
			else if (key.equalsIgnoreCase("second_highest_offers"))
				ai.second_highest_offers = value.equalsIgnoreCase("true");
			else if (key.equalsIgnoreCase("players_member_per_club"))
				ai.players_member_per_club = safeInt(value);
			else if (key.equalsIgnoreCase("tradablechange"))
				ai.tradablechange = value.equalsIgnoreCase("true");
			else if (key.equalsIgnoreCase("creditfactor"))
			{
				// Only the two named values are mapped; any other text leaves creditfactor as it
				// was. new_members and nextseason below follow the same rule, and nextseason
				// recognises just one value.
				if (value.equalsIgnoreCase("CREDIT_FACTOR_DYNAMIC"))
					ai.creditfactor = AccountInfo.CREDIT_FACTOR_DYNAMIC;
				else if (value.equalsIgnoreCase("CREDIT_FACTOR_STATIC"))
					ai.creditfactor = AccountInfo.CREDIT_FACTOR_STATIC;
			} else if (key.equalsIgnoreCase("new_members"))
			{
				if (value.equalsIgnoreCase("NEW_MEMBERS_NO_TRADABLES"))
					ai.new_members = AccountInfo.NEW_MEMBERS_NO_TRADABLES;
				else if (value.equalsIgnoreCase("NEW_MEMBERS_40_MILLION"))
					ai.new_members = AccountInfo.NEW_MEMBERS_40_MILLION;
			} else if (key.equalsIgnoreCase("nextseason"))
			{
				if (value.equalsIgnoreCase("NEXT_SEASON_ANEW_COMPENSATION"))
					ai.nextseason = AccountInfo.NEXT_SEASON_ANEW_COMPENSATION;
			}
		}
	}

	/**
	 * Returns the parsed int, or 0 after logging when the text is not a valid int, for example
	 * "abc" or "3000000000", which overflows.
	 */
	private int safeInt(String value)
	{
		int ret = 0;

		try
		{
			ret = Integer.parseInt(value);
		} catch (Exception e)
		{
			Logging.Write(TAG, "value invalid");
		}

		return ret;
	}
}
