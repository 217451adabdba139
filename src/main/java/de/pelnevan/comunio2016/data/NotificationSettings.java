/*
 * Holds the user's ten notification switches and maps them to 0-based indices 0 to 9, in the same
 * order as the four parallel static arrays. GetNotificationSetting and SetNotificationSetting
 * translate an index to its field, and EnableAll and StringActive loop over all indices through
 * them. parseFromXML builds a settings object from a server response that lists enabled
 * notifications by 1-based id. StringActive produces the same 1-based numbering, so both sides
 * agree on which id means which switch.
 */
package de.pelnevan.comunio2016.data;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NotificationSettings {
	public static final String TAG = "comNotificationSettings";

	public boolean pmessage = false;
	public boolean playernews = false;
	public boolean watchlist = false;
	public boolean watchlist_player = false;
	public boolean negativebalancewarning = false;
	public boolean negativebalanceforecast = false;
	public boolean newoffer = false;
	public boolean matchdaylineup = false;
	public boolean activityreminder = false;
	public boolean exchangemarket = false;
	/**
	 * Must match the number of fields, switch cases and array entries, since EnableAll and
	 * StringActive loop up to it.
	 */
	public static final int numSettings=10;

	
	/**
	 * Indexed by setting number 0 to 9 in field order; NotificationHeaders holds the same resource
	 * ids in the same order.
	 */
	public static final int[] NotificationStrings = {
		R.string.setting_notifications_pmessage,
		R.string.setting_notifications_playernews,
		R.string.setting_notifications_watchlist,
		R.string.setting_notifications_watchlist_player,
		R.string.setting_notifications_negativebalancewarning,			
		R.string.setting_notifications_negativebalanceforecasted,			
		R.string.setting_notifications_newoffer,			
		R.string.setting_notifications_matchdaylineup,			
		R.string.setting_notifications_activityreminder,			
		R.string.setting_notifications_exchangemarket,			
	};
	public static final int[] NotificationHeaders = {
		R.string.setting_notifications_pmessage,
		R.string.setting_notifications_playernews,
		R.string.setting_notifications_watchlist,
		R.string.setting_notifications_watchlist_player,
		R.string.setting_notifications_negativebalancewarning,			
		R.string.setting_notifications_negativebalanceforecasted,			
		R.string.setting_notifications_newoffer,			
		R.string.setting_notifications_matchdaylineup,			
		R.string.setting_notifications_activityreminder,			
		R.string.setting_notifications_exchangemarket,			
	};
	public static final int[] NotificationTexts = {
		R.string.nm_pmessage,
		R.string.nm_playernews,
		R.string.nm_watchlist,
		R.string.nm_watchlist_player,
		R.string.nm_negativebalancewarning,			
		R.string.nm_negativebalanceforecasted,			
		R.string.nm_newoffer,			
		R.string.nm_matchdaylineup,			
		R.string.nm_activityreminder,			
		R.string.nm_exchangemarket,			
	};
	/**
	 * One entry per setting in the same order, with values 0, 1 or 2.
	 */
	public static final int[] NotificationAvail = {
		2,
		1,
		1,
		1,
		1,
		2,
		1,
		1,
		0,
		1,
	};

	public NotificationSettings() {

	}
	
	/**
	 * An index outside 0 to 9 matches no case and returns false.
	 */
	public boolean GetNotificationSetting(int num) {
		boolean ret = false;
		switch (num) {
		case 0:
			ret = pmessage;
			break;
		case 1:
			ret = playernews;
			break;
		case 2:
			ret = watchlist;
			break;
		case 3:
			ret = watchlist_player;
			break;
		case 4:
			ret = negativebalancewarning;
			break;
		case 5:
			ret = negativebalanceforecast;
			break;
		case 6:
			ret = newoffer;
			break;
		case 7:
			ret = matchdaylineup;
			break;
		case 8:
			ret = activityreminder;
			break;
			
		case 9:
			ret = exchangemarket;
			break;
		}
		return ret;
	}
	
	/**
	 * Returns true only when the flag actually flipped, so setting a flag to its current value, or
	 * using an index outside 0 to 9, reports no change.
	 */
	public boolean SetNotificationSetting(int num,boolean val) {
		boolean changed = false;
		switch (num) {
		case 0:
			if (val != pmessage) {
				pmessage = val;
				changed=true;
			}
			break;
		case 1:
			if (val != playernews) {
				playernews = val;
				changed=true;
			}
			break;
		case 2:
			if (val != watchlist) {
				watchlist = val;
				changed=true;
			}
			break;
		case 3:
			if (val != watchlist_player) {
				watchlist_player = val;
				changed=true;
			}
			break;
		case 4:
			if (val != negativebalancewarning) {
				negativebalancewarning = val;
				changed=true;
			}
			break;
		case 5:
			if (val != negativebalanceforecast) {
				negativebalanceforecast = val;
				changed=true;
			}
			break;
		case 6:
			if (val != newoffer) {
				newoffer = val;
				changed=true;
			}
			break;
		case 7:
			if (val != matchdaylineup) {
				matchdaylineup = val;
				changed=true;
			}
			break;
		case 8:
			if (val != activityreminder) {
				activityreminder = val;
				changed=true;
			}
			break;
		case 9:
			if (val != exchangemarket) {
				exchangemarket = val;
				changed=true;
			}
			break;
		}
		return changed;
	}

	/**
	 * readLine strips line terminators, so the lines are joined without breaks; the reader passed
	 * in is closed before returning.
	 */
	public static String convertStreamToString(InputStreamReader xml)
			throws Exception {
		String line;
		BufferedReader reader = new BufferedReader(xml);
		StringBuilder sb = new StringBuilder();
		while ((line = reader.readLine()) != null)
			sb.append(line);

		xml.close();
		return sb.toString();
	}

	public static NotificationSettings parseFromXML(InputStreamReader xml) {

		NotificationSettings ret=new NotificationSettings();
		// parse xml here
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// refuse document type declarations to block external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db;
		InputSource inputSource;
		try {
			db = factory.newDocumentBuilder();
			inputSource = new InputSource(xml);
			Document doc = db.parse(inputSource);

			NodeList nodeMembers = doc.getElementsByTagName("member");
			// Only the second member element is read, so a response with fewer than two leaves
			// every switch off and still returns a non-null object.
			if (nodeMembers.getLength() > 1) {
				// get children of this
				Node activated = nodeMembers.item(1);
				if (activated.getNodeType() == Node.ELEMENT_NODE) {
					Element elementMember = (Element) activated;
					// getElementsByTagName searches all descendants, so every int element anywhere
					// below that member counts as an enabled id.
					NodeList ids = elementMember.getElementsByTagName("int");
					for (int i = 0; i < ids.getLength(); i++) {
						Node id = ids.item(i);
						if (id.getNodeType() == Node.ELEMENT_NODE) {
							// Server ids start at 1, so id 3 becomes index 2 and turns on
							// watchlist; ids outside 1 to 10 fall through the switch and are
							// ignored.
							int idx = Integer.parseInt(id.getTextContent());
							Logging.Write(TAG,"ID: "+idx);
							//enable the corresponding notification
							ret.SetNotificationSetting(idx-1, true);
						}
					}
				}
			}
			
		} catch (ParserConfigurationException e) {
			Logging.Write(TAG,"Error: "+e.getMessage());
			// On a parse or configuration error the caller gets null instead of an all-off object.
			ret=null;
		} catch (SAXException e) {
			Logging.Write(TAG,"Error: "+e.getMessage());
			ret=null;
		} catch (IOException e) {
			Logging.Write(TAG,"Error: "+e.getMessage());
			ret=null;
		}

		return ret;
	}

	/**
	 * Sets every switch to b through SetNotificationSetting and discards the change results.
	 */
	public void EnableAll(boolean b) {
		for(int i=0;i<numSettings;i++) {
			SetNotificationSetting(i,b);
		}
	}
	
	public String StringActive() {
		String ret = "";
		for(int i=0;i<numSettings;i++) {
			// Builds a comma-separated list of 1-based ids. Example: with switches 0 and 2 on, the
			// loop yields "1,3,", which the next step trims to "1,3"; with none on, the result has
			// length zero and is left untouched.
			if (GetNotificationSetting(i)) ret=ret+(i+1)+",";
		}
		if (ret.length()>0) ret = ret.substring(0,ret.length()-1);
		return ret;
	}
}
