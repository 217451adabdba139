/*
 * Acts as the app's static gateway to the game service: it logs in, builds request bodies, posts
 * them over HTTP and passes the replies to JSON and SAX parsers, which store results in State.
 * Login picks one of two server roots, posts a JSON login and, on success, fills methodRequest and
 * xmlUserId. Most later calls copy methodRequest and fill in its METHOD and PARAMETERS parts.
 * Several read methods cache their result in a State field and skip the request while that field
 * is non-null, and write methods null those fields so the next read fetches again. Login has to
 * run before the other calls, and an I/O failure in PostRequest clears isLoggedIn, so callers have
 * to log in again after it.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Xml;
import android.widget.TextView;

import de.pelnevan.comunio2016.data.NotificationSettings;
import de.pelnevan.comunio2016.data.PlayingSchedule;
import de.pelnevan.comunio2016.predictiongame.JSONParsePredictionGame;
import de.pelnevan.comunio2016.predictiongame.JSONParsePredictionStandings;
import de.pelnevan.comunio2016.predictiongame.Matchday;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ComunioParser {

	/**
	 * Tag passed to Logging.Write for the messages this class writes.
	 */
	private final static String TAG = "comparser";

	public static final String aboutservice = "http://service.example/xabout.php";
	public static final String droidgetlicense =  "http://service.example/xlicense.php";
	public static final String droidgetseason = "http://service.example/xseason.php";

	
	/**
	 * The two server roots that SelectRandomServer and SelectNextServer switch between; the chosen
	 * one is copied into droidrootservice.
	 */
	private static final String droidrootserviceA = "http://service.example/";
	private static final String droidrootserviceB = "http://service.example/";

	/**
	 * Image base URLs paired with servers A and B; switching servers copies the matching one into
	 * droidgetplayerimage.
	 */
	public static final String droidgetplayerimageA = "http://images.example/img";
	public static final String droidgetplayerimageB = "http://images.example/img";

	
	/**
	 * Endpoint file names that PostRequest appends to the current server root; every endpoint
	 * except endpoint_all may also get a domain prefix there.
	 */
	private static final String endpoint_login = "alogin3.php";
	private static final String endpoint_all = "xB.php";
	private static final String endpoint_getPlayerList = "xplayerlist.php";
	private static final String endpoint_getLineup = "xlineup2.php";
	private static final String endpoint_getLineupNew = "alineup2.php";
	private static final String endpoint_getMarket = "amarket.php";
	private static final String endpoint_getSubstitutes = "xsubstitute.php";
	private static final String endpoint_getPlayerInfo = "xinfo.php";
	private static final String endpoint_getTransferHistory = "xtransferhistory.php";
	private static final String endpoint_getPlayerQuotes = "xquotes.php";
	private static final String endpoint_getPredictionGame = "xpredictiongame.php";
	private static final String endpoint_getNews = "xnews.php";
	
	/**
	 * Current server root and image base. They start with the same values as the constants and are
	 * overwritten on each server switch, so every request after a Login goes to the server that
	 * Login chose.
	 */
	private static String droidrootservice    = "http://service.example/";
	public static String droidgetplayerimage = "http://images.example/img";
	/**
	 * Allows one automatic retry of a failed login on the other server. Login clears it on the
	 * first failure, and ResetServerInfo sets it again.
	 */
	private static boolean retryWithOtherServer = true;

	/**
	 * Index of the chosen server: -1 before the first Login, then 0 for A or 1 for B.
	 */
	private static int currentServer = -1;


	/**
	 * Returns to the start-up state, so the next Login picks a random server again and may retry
	 * once.
	 */
	public static void ResetServerInfo() {
		currentServer = -1;
		retryWithOtherServer = true;
	}
	
	/**
	 * Template for requests sent before a user id exists (registration, community search and
	 * creation). The prefix carries uid, user name and domain separated by ',,' with a fixed 0
	 * where the method template has COMID; METHOD and PARAMETERS are filled per call.
	 */
	private static final String loginRequestTemplate =
			"UID,,USERNAME,,DOMAIN;;"
		  + "0;;<?xml version=\"1.0\"?><methodCall><methodName>comunio.METHOD</methodName>"
		  + "<params><param><value><struct>"
		  + "PARAMETERS</struct></value></param></params></methodCall>";

	/**
	 * Copied into methodRequest at login, where UID and COMID are filled. Each call then swaps
	 * METHOD for the method name and PARAMETERS for a run of xmlParam members; with comid 42, the
	 * body starts with the uid, then ';;42;;', then an XML-RPC methodCall whose name ends in the
	 * requested method.
	 */
	private static final String methodRequestTemplate =
			"UID;;"
		  + "COMID;;<?xml version=\"1.0\"?><methodCall><methodName>comunio.METHOD</methodName>"
		  + "<params><param><value><struct>"
		  + "PARAMETERS</struct></value></param></params></methodCall>";

	
	// the following request strings are filled in depending on the specific
	// request.
	// for a simple xml based request of a specific service methodRequest will do.
	// this string will be modified to implement the specific service call
	private static String loginRequest;
	/**
	 * Stays null until Login or RegisterNewUser succeeds. GetNotificationSettings checks it
	 * directly, while most other callers rely on isLoggedIn instead.
	 */
	private static String methodRequest = null;

	// xmlUserId is the xml parameter for user id as required by many requests.
	// it will incorporated into a bigger parameters string if required.
	// so, if after successfull login you just add a service and parameter on
	// methodRequest, a simple request is already finished.
	private static String xmlUserId = "";

	// for certain requests, we need to identify ourselves. UID and COMID are
	// both sent as user-ids. UID is a device identifier stored in the
	// account database. COMID is the id on the comunio server.
	//
	// after successful login, the method request template will be modified
	// by replacing the UID and COMID service parameters with their values.
	//
	private static String uid = null;

	// the current app version, obtained from the package manager
	private static String version = "unknown";
	
	/**
	 * Set by a successful login or registration. Cleared by Logout, by PostRequest on I/O failure,
	 * by exceptions in most request methods and by parser errors in several read methods; most
	 * methods return early while it is false.
	 */
	public static boolean isLoggedIn = false;
	/**
	 * Result of the last SimpleMethodRequest. The write methods return it after their call, so a
	 * method that sends nothing returns whatever the previous call left here.
	 */
	public static boolean simpleMethodOk = true;
	/**
	 * Set by PostRequest when an IOException occurs and reset at the start of each login; Login
	 * checks it to stop without retrying.
	 */
	public static boolean httpTimedOut = false;
	
	public static boolean refresh = false;
	/**
	 * Created once by Start and kept for the life of the process.
	 */
	public static DomainInfo domainInfo = null;
	/**
	 * Last error text for the UI. Start and Login clear it; a failed login fills it with the
	 * parser's message, and some write methods fill it with the raw service reply.
	 */
	public static String errorString = "";
	
	
	// insert a parameter into a xml request
	private static String xmlParam(String type, String name, String value)
	{
		// Builds one XML-RPC struct member with the value escaped, e.g.
		// xmlParam("int","userid","42") gives
		// <member><name>userid</name><value><int>42</int></value></member>. The value must not be
		// null, because xmlEntities calls replaceAll on it.
		return "<member><name>" + name + "</name><value><" + type + ">" + xmlEntities(value) + "</" + type + "></value></member>";
	}

	/**
	 * Turns escaped markup from the service into a styled Spanned for a TextView and returns null
	 * for null input. URLImageParser is the image getter that Html.fromHtml asks for each <img>
	 * tag.
	 */
	public static Spanned htmlEntities(final Context ctx, final TextView view, String s) {
		
		Spanned sp = null;
		if (s != null) {

			// The specific escaped tags and quote markers are replaced before the generic &lt; and
			// &gt; pass, because that pass would otherwise turn them into plain '<' and '>' text
			// that no longer matches these patterns.
			String t = s.replaceAll("&lt;b&gt;", "<b>"); 
			t = t.replaceAll("&lt;/b&gt;", "</b>");
			t = t.replaceAll("&lt;br /&gt;", "<br />");
			t = t.replaceAll("&quot;", "\"");       
			t = t.replaceAll("&nbsp;", "");    
			t = t.replaceAll("&lt;! BBCode Quote Start &gt;", "<i>");
			t = t.replaceAll("&lt;! BBCode Quote End &gt;", "</i><br />");
			t = t.replaceAll("&lt;", "<");
			t = t.replaceAll("&gt;", ">");
			// Html.fromHtml collapses raw newlines, so line breaks are turned into <br /> tags to
			// survive rendering.
			t = t.replaceAll("\n", "<br />");   
			// &amp; is decoded last so that a double-escaped '&amp;lt;' ends as the text '&lt;',
			// which fromHtml displays as '<' instead of reading it as a tag.
			t = t.replaceAll("&amp;", "&");  
			t = t.replaceAll("<p>", "");  
			t = t.replaceAll("</p>", "");  
			
			URLImageParser p = new URLImageParser(view, ctx);
		    
		    sp = Html.fromHtml(t,p,null);
		}
		return sp;
	}
	
	/**
	 * Runs the same replacement steps as htmlEntities but returns the markup string instead of
	 * rendering it; null input gives null.
	 */
	public static String htmlEntitiesRaw(String s) {
		
		if (s == null)
			return null;

		String t = s.replaceAll("&lt;b&gt;", "<b>"); 
		t = t.replaceAll("&lt;/b&gt;", "</b>");
		t = t.replaceAll("&lt;br /&gt;", "<br />");
		t = t.replaceAll("&quot;", "\"");       
		t = t.replaceAll("&nbsp;", "");    
		t = t.replaceAll("&lt;! BBCode Quote Start &gt;", "<i>");
		t = t.replaceAll("&lt;! BBCode Quote End &gt;", "</i><br />");
		t = t.replaceAll("&lt;", "<");
		t = t.replaceAll("&gt;", ">");
		t = t.replaceAll("\n", "<br />");   
		t = t.replaceAll("&amp;", "&");  
		t = t.replaceAll("<p>", "");  
		t = t.replaceAll("</p>", "");  
		return t;
	}
	
	
	
	
	public static String xmlEntities(String s) {
		// '&' is escaped first; escaping it later would turn the '&' of the entities inserted by
		// the following steps into '&amp;' again.
		return s.replaceAll("&", "&amp;")
		           .replaceAll("'", "&apos;")
		           .replaceAll("\"", "&quot;")
		           .replaceAll("<", "&lt;")
		           .replaceAll(">", "&gt;")
		           .replaceAll("\ufffd", "&#196;")
		           .replaceAll("\ufffd", "&#214;")
		           .replaceAll("\ufffd", "&#220;")
		           .replaceAll("\ufffd", "&#228")
		           .replaceAll("\ufffd", "&#246;")
		           .replaceAll("\ufffd", "&#252;")
		           .replaceAll("\ufffd", "&#223;");
	}

	
	
	// re-encode the string via its UTF-8 bytes using the platform charset.
	// xml queries converted to utf8 are decoded correctly by the 
	// android xml parsers.
	public static String toUtf8(String s)
	{
		// If the UTF-8 charset were unavailable, the string is returned unchanged.
		try {
			s = new String(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// nothing to do here, skip conversion
		}
		return s;
	}
	
	
	
	

	// this is called whenever the app is started.
	// prepares domain info, cache dir, account data and locale.
	//
	public static void Start(Context ctx) {

		// Kept across restarts, so only the first Start creates it.
		if (domainInfo == null) {
			domainInfo = new DomainInfo();
		}

		State.SetCacheDir(ctx);
		
		// Sets uid, which Login and every request template depend on, and loads the stored
		// accounts.
		PrepareFromDatabase(ctx);

		// detect locale
		State.DetermineLocale();

		// A non-null uid here means the static fields outlived the previous activity, since only
		// PrepareFromDatabase sets it.
		if (uid != null)
			Logging.Write(TAG, "we are being restarted.");

		errorString = "";
		
	}
	
	/**
	 * Reads the device id (created on first use), stores the current account if one is set, and
	 * refreshes the account list and auto-login id in State. The database is opened and closed
	 * within the call.
	 */
	public static void PrepareFromDatabase(Context ctx)
	{
		AccountDatabase adb = new AccountDatabase(ctx);
		uid = adb.GetOrCreateUniqueID();

		if (State.accountInfo != null) {
			adb.FindOrAddAccount(State.accountInfo);
		}
		
		State.accountList = adb.GetAccounts();
		State.autoLoginId = adb.GetAutoLoginId();
		
		adb.Close();
	}


	private static void SelectRandomServer()
	{
		Random r = new Random();
		// nextInt() can be negative, so the remainder is -1, 0 or 1; -1 is folded into 1. This
		// gives server A for remainder 0 (about half the values) and server B for -1 and 1 (the
		// other half).
		currentServer = r.nextInt() % 2;
		if (currentServer < 0)
			currentServer = 1;

		if (currentServer == 0) {
			droidrootservice = droidrootserviceA;
			droidgetplayerimage = droidgetplayerimageA;
			Logging.Write(TAG, "using server A");
		}
		else {
			droidrootservice = droidrootserviceB;
			droidgetplayerimage = droidgetplayerimageB;
			Logging.Write(TAG, "using server B");
		}
	}
	
	
	private static void SelectNextServer()
	{
		// Alternates between the two servers: 0 becomes 1 and 1 becomes 0.
		currentServer = (currentServer + 1) % 2;
		if (currentServer == 0) {
			droidrootservice = droidrootserviceA;
			droidgetplayerimage = droidgetplayerimageA;
			Logging.Write(TAG, "selectnext: server A");
		}
		else {
			droidrootservice = droidrootserviceB;
			droidgetplayerimage = droidgetplayerimageB;
			Logging.Write(TAG, "selectnext: server B");
		}
	}
	
	

	/**
	 * Caches the package version name in the static version, which PostRequest and getHttp put
	 * into the User-Agent. It stays "unknown" if the package cannot be found.
	 */
	public static String GetVersion(Context ctx) {
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Logging.Write(TAG, "can not determine version");
		}
		return version;
	}
	
	
	// automatic login, called when android called us again or when
	// the user really logs in.
	//
	// you can check afterwards "if (isLoggedIn)" to see if the login was
	// successful.
	public static void Login(Context ctx) {
		httpTimedOut = false;
		errorString = "";

		
		// The per-domain image directory is created before the credential check, so it exists even
		// when login stops early.
		if (State.accountInfo != null) {
			State.imageDir = new File(State.cacheDir + State.accountInfo.domain);
			if (!State.imageDir.exists()) {
				State.imageDir.mkdirs();
			}
		}
		
		// Incomplete credentials end the call silently and leave isLoggedIn as it was.
		if (State.accountInfo == null || State.accountInfo.domain == null || State.accountInfo.username == null || State.accountInfo.password == null)
			return;


		// The first login picks a random server, and every later one, including the automatic
		// retry, switches to the other server. The retry therefore never hits the server that just
		// failed.
		if (currentServer == -1)
			SelectRandomServer();
		else 
			SelectNextServer();

		State.gameType = DomainInfo.gameTypeFromDomain(State.accountInfo.domain);

		
		JSONObject loginInfo = new JSONObject();
		try {
			loginInfo.put("uid", uid);
			loginInfo.put("dom", State.accountInfo.domain);
			loginInfo.put("met", "login");
			// '&' in user name and password is escaped as &amp; before being placed in the JSON
			// body.
			loginInfo.put("nic", State.accountInfo.username.replaceAll("&", "&amp;"));
			loginInfo.put("pas", State.accountInfo.password.replaceAll("&", "&amp;"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Refreshes the version before the first request so that the User-Agent carries it.
		GetVersion(ctx);
		
		try {
			
			// first, call the server with the uid to get a registered comid for that user
			// into our account struct
			JSONParseLogin loginParser = new JSONParseLogin();
			// If the request fails, PostRequest returns null and StreamString turns that into an
			// empty string for the parser.
			loginParser.parse(State.accountInfo, StreamString(PostRequest(loginInfo.toString(), endpoint_login)));
			State.DetermineLocale();
			
			// After an I/O failure the method stops without the retry; the caller can see this
			// through httpTimedOut.
			if (httpTimedOut) {
				return;
			}

			// login failed: retry once with the other server unless login is limited
			if (State.accountInfo.comid == 0) {
				isLoggedIn = false;
				Logging.Write(TAG, "login fails: " + loginParser.getErrorString());
				// A login-limit reply disables the retry, since the other server would get the
				// same refusal.
				if (loginParser.getErrorString().startsWith("Login is currently limited")) {
					retryWithOtherServer = false;
				}
				errorString = loginParser.getErrorString();
				if (retryWithOtherServer) {
					retryWithOtherServer = false;
					Login(ctx);
				}
				return;
			}

			
			// no notify id stored yet: use the comid
			if (State.accountInfo.notifyid == 0) {
				// An account without a notify id gets its comid stored as notify id in the account
				// database.
				AccountDatabase adb = new AccountDatabase(ctx);
				adb.SetNotifyId(State.accountInfo.sqlid, State.accountInfo.comid);
				Logging.Write(TAG, "YAY " + State.accountInfo.sqlid + " " + State.accountInfo.comid);
				adb.close();
			}

			// -1 from the login reply leaves State.adservice unchanged.
			if (State.accountInfo.adservice != -1) {
				State.adservice = State.accountInfo.adservice;
			}
			
			// after successfull login, we mark us logged in.
			// from now on, the methodRequest string is the template for further
			// service calls and contains the uid and comid.
			isLoggedIn = true;

			// From here on, methodRequest holds uid and comid, and every later service call copies
			// it.
			methodRequest = methodRequestTemplate;
			methodRequest = methodRequest.replaceFirst("UID", uid);
			methodRequest = methodRequest.replaceFirst("COMID", "" + State.accountInfo.comid);
			
			// Cached user id member that most requests put at the start of their parameters.
			xmlUserId = xmlParam("int", "userid", "" + State.accountInfo.comid);

			Logging.Write(TAG, State.accountInfo.toString());			
			
		} catch (Exception e) {
			// Any exception during login counts as logged out; no retry is made on this path.
			Logging.Write(TAG, "LOGIN: " + e.getMessage());
			e.printStackTrace();
			isLoggedIn = false;
		}

	}
	
	// get news from comunio server
	public static void GetNews() {
		if (!isLoggedIn)
			return;
		// State.comNews works as a cache: the request runs only while it is null.
		if (State.comNews == null) {
	
			try {
				JSONParseNews newsParser = new JSONParseNews();
				String req = methodRequest.replaceAll("METHOD", "getNews");
				newsParser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", xmlUserId), endpoint_getNews)));
				if (newsParser.getError()) {
					isLoggedIn = false;
				} else {
					State.comNews = newsParser.getComNews();
				}
			} catch (Exception e) {
				Logging.Write(TAG, e.getMessage());
				isLoggedIn = false;
			}
	
		}
	}
	
	public static boolean PostComNews(String headline, String content) {
		// Headline and message are re-encoded with toUtf8 and then escaped by xmlParam.
		String req = xmlUserId + xmlParam("string", "title", toUtf8(headline)) + xmlParam("string", "message", toUtf8(content));
		SimpleMethodRequest("setNews", req, "int");
		// Nulling the news cache makes the next GetNews fetch the list again with the new entry.
		State.comNews = null;
		return simpleMethodOk;
	}    	
	
	
	// loads players currently or formerly available on the transfer market
	// of the community.
	@SuppressWarnings("deprecation")
	public static void GetMarket() {
		if (!isLoggedIn)
			return;
		// Reloads only while State.comMarketPlayers is null; every market and offer write method
		// nulls it.
		if (State.comMarketPlayers == null) {

			try {
				
				JSONObject callInfo = new JSONObject();
				
				try {
					callInfo.put("uid", uid);
					callInfo.put("cid", State.accountInfo.comid);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONParsePlayerList playerParser;

				// players on transfer market
				playerParser = new JSONParsePlayerList();
				// One reply holds three lists, parsed separately under the keys transferPlayers,
				// offersFromUser and offersToUser.
				String reply = StreamString(PostRequest(callInfo.toString(), endpoint_getMarket));
				playerParser.parse("transferPlayers", reply, true);
				// An error on the market list is only logged, and its result is still stored.
				if (playerParser.getError()) {
					Logging.Write(TAG, "fail: getTransferPlayers");
				}
				State.comMarketPlayers = playerParser.getPlayers();
				State.SetOnMarket(State.comMarketPlayers);
				Logging.Write(TAG, "got players on market");

				// bids from user
				playerParser = new JSONParsePlayerList();
				// Offers are merged after comMarketPlayers is set, because they are merged into
				// that list.
				playerParser.parse("offersFromUser", reply, false);
				State.MergeOffersToMarketPlayers(playerParser.getPlayers());
				Logging.Write(TAG, "got offers from user");
				
				// bids to user
				playerParser = new JSONParsePlayerList();
				playerParser.parse("offersToUser", reply, false);
				State.comOffersToUser = playerParser.getPlayers();
				// Runs after comOffersToUser is assigned, since it works on that list.
				State.MergeMarketInfoToOffers();
				Logging.Write(TAG, "Offers to user: " + State.comOffersToUser.size());
				
				State.ReplaceNumbering();
				
			} catch (Exception e) {
				Logging.Write(TAG, "GetMarket: " + e.getMessage());
				e.printStackTrace();
				isLoggedIn = false;
			}

		}
	}

	// read input stream to use with xml parser and so on ...
	public static String StreamString(InputStreamReader isr) {
		if (isr == null) {
			Logging.Write(TAG, "stream is null for StreamString");
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(isr);
		String read;
		try {
			while ((read = br.readLine()) != null) {
				// readLine drops line terminators, so a multi-line reply is joined without
				// newlines.
				sb.append(read);    
			}
			br.close();
		} catch (IOException e) {
			Logging.Write(TAG, "error parsing stream");
		}
		return sb.toString();
	}

	/**
	 * Loads the market first, so the own squad loaded by GetLineup(true) can merge market data.
	 * The squad is loaded only while State.ownTeam is null.
	 */
	public static void GetOwnPlayers() {
		if (!isLoggedIn)
			return;
		
		GetMarket();
		if (State.ownTeam == null)
			GetLineup(true);
	}
	public static void GetLineup() {
		GetLineup(false);
	}
	/**
	 * Fetches the lineup and, when withOwnSquad is true, the own squad as well, both from one
	 * reply. Without the squad, the lineup is merged into the State.ownTeam loaded earlier.
	 */
	public static void GetLineup(boolean withOwnSquad) {
		if (!isLoggedIn)
			return;
		try {

			JSONParsePlayerList playerParser = new JSONParsePlayerList();
			
			JSONObject callInfo = new JSONObject();
			
			try {
				callInfo.put("uid", uid);
				callInfo.put("cid", State.accountInfo.comid);
				if (withOwnSquad) {
					// Asks the service to include the own players in the same reply.
					callInfo.put("own", "true");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String reply = StreamString(PostRequest(callInfo.toString(), endpoint_getLineupNew));
			
			// the reply holds the own players and the lineup
			if (withOwnSquad) {
				playerParser.parse("ownPlayers", reply, true);
				if (playerParser.getError()) {
					isLoggedIn = false;
					Logging.Write("fail getLineup");
					return;
				}
				
				// the lists from this service are sorted in lineup order
				Player.sortMode = Player.sortbynosort;
				Player.sortFromLineup = true;
				State.ownTeam = playerParser.getPlayers();
				State.MergeOwnPlayersFromMarket(State.ownTeam, State.accountInfo.comid, true);
				Player.sortFromLineup = false;		
			}
			
			Logging.Write(TAG, "GetLineup");

			playerParser = new JSONParsePlayerList();
			// The lineup itself is read from the ownSquad key of the same reply.
			playerParser.parse("ownSquad", reply, true);
			if (playerParser.getError()) {
				isLoggedIn = false;
				Logging.Write("fail getLineup");
				return;
			} else {
				Logging.Write(TAG, "GetLineup finish");
			} 
			 
			// now merge the lineup data with previously known player data
			State.MergeOwnPlayersAndLineup(State.ownTeam, playerParser.getPlayers());

			// if we got a valid system, set it
			playerParser.SetSystemIfValid();


			
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			isLoggedIn = false;
		}
	} // GetLineup

	
	
	/**
	 * Resets the substitute flag on every own player, then, for pro accounts only, fetches the
	 * substitutes and marks those found in ownTeam. Without ownTeam nothing happens; non-pro
	 * accounts end with no substitutes marked.
	 */
	public static void GetSubstitutes() {
		if (!isLoggedIn)
			return;

		if (State.ownTeam == null)
			return;
		
		try {
				
			for (int i=0;i<State.ownTeam.size();i++) {
				State.ownTeam.get(i).substitute = false;
			}
			if (!State.accountInfo.proPlayer)
				return;
			
			// so, get them
			JSONParsePlayerList playerParser = new JSONParsePlayerList();
			String req = methodRequest.replaceAll("METHOD", "getSubstitutes");
			playerParser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", xmlUserId), endpoint_getSubstitutes)), false);
			if (playerParser.getError()) {
				Logging.Write(TAG, "fail: getSubstitutes");
				isLoggedIn = false;
			} else {
				// set flag on players - if they exist in ownteam
				State.MergeSubstitutes(playerParser.getPlayers());
			}

		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			isLoggedIn = false;
		}
	}
	
	
	
	/**
	 * Loads another manager's squad and lineup into State.otherTeam through the XML endpoints.
	 * GetMarket runs first so that market data can be merged in.
	 */
	@SuppressWarnings("deprecation")
	public static void GetLineupOfManager(int managerid) {
		if (!isLoggedIn)
			return;
		
		GetMarket();
		try {

			JSONParsePlayerList playerParser;
			
			Logging.Write(TAG, "GetLineupOfManager");

			
			playerParser = new JSONParsePlayerList(managerid);
			String req = methodRequest.replaceAll("METHOD", "getOwnPlayers");
			playerParser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", xmlParam("int", "userid", "" + managerid)), endpoint_getPlayerList)), true);
			// The squad is stored before the lineup request, so it is kept even if the lineup
			// request fails.
			State.otherTeam = playerParser.getPlayers();

			playerParser = new JSONParsePlayerList(managerid);
			req = methodRequest.replaceAll("METHOD", "getLineup");
			playerParser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", xmlParam("int", "userid", "" + managerid)), endpoint_getLineup)), true);
			if (playerParser.getError()) {
				isLoggedIn = false;
				Logging.Write("fail getLineup of manager");
			} else {
				State.MergeOwnPlayersAndLineup(State.otherTeam, playerParser.getPlayers());
				State.MergeOwnPlayersFromMarket(State.otherTeam, managerid, false);
				// Uses State.livePoints, which GetLeaderboards fills.
				State.MergeLivePoints(State.otherTeam, State.livePoints);
			}
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			isLoggedIn = false;
		}
	} // GetLineupOfManager
	
	
	
	
	// load player specific quotes
	public static void GetPlayerQuotes(Player p) {

		if (!isLoggedIn)
			return;
		// The parser is given p, so the quotes are applied to that Player and nothing is returned.
		JSONParsePlayerInfo playerParser = new JSONParsePlayerInfo(p);

		// call getPlayerQuotes to get the quotes of the last days
		String req = methodRequest.replaceAll("METHOD", "getPlayerQuotes");
		req = req.replaceFirst("PARAMETERS", 
				xmlParam("int", "playerid", "" + p.id) +
				xmlParam("int", "days", "7"));
		
		try {
			Logging.Write(TAG, req);
			playerParser.parseArray(StreamString(PostRequest(req, endpoint_getPlayerQuotes)));
			// A parser error logs the user out, while an exception is only logged.
			if (playerParser.getError()) {
				Logging.Write(TAG, "fail: GetPlayerQuotes");
				isLoggedIn = false;
				return;
			}
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
		}
	}



	// transfer history of a community
	public static void GetTransferHistory(int community) {
		if (!isLoggedIn)
			return;
		
		// Loads a community's transfer list into State.transferHistory.
		JSONParseTransferHistory parser = new JSONParseTransferHistory();
		String req = methodRequest.replaceAll("METHOD", "getHistoryTransfers");
		String s = req.replaceFirst("PARAMETERS", xmlParam("int", "teamid", "" + community));
		try {
			parser.parse(StreamString(PostRequest(s, endpoint_getTransferHistory)), false);
			if (parser.getError()) {
				Logging.Write(TAG, "fail: GetTransferHistory");
				// A parser error clears the history, while an exception leaves the previous list
				// in place.
				State.transferHistory = null;
			} else {
				State.transferHistory = parser.getTransfers();
			}
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
		}		
	}



	// admin operation to cancel a transfer
	public static boolean AdminCancelTransfer(int transferid) {
		// The transfer id is sent as a string member, not an int.
		String req = xmlParam("string", "transferid", "" + transferid);
		SimpleMethodRequest("cancelTransfer", req, "int");
		return simpleMethodOk;
	}    	
	

	
	/**
	 * Makes two requests to the same endpoint, getPlayerInfo and then getPlayerStats, both parsed
	 * into p. A parser error in the first returns before the stats are requested, while an
	 * exception in the first is only logged and the second still runs.
	 */
	public static void GetPlayerInfo(Player p) {
		
		if (!isLoggedIn)
			return;
		
		// load player info
		JSONParsePlayerInfo playerParser = new JSONParsePlayerInfo(p);

		// call getPlayerInfo to get player info
		String req = methodRequest.replaceAll("METHOD", "getPlayerInfo");
		String s = req.replaceFirst("PARAMETERS", 
				xmlUserId + xmlParam("int", "playerid", "" + p.id) +
				xmlParam("int", "teamid", "" + p.teamId));
		
		try {
			playerParser.parseArray(StreamString(PostRequest(s, endpoint_getPlayerInfo)));
			if (playerParser.getError()) {
				Logging.Write(TAG, "fail: GetPlayerInfo");
				return;
			}
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
		}

		// getPlayerStats, add points and matches
		String req2 = methodRequest.replaceAll("METHOD", "getPlayerStats");
		String s2 = req2.replaceFirst("PARAMETERS", 
				xmlUserId + xmlParam("int", "playerid", "" + p.id) +
				xmlParam("int", "teamid", "" + p.teamId));
		try {
			// The stats reply goes through parse, while the info reply went through parseArray.
			playerParser.parse(StreamString(PostRequest(s2, endpoint_getPlayerInfo)));
			if (playerParser.getError()) {
				Logging.Write(TAG, "fail: getPlayerStats");
				return;
			}
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
		}
	}

	
	

	@SuppressWarnings("deprecation")
	public static void GetLeaderboards() {
		if (!isLoggedIn)
			return;

		if (State.leaderboardTotal == null) {
		
			try {
			
				// total score
				SaxParseLeaderboard boardParser = new SaxParseLeaderboard();
				String req = methodRequest.replaceAll("METHOD", "getTotalScore");
				// These SAX requests use the default endpoint_all, and Xml.parse reads the reply
				// directly from the stream.
				Xml.parse(PostRequest(req.replaceFirst("PARAMETERS", xmlUserId)), boardParser);
				
				if (boardParser.getError()) {
					isLoggedIn = false;
					return;
				}
				
				State.leaderboardTotal = boardParser.getManagers();

				
				// last score
				SaxParseLeaderboard boardParser2 = new SaxParseLeaderboard();
				req = methodRequest.replaceAll("METHOD", "getLastScore");
				Xml.parse(PostRequest(req.replaceFirst("PARAMETERS", xmlUserId)), boardParser2);

				if (boardParser2.getError()) {
					isLoggedIn = false;
					return;
				}
				
				State.leaderboardLastday = boardParser2.getManagers();

				
				// Compares the total table with the last matchday's table, so it has to follow
				// both requests.
				boardParser2.FillChanges(State.leaderboardTotal, State.leaderboardLastday);

				
				Logging.Write(TAG, "livescore");
				// Live scores are skipped without a community id or for the winter game type; the
				// two tables above stay stored.
				if (State.accountInfo == null || State.accountInfo.communityid == 0 || State.gameType == State.typeWinter)
					return;
				
				// live score of the managers and the live points of the players
				SaxParseLeaderboard boardParser3 = new SaxParseLeaderboard();
				req = methodRequest.replaceAll("METHOD", "getLivescore");
				Xml.parse(PostRequest(req.replaceFirst("PARAMETERS", xmlParam("int", "teamid", "" + State.accountInfo.communityid))), boardParser3);	
				
				if (boardParser3.getError()) {
					isLoggedIn = false;
					return;
				}
				
		    	State.leaderboardLive = boardParser3.getManagers();
				// Kept for GetLineupOfManager, which merges these points into other teams.
				State.livePoints = boardParser3.getLivescorePlayers();

			} catch (Exception e) {
				Logging.Write(TAG, e.getMessage());
				isLoggedIn = false;
			}
		}
	}

	
	

	
	// games of the current matchday
	@SuppressWarnings("deprecation")
	public static Matchday GetCurrentGames() {
		if (!isLoggedIn)
			return null;

		try {
			
			// The games of the current matchday are requested for the account's community with
			// links included.
			SaxParseCurrentGames gameParser = new SaxParseCurrentGames();
			String req = methodRequest.replaceAll("METHOD", "getCurrentGames");
			Xml.parse(PostRequest(req.replaceFirst("PARAMETERS", 
					xmlParam("int", "teamid", "" + State.accountInfo.communityid) +
					xmlParam("int", "withlinks", "1")
					)), gameParser);		
			if (gameParser.getError()) {
				isLoggedIn = false;
				return null;
			}
			Matchday md = gameParser.getMatches();
			// event_id 0 marks the current matchday, as opposed to one fetched by event id.
			md.event_id = 0;
			return md;
			
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			isLoggedIn = false;
		}
		return null;
	}


	@SuppressWarnings("deprecation")
	public static Matchday GetGamesByEventId(int eventid) {
		if (!isLoggedIn)
			return null;

		try {
			
			SaxParseCurrentGames gameParser = new SaxParseCurrentGames();
			String req = methodRequest.replaceAll("METHOD", "getGamesByEventId");
			Xml.parse(PostRequest(req.replaceFirst("PARAMETERS", 
					xmlParam("int", "eventid", "" + eventid) +
					xmlParam("int", "withlinks", "1")
					)), gameParser);		
			if (gameParser.getError()) {
				isLoggedIn = false;
				return null;
			}
			Matchday md = gameParser.getMatches();
			md.event_id = eventid;
			return md;
			
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			isLoggedIn = false;
		}
		return null;
	}

	

	
	/**
	 * The position string the service needs comes from the player's posString in ownTeam. playerid
	 * must therefore be in State.ownTeam, whose index ContainsId returns.
	 */
	public static boolean AddToLineup(int playerid) {
		// find player in known players to determine
		// which position (string: Tor,Abwehr,Sturm)
		int pid = State.ContainsId(playerid, State.ownTeam);
		Player p = State.ownTeam.get(pid);

		// add into lineup and get new lineup
		String req = xmlUserId + 
				xmlParam("string", "action", "add") + 
				xmlParam("string", "type", p.posString) + 
				xmlParam("int", "playerid", "" + playerid);
		SimpleMethodRequest("setLineup", req, "int");
		// Reloads the lineup afterwards. The return value still reflects setLineup, since
		// GetLineup does not touch simpleMethodOk.
		GetLineup();
		return simpleMethodOk;
	}

	
	
	/**
	 * Sends the whole lineup string and reloads the lineup. newsubstitutes must be non-null, and
	 * the substitutes member is only added when it is non-empty.
	 */
	public static boolean SetEntireLineup(String lineup, String newsubstitutes) {
		// set the whole lineup and get new lineup
		String req = xmlUserId + xmlParam("string", "lineup", lineup) ; 
		if (newsubstitutes.length() > 0) {
			req += xmlParam("string", "substitutes", newsubstitutes);
			SimpleMethodRequest("setEntireLineup", req, "int");
			Logging.Write(TAG, newsubstitutes);
			if (simpleMethodOk)
				Logging.Write(TAG, "okay");
		}
		else {
			SimpleMethodRequest("setEntireLineup", req, "int");
		}
		GetLineup();
		return simpleMethodOk;
	}

	
	
	public static boolean RemoveFromLineup(int playerid) {
		// find player in known players to determine
		// which position (string: Tor,Abwehr,Sturm)
		int pid = State.ContainsId(playerid, State.ownTeam);
		Player p = State.ownTeam.get(pid);

		// remove from lineup and get new lineup
		String req = xmlUserId + 
				xmlParam("string", "action", "delete") + 
				xmlParam("string", "type", p.posString) + 
				xmlParam("int", "playerid", "" + playerid);
		SimpleMethodRequest("setLineup", req, "int");
		GetLineup();
		return simpleMethodOk;
	}

	
	

	public static boolean ChangeLineupSystem(String system, boolean updatelineup, boolean force) {
		// A system such as "4-4-2" becomes "442" and is compared with the stored counts joined as
		// text. With numDef 4, numMid 4 and numStr 2 the old value is "442", so no request is sent
		// unless force is set.
		String shortform = system.replaceAll("-", "");
		String old = "" + State.numDef + State.numMid + State.numStr;
		if (old.compareTo(shortform) != 0 || force) {
			String req = xmlUserId + xmlParam("int", "system", shortform);
			SimpleMethodRequest("setSystem", req, "int");
			if (updatelineup)
				GetLineup();
		}
		// When no request was sent, this returns whatever the previous simple request left in
		// simpleMethodOk.
		return simpleMethodOk;
	}

	
	// add player to the market of a community
	public static boolean MarketAdd(int playerid, String price,final Message result) {
		// result.m receives the raw reply. The three hint replies below are returned as false but
		// marked non-critical for the caller.
		String req = xmlUserId + 
				xmlParam("int", "playerid", "" + playerid) +
				xmlParam("int", "price", price);
		result.m = SimpleMethodRequest("addTransferPlayer", req, "int");	
		// Invalidates the market cache, so the next GetMarket fetches the changed market.
		State.comMarketPlayers = null;
		if (result.m.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
			result.critical = false;
			return false;
		}
		if (result.m.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
			result.critical = false;
			return false;
		}
		if (result.m.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
			result.critical = false;
			return false;
		}
		return simpleMethodOk;
	}

	
	// remove player from market of a community
	public static boolean MarketRemove(int playerid,final Message result) {
		// Like MarketAdd, this stores the reply in result and invalidates the market cache.
		String req = xmlUserId + xmlParam("int", "playerid", "" + playerid);
		result.m = SimpleMethodRequest("deleteTransferPlayer", req, "int");	
		State.comMarketPlayers = null;
		return simpleMethodOk;
	}

	
	public static boolean OfferPlace(int playerid, String offeredmoney, Message result) {
		// Places a bid through newOffer. The amount is passed as text and escaped by xmlParam.
		String req = xmlUserId + xmlParam("int", "playerid", "" + playerid) + xmlParam("int", "price", offeredmoney);
		result.m = SimpleMethodRequest("newOffer", req, "int");
		State.comMarketPlayers = null;
		return simpleMethodOk;
	}
	
	public static boolean OfferPlaceDirect(int playerid, String offeredmoney, Message result) {
		// Same parameters as OfferPlace, sent to the directOffer method.
		String req = xmlUserId + xmlParam("int", "playerid", "" + playerid) + xmlParam("int", "price", offeredmoney);		
		result.m = SimpleMethodRequest("directOffer", req, "int");	
		State.comMarketPlayers = null;
		return simpleMethodOk;
	}

	
	public static boolean OfferDelete(long offerId, Message result) {
		// The offer methods below identify the offer by offer id and clear the market cache, since
		// offers are merged into the market list.
		String req = xmlUserId + xmlParam("int", "offerid", "" + offerId);
		result.m = SimpleMethodRequest("deleteOffer", req, "int");	
		State.comMarketPlayers = null;
		return simpleMethodOk;
}

	
	public static boolean OfferChange(long offerId, String offeredmoney, Message result) {
		// Changes an existing offer's amount.
		String req = xmlUserId +  xmlParam("int", "offerid", "" + offerId) + xmlParam("int", "price", offeredmoney);
		result.m = SimpleMethodRequest("changeOffer", req, "int");	
		State.comMarketPlayers = null;
		return simpleMethodOk;
	}

	
	public static boolean OfferAccept(long offerId, Message result) {
		// Accepts an offer addressed to the user.
		String req = xmlUserId +  xmlParam("int", "offerid", "" + offerId);
		result.m = SimpleMethodRequest("acceptOffer", req, "int");
		State.comMarketPlayers = null;
		return simpleMethodOk;
	}
	
	
	
	public static boolean OfferDecline(long offerId, Message result) {
		// Declines an offer addressed to the user.
		String req = xmlUserId +  xmlParam("int", "offerid", "" + offerId);
		result.m = SimpleMethodRequest("declineOffer", req, "int");
		State.comMarketPlayers = null;
		return simpleMethodOk;
	}
		
	// add a substitute to the ersatzbank
	public static boolean AddSubstitute(int playerid, Message result) {
		// After the change, GetSubstitutes rebuilds the substitute flags on ownTeam.
		String req = xmlUserId + xmlParam("string", "action", "add") + xmlParam("int", "playerid", "" + playerid);
		result.m = SimpleMethodRequest("setSubstitute", req, "int");	
		GetSubstitutes();
		return simpleMethodOk;
	}
	
	// remove a substitute from the ersatzbank
	public static boolean RemoveSubstitute(int playerid, Message result) {			
		// Same method name as AddSubstitute, with the action set to delete.
		String req = xmlUserId + xmlParam("string", "action", "delete") + xmlParam("int", "playerid", "" + playerid);
		result.m = SimpleMethodRequest("setSubstitute", req, "int");
		GetSubstitutes();
		return simpleMethodOk;
	}
	
	

	/**
	 * Loads prediction history and upcoming matchdays once per schedule and merges them into
	 * State.playingSchedule. It returns true only when the combined result is non-empty.
	 */
	public static boolean GetPredictionGame(int prevdays, int nextdays) {
		if (!isLoggedIn)
			return false;

		if (State.playingSchedule.gotPredictions)
			return false;
		// The flag is set before any request, so a failed attempt is not repeated on the next
		// call.
		State.playingSchedule.gotPredictions = true;
		
	
		JSONParsePredictionGame parser = new JSONParsePredictionGame();
		// get history
		if (prevdays > 0) {
			String req = methodRequest.replaceAll("METHOD", "getPredictionHistory");
			// The history and the calendar are parsed into the same parser, so both end up in one
			// result.
			parser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", xmlUserId + xmlParam("string", "nrmatchdays", "" + prevdays)), endpoint_getPredictionGame)), true);
			// an error in the history is ignored
			parser.checkError();
		}
		
		
		if (nextdays > 0) {
			// get calendar
			String req = methodRequest.replaceAll("METHOD", "getPredictionCalendar");
			parser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", xmlUserId + xmlParam("string", "nrmatchdays", "" + nextdays)), endpoint_getPredictionGame)), true);
			// An error in the calendar aborts the whole load, and nothing is merged.
			if (parser.checkError())
				return false;
		}

			
		PlayingSchedule pred = parser.getResult();
		for (Matchday md : pred) {
			// Matchdays are marked as coming from the prediction game before the merge.
			md.gotAsPrediction = true;
		}
		// Sorting comes before RemoveDoubles and SetPrevAndNext, which work on the ordered list.
		Collections.sort(pred);
		pred.RemoveDoubles();
		pred.SetPrevAndNext();
		
		
		
		State.playingSchedule.Merge(pred);
		return !pred.isEmpty();
	}

	@SuppressWarnings("deprecation")
	public static boolean GetEnhancedPredictionStandings() {
		if (!isLoggedIn)
			return false;
		if (State.playingSchedule.gotPredictionStandings)
			return false;
		if (State.leaderboardPrediction != null)
			return false;
		
		State.playingSchedule.gotPredictionStandings = true;

		JSONParsePredictionStandings parser = new JSONParsePredictionStandings();
		String req = methodRequest.replaceAll("METHOD", "getEnhancedPredictionStandings");
		String s = req.replaceFirst("PARAMETERS",
				xmlParam("int", "teamid", "" + State.accountInfo.communityid)
		    );		
		parser.parse(StreamString(PostRequest(s, endpoint_getPredictionGame)), true);
		
		
		if (parser.checkError()) {
			// Clearing the flag on error allows a later call to try again.
			State.playingSchedule.gotPredictionStandings = false;
			return false;
		}
		
		State.leaderboardPrediction = parser.getResult();
		return true;
	}

	// set the predicted result of a match
	public static boolean SetPrediction(int tipevent, int tiphome, int tipguest, Message result) {
		// tipevent is sent as the prediction id.
		String req = xmlUserId +  xmlParam("int", "predictionhome", "" + tiphome) + xmlParam("int", "predictionguest", "" + tipguest)
		               + xmlParam("int", "predictionid", "" + tipevent);
		result.m = SimpleMethodRequest("setPrediction", req, "int");
		return simpleMethodOk;
	}

	
	
	
	// setPenalty parameters:
		// userid_to
		// userid_from = own
		// amount
		// teamid
		// reason
	
	public static boolean SetPenalty(int toUser, int amount, String reason, Message result) {
		// Unlike most requests, this one does not start with xmlUserId. The sender is passed as
		// userid_from, taken from the account's comid.
		String req =   xmlParam("int", "userid_to", "" + toUser)
		             + xmlParam("int", "userid_from", "" + State.accountInfo.comid)
		             + xmlParam("int", "amount", "" + amount)
		             + xmlParam("int", "teamid", "" + State.accountInfo.communityid)
		             +  xmlParam("string", "reason", reason);
		result.m = SimpleMethodRequest("setPenalty", req, "int");
		// Clears the news cache, so the next GetNews fetches the news again.
		State.comNews = null;
		return simpleMethodOk;
	}
	
	
	
	
	/* search players and save them to State.comSearchPlayers */
	public static void SearchPlayers(String searchTerm) {
		
		if (!isLoggedIn)
			return;
		
		try {
			int teamid = 0;
			// Without an account the search runs with team id 0.
			if (State.accountInfo != null)
				teamid = State.accountInfo.communityid;
			
			Logging.Write(TAG, "search team id "+teamid);
			
			JSONParsePlayerList parser = new JSONParsePlayerList();
			parser.fromSearch = true;
			String req = methodRequest.replaceAll("METHOD", "searchPlayer");
			// quoteReplacement stops '$' or '\' in the search text from being read as group
			// references by replaceFirst.
			parser.parse(StreamString(PostRequest(req.replaceFirst("PARAMETERS", Matcher.quoteReplacement(xmlParam("string", "search", searchTerm)+ xmlParam("int", "teamid", teamid+""))), endpoint_getPlayerList)), true);
			if (parser.getError()) {
				// Failures leave an empty list rather than null, so callers can iterate the result
				// without a null check.
				State.comSearchPlayers = new ArrayList<Player>();
				Logging.Write(TAG, "fail: searchPlayers, empty result?");
			} else {
				State.comSearchPlayers = parser.getPlayers();
			}
		} catch (Exception e) {
			State.comSearchPlayers = new ArrayList<Player>();
			Logging.Write(TAG, "GetMarket: " + e.getMessage());
			e.printStackTrace();
			isLoggedIn = false;
		}
	}  
	
	
	
	
	// admin functions for registration

	public static String RegisterNewUser(Context ctx, String domain, String username, String password, String name, String surname, String email)
	{
		
		State.DeleteAll();
		
		// Start sets uid, which the templates need.
		if (uid == null) {
			Start(ctx);
		}

		// String.replace substitutes every literal occurrence, unlike the regex-based replaceFirst
		// used elsewhere.
		loginRequest = loginRequestTemplate;
		loginRequest = loginRequest.replace("UID", uid);
		loginRequest = loginRequest.replace("DOMAIN", domain);
		loginRequest = loginRequest.replace("METHOD", "registerNewUser");
		loginRequest = loginRequest.replace("USERNAME", username);

		methodRequest = methodRequestTemplate;
		methodRequest = methodRequest.replace("UID", uid);

		// An empty surname is sent as a single space.
		if (surname.length() == 0)
			surname = " ";

		loginRequest = loginRequest.replace("PARAMETERS",
				xmlParam("string", "name", name) +
				xmlParam("string", "surname", surname) +
				xmlParam("string", "email", email) +
				xmlParam("string", "username", username) +
				xmlParam("string", "msisdn", "00000000000000") +
				xmlParam("string", "password", password)
				);

		try {

			JSONParseLogin loginParser = new JSONParseLogin();

			State.accountInfo = new AccountInfo();
			// The registration reply fills a fresh AccountInfo, so domain and credentials are
			// copied in afterwards.
			loginParser.parse(State.accountInfo, StreamString(PostRequest(loginRequest, endpoint_all)));
			int comid = State.accountInfo.comid;

			// something went wrong. user was not registered.
			if (comid == 0) {
				isLoggedIn = false;
				State.accountInfo = null;
				Logging.Write(TAG, "register fails: " + loginParser.getErrorString());
				return loginParser.getErrorString();
			}

			State.accountInfo.domain = domain;
			State.accountInfo.username = username;
			State.accountInfo.password = password;
			State.accountInfo.comid = comid;

			// methodRequest already has its UID filled above; only COMID remains to be replaced.
			methodRequest = methodRequest.replaceFirst("COMID", "" + comid);
			xmlUserId = xmlParam("int", "userid", "" + comid);
			
			isLoggedIn = true;
			
			Logging.Write(TAG, "register okay: " + domain + " " + username);
			
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			isLoggedIn = false;
			return "internal error.";
		}

		return "ok";	
	}   


	/**
	 * Searches communities on a domain without a login and stores the matches in
	 * State.comSearchResults. It returns "ok", the parser's error or "internal error."; on failure
	 * the results are null.
	 */
	public static String SearchCommunities(String domain, String needle, int maxResults)
	{
		String params =
				xmlParam("string", "searchterm", needle) +
				xmlParam("int", "maxresults", "" + maxResults);
			
		String request = loginRequestTemplate;
		// The user name slot is filled with a fixed value, and the parameters are quoted so that
		// '$' or '\' in the search text survives replaceFirst.
		request = request.replaceFirst("UID", uid).replaceFirst("DOMAIN", domain).replaceFirst("METHOD", "searchCommunities").replaceFirst("USERNAME", "comunio").replaceFirst("PARAMETERS", Matcher.quoteReplacement(params));
		try {

			SaxParseCommunities communityParser = new SaxParseCommunities();
			Xml.parse(PostRequest(request), communityParser);			
			if (communityParser.getError()) {
				Logging.Write(TAG, "error in SearchCommunities");
				State.comSearchResults = null;
				return communityParser.getErrorString();
			}
			State.comSearchResults = communityParser.getCommunities();
			
		} catch (Exception e) {
			Logging.Write(TAG, e.getMessage());
			State.comSearchResults = null;
			return "internal error.";
		}

		return "ok";
	}
	
	
	// returns error description, "" means everything is okay
	public static String CreateNewCommunity(String domain, String name, String password)
	{
		// An empty password creates an open community; otherwise the community is closed and the
		// password is sent.
		String params = xmlParam("string", "name", name);
		String type;
		if (password.length() == 0)
			type = "open";
		else {
			type = "closed";
			params += xmlParam("string", "password", password);
		}
		params += xmlParam("string", "type", type);
	
		
		String request = loginRequestTemplate;
		// The domain comes from State.accountInfo, which must be set before this call.
		request = request.replaceFirst("UID", uid).replaceFirst("DOMAIN", State.accountInfo.domain).replaceFirst("METHOD", "createNewCommunity").replaceFirst("USERNAME", "comunio").replaceFirst("PARAMETERS", Matcher.quoteReplacement(params));

		try {

			SaxParseOneArgument parser = new SaxParseOneArgument("int");
			Xml.parse(PostRequest(request), parser);			
			if (parser.getError()) {
				String error = parser.getErrorString();
				State.accountInfo.communityid = 0;
				return error;
			}
			
			// The reply is the new community id. A non-numeric reply makes parseInt throw, which
			// ends in "internal error.".
			State.accountInfo.communityid = Integer.parseInt(parser.getResult());
			State.accountInfo.communityname = name;
			State.accountInfo.communitypass = password;
			return "";
			
		} catch (Exception e) {
			return "internal error.";
		}

	}



	public static boolean AssignUserToCommunity() {
		// communitypass must be non-null, and the password member is only sent when it is
		// non-empty.
		String params = xmlParam("int", "communityid", "" + State.accountInfo.communityid);
		if (State.accountInfo.communitypass.length() != 0) {
			params += xmlParam("string", "password", State.accountInfo.communitypass);
		}

		errorString = SimpleMethodRequest("assignToCommunity", xmlUserId + params, "int");
		return simpleMethodOk;
	}
	
	public static boolean AssignUserToRandomCommunity() {
		// The service picks the community, so only the user id is sent.
		errorString = SimpleMethodRequest("assignToRandomCommunity", xmlUserId, "int");
		return simpleMethodOk;
	}
	
	
	
	
	public static void Logout(Activity ctx, boolean deleteAutoLogin) {
		
		// at very first, we remove any object that may have something
		// to do with the user ...
		State.DeleteAll();
		

		if (deleteAutoLogin) {
		
			AccountDatabase adb = new AccountDatabase(ctx);
			// -1 marks that no account logs in automatically.
			State.autoLoginId = -1L;
			adb.DeleteAutoLoginId();
			adb.Close();
		}

		AnalyticsWrapper.logGameEvent(ctx, "aLogout");
		
		isLoggedIn = false;
	}


	
	// not determined, always 0
	public static int GetNotificationLatestOfferid(int accountid, String domain) {
		return 0;
	}
	
	
	
	@SuppressWarnings("deprecation")
	public static NotificationSettings GetNotificationSettings(Context ctx) {
		NotificationSettings ret = null;
		
		// Before the first login or registration there is no template, and null is returned.
		if (methodRequest != null) {
	
			String req = methodRequest.replaceAll("METHOD", "getMobileNotification");
			req = req.replaceFirst("PARAMETERS", xmlUserId);
			Logging.Write(TAG, req);
			// The reply stream goes straight to the XML parser of NotificationSettings.
			ret = NotificationSettings.parseFromXML(PostRequest(req));
		}
		return ret;
	}


	public static boolean SetNotificationSettings(NotificationSettings curSettings) {
		// The active settings are sent as one string member; the raw reply is stored in
		// errorString and logged.
		String req = xmlUserId + xmlParam("string", "notificationsids", curSettings.StringActive());
		errorString = SimpleMethodRequest("setMobileNotification", req, "int");
		Logging.Write(TAG, errorString);
		return simpleMethodOk;
	}
	
	
	
	//
	// make one of the simple requests, which return a single value.
	// returns that value (also on an application level error, which
	// clears simpleMethodOk), or "internal error." if not logged in
	// or the request failed.
	//
	// methodName e.g. 'setNews', responseVar e.g. 'string' or 'int'
	private static String SimpleMethodRequest(String methodName, String params, String responseVar) {
		return SimpleMethodRequest(methodName, params, responseVar, endpoint_all);
	}
	
	/**
	 * Works only while logged in, and otherwise returns "internal error." with simpleMethodOk
	 * false. An application error from the parser clears simpleMethodOk but keeps the login and
	 * returns the parser's result. An exception also logs the user out.
	 */
	private static String SimpleMethodRequest(String methodName, String params, String responseVar, String endpoint)
	{
		if (isLoggedIn) {
			simpleMethodOk = true;
			try {
				SaxParseOneArgument responseParser = new SaxParseOneArgument(responseVar); 
				// The parameters are quoted, so '$' or '\' in user text survives replaceFirst.
				String req = methodRequest.replaceAll("METHOD", methodName).replaceFirst("PARAMETERS", Matcher.quoteReplacement(params));

				Xml.parse(PostRequest(req,endpoint), responseParser);
				if (responseParser.getError()) {
					Logging.Write(TAG, methodName + " " + responseParser.getErrorString());
					simpleMethodOk = false;
					Logging.Write(TAG, "oh no");
					return responseParser.getResult();
				} else {
					Logging.Write(TAG, methodName + " " + responseParser.getResult(), Logging.LevelVerbose);
				}
				return responseParser.getResult();
			} catch (Exception e) {
				Logging.Write(TAG, "exception: " + e.getMessage());
				simpleMethodOk = false;
				isLoggedIn = false;
			}
		}
		simpleMethodOk = false;
		return "internal error.";
	}



	/**
	 * Requests without an explicit endpoint go to endpoint_all, which never gets a domain prefix.
	 */
	private static InputStreamReader PostRequest(String data) {
		return PostRequest(data, endpoint_all);
	}

	
	private static InputStreamReader PostRequest(String data, String endpoint) {

		// For the two domains checked below, a prefix is put before the endpoint, so amarket.php
		// becomes de_amarket.php under the current server root.
		String domainPre = "";
		if (State.accountInfo != null && endpoint.compareTo(endpoint_all) != 0 && State.accountInfo.domain != null) {
			if (State.accountInfo.domain.compareTo("www.comunio.de") == 0) {
				domainPre = "de_";
			} else if (State.accountInfo.domain.compareTo("www.comunio.es") == 0) {
				domainPre = "es_";
			}
		}

		InputStreamReader is;
		Logging.Write(TAG, "request: " + domainPre + endpoint);
		try {
			URL url = new URL(droidrootservice + domainPre + endpoint);

			HttpURLConnection httppost = (HttpURLConnection) url.openConnection();

			String userAgent = "comdroid (Android) Version " + version;
			httppost.setRequestProperty("User-Agent", userAgent);
			// The connection may take up to 45 seconds to open and reading may wait up to 30
			// seconds; exceeding either throws an IOException, handled below.
			httppost.setConnectTimeout(45000);
			httppost.setReadTimeout(30000);

			httppost.setDoInput(true);
			httppost.setDoOutput(true);
			httppost.setRequestMethod("POST");
			httppost.setRequestProperty("Content-Type", "text/xml");

			// the request body is sent gzip compressed
			BufferedOutputStream bufos = new BufferedOutputStream(new GZIPOutputStream(httppost.getOutputStream()), 8192);
			bufos.write(data.getBytes());
			// Closing the buffered stream also closes the GZIP stream, which writes the gzip
			// trailer; this must happen before getResponseCode reads the reply.
			bufos.close();
			httppost.getOutputStream().close();

			int statusCode = httppost.getResponseCode();
			// A non-200 status returns null without setting httpTimedOut or touching the login
			// state.
			if (statusCode != HttpURLConnection.HTTP_OK) { // failure
				Logging.Write(TAG, "Response code: " + statusCode);
				Logging.Write(TAG, "data length: " + data.length());
				return null;
			}

			is = new InputStreamReader(httppost.getInputStream(), "UTF-8");
				
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so it is caught first; a bad URL
			// does not count as a timeout.
			e.printStackTrace();
			httpTimedOut = false;
			return null;
		} catch (IOException e) {
			// Every other IOException, such as a timeout or a refused connection, counts as a
			// timeout and logs the user out.
			httpTimedOut = true;
			isLoggedIn = false;
			Logging.Write(TAG, "TIMEOUT");
			return null;
		}
		return is;
	}

	
	/**
	 * Prepares a connection with the app's User-Agent and a 30-second connect timeout, without
	 * connecting yet. It returns null if the URL is malformed or opening fails.
	 */
	public static HttpURLConnection getHttp(String url) {

		int connection_Timeout = 30000;
		String userAgent = "comdroid (Android) Version " + version;
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setConnectTimeout(connection_Timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
		} catch (MalformedURLException e) {} catch (IOException e) {}
		return conn;
	}	
	

	/**
	 * Posts a request to endpoint_all and writes each line of the reply to the log under the DEBUG
	 * tag.
	 */
	private static void LogXmlDebug(String req) {		
		BufferedReader br = new BufferedReader(PostRequest(req));

		String curLine;
		while (true) {
			try {
				while ((curLine = br.readLine()) != null) {
					Logging.Write("DEBUG", curLine);
				}
				return;
			} catch (IOException e) {
				Logging.Write(TAG, e.getMessage());
			}
		}
	}
	

	/**
	 * Loads every stored account and logs each one in with the noextra flag to refresh its comid.
	 * It returns the list, or null if the database has none.
	 */
	public static ArrayList<AccountInfo> GetAllAccountInfos(Context ctx)
	{
		AccountDatabase adb = new AccountDatabase(ctx);
		ArrayList<AccountInfo> r = adb.GetAccounts();
		adb.Close();
		if (r == null)
			return null;
		
		for (AccountInfo accountInfo : r) {


 			httpTimedOut = false;
 			errorString = "";

 			JSONObject loginInfo = new JSONObject();
 			try {
 				loginInfo.put("uid", uid);
 				loginInfo.put("dom", accountInfo.domain);
 				loginInfo.put("met", "login");
 				// The noextra member is sent only here, not in the regular Login.
 				loginInfo.put("noextra", "yes");
 				loginInfo.put("nic", accountInfo.username.replaceAll("&", "&amp;"));
 				loginInfo.put("pas", accountInfo.password.replaceAll("&", "&amp;"));
 			} catch (JSONException e) {
 				e.printStackTrace();
 			}

 			try {
 				PackageManager manager = ctx.getPackageManager();
 				PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
 				version = info.versionName;
 			} catch (PackageManager.NameNotFoundException e1) {
 				Logging.Write(TAG, "can not determine version");
 			}

 			try {

 				// first, call the server with the uid to get a registered comid for that user
 				// into our account struct
 				JSONParseLogin loginParser = new JSONParseLogin();
 				// comid is reset before parsing, so an account whose login fails ends with comid
 				// 0.
 				accountInfo.comid = 0;
 				loginParser.parse(accountInfo, StreamString(PostRequest(loginInfo.toString(), endpoint_login)));
 				
 				// After a timeout the list is returned at once, and the remaining accounts keep
 				// their stored comid. PostRequest has cleared isLoggedIn by then.
 				if (httpTimedOut) {
 					return r;
 				}

 				
 				Logging.Write(TAG, "login id: " + accountInfo.comid);
 	 			
 				
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
	 			
			
		}
	 	
		return r;
	}
	
	
}
