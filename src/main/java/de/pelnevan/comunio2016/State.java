/*
 * Holds the app's process-wide session state in static fields: the logged-in account, cached
 * market, team, leaderboard and search lists, and the license flags. Merge helpers match players
 * by id to fold one server list into another. Screens read and write these fields directly, and
 * DeleteAll resets them on logout. The class also builds shared UI: the action bar header and the
 * navigation drawer, whose clicks start the activity chosen by GetIntentFromId, sometimes after an
 * interstitial ad. Connection-error handlers log out and restart at SplashScreen, and
 * DetermineLocale picks the ad service from the device language and the account.
 */
package de.pelnevan.comunio2016;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import de.guj.ems.mobile.sdk.views.GuJEMSAdView;
import de.pelnevan.comunio2016.compat.ActivityBase;
import de.pelnevan.comunio2016.data.GuJPlayingField;
import de.pelnevan.comunio2016.data.NavDrawerItem;
import de.pelnevan.comunio2016.data.NavDrawerItemAdapter;
import de.pelnevan.comunio2016.data.PlayingSchedule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class State
{	
	public static final int LogLevel = 2;
	
	// Server related states
	public static final boolean logging = false; // Turn on or off logging
	public static final String SERVER_URL = "http://server.example";

	// Game type, used for filtering of players
	public static final int typeSoccer = 0;
	public static final int typeRacing = 1;
	public static final int typeWinter = 2;	


	/**
	 * Account tiers compared with accountInfo.playerType; any value other than playerBasic makes
	 * licenseAll and licenseAny grant every license flag.
	 */
	public static final int playerBasic = 0;
	public static final int playerPlus = 1;
	public static final int playerPro = 2;
	
	public static final int ADS_MODE_NORMALPAGE = 0;
	public static final int ADS_MODE_STARTPAGE = 1;
	public static GuJPlayingField gujplayingfield = null;
	public static final boolean gujplayingfieldEnabled = false;
	public static final boolean admob = true; // enable/disable all advertisement
	public static final boolean testad = false;
	public static final boolean licensecheck = true; // enable/disable google play licence check
	public static final boolean cookieWarning = true; // enable/disable cookie warning
	/**
	 * Possible values of adservice; DetermineLocale chooses one, and FillNavigationDrawer and
	 * AddGUJPlayfieldAds branch on it.
	 */
	public static final int ADS_BY_ADMOB = 0;
	public static final int ADS_BY_GUJ = 1;
	public static final int ADS_BY_MOBUSI = 2;
	public static final int ADS_BY_TAPPX = 3;
	public static final int tappx_perc = 100;
	/**
	 * Stays ADS_BY_GUJ until DetermineLocale overwrites it.
	 */
	public static int adservice = ADS_BY_GUJ;
	/**
	 * String resource id of the drawer item last navigated to, or -1 before the first navigation;
	 * OnConnErrorRetry passes it to SplashScreen so the user lands on the same screen again.
	 */
	private static int currentViewId = -1;
	
	public static final boolean debugInfonline = false; //turn on logging of infonline actions
	public static final boolean activateInfonline = true; //turn on infonline
	public static String gcmToken;

	
	//--------------Store Licenses-----------------
	public static boolean licenseUserHasSingleItemInsteadOFBundle = false;
	/**
	 * Cleared by DeleteAll and forced true by licenseAll and licenseAny for non-basic accounts.
	 */
	public static boolean licensePlayerStatus = false;
	public static boolean licensePlayerStatistics = false;
	public static boolean licensePlayerLastPoints = false;
	
	// some general parameters
	public static String currentSeason = "2080";
	public static File imageDir = null;
	/**
	 * Set by SetCacheDir to a path ending in a slash; trimCache does nothing while it is null.
	 */
	public static String cacheDir = null;
	public static String currentTabTag = "account";
	/**
	 * Reset to the empty string by DeleteAll.
	 */
	public static String loginId_ = "";
	/**
	 * Null means not logged in; the helpers here check it before reading account fields.
	 */
	public static AccountInfo accountInfo = null;
	public static ArrayList<AccountInfo> accountList = new ArrayList<AccountInfo>();
	
	// news data
	public static Vector<ComNewsEntry> comNews = null;
	
	// market data
	public static ArrayList<Player> comMarketPlayers = null;
	public static ArrayList<Player> comOwnPlayers = null;
	public static ArrayList<Player> comOffersToUser = null;
	public static ArrayList<Player> comSearchPlayers = null;

	// leaderboard and prediction data
	public static ArrayList<Manager> leaderboardTotal = null;
	public static ArrayList<Manager> leaderboardLastday = null;
	public static ArrayList<Manager> leaderboardLive = null;
	public static ArrayList<Manager> leaderboardPrediction = null;
	
	/**
	 * MergeSubstitutes and getPlayerFromOwnTeam work on this list.
	 */
	public static ArrayList<Player> ownTeam = null;
	public static ArrayList<Player> otherTeam = null;
	public static ArrayList<Player> livePoints = null;
	public static ArrayList<CommunityInfo> comSearchResults = null;
	/**
	 * Never null: created here and replaced by a fresh instance in DeleteAll rather than set to
	 * null.
	 */
	public static PlayingSchedule playingSchedule = new PlayingSchedule();
	public static ArrayList<Transfer> transferHistory = null;
			
	// Number of players per position
	public static int numDef = 0;
	public static int numMid = 0;
	public static int numStr = 0;
	public static int numGoa = 0;	
	public static int gameType = 0;
	// locale
	public static String locale = "";	
	public static long autoLoginId = -1;
	public static long lastActionTime = 0;
	
	// parameters for navigation drawer
	public static int currentNavDrawerSelectionId = -1;
	/**
	 * Child index of the highlighted drawer row; together with the id above, -1 meaning no row
	 * highlighted yet.
	 */
	public static int currentNavDrawerSelectionPos = 0;

	/**
	 * Returns true only when all three license flags are set. For a non-basic account, or the
	 * username sample_manager, it first sets all three flags, so calling it changes the shared
	 * flags. Example: a basic account with only licensePlayerStatus set returns false.
	 */
	public static boolean licenseAll()
	{
		boolean retval = true;
		if (accountInfo != null) {
			// if we already know that we are not a basic member, assume all licenses
			if (accountInfo.playerType != playerBasic) {
				licensePlayerStatus = true;
				licensePlayerStatistics = true;
				licensePlayerLastPoints = true;
			}
			if (accountInfo.username != null && accountInfo.username.compareTo("sample_manager") == 0) {
				licensePlayerStatus = true;
				licensePlayerStatistics = true;
				licensePlayerLastPoints = true;
			}
		}
		if (licensePlayerStatus == false || licensePlayerStatistics == false || licensePlayerLastPoints == false)
			retval = false;
		return retval;
	}

	/**
	 * Like licenseAll but true when at least one flag is set. The sample_manager username is not
	 * checked here, so for a basic account with no flags it returns false unless licenseAll
	 * already set them.
	 */
	public static boolean licenseAny()
	{
		boolean retval = true;
		if (accountInfo != null) {
			// if we already know that we are not a basic member, assume all licenses
			if (accountInfo.playerType != playerBasic) {
				licensePlayerStatus = true;
				licensePlayerStatistics = true;
				licensePlayerLastPoints = true;
			}
		}
		if (licensePlayerStatus == false && licensePlayerStatistics == false && licensePlayerLastPoints == false)
			retval = false;
		return retval;
	}
	
	
	/**
	 * Returns false when no account is loaded, so the logged-out state does not count as basic.
	 */
	public static boolean isBasicPlayer()
	{
		if (accountInfo != null) {
			if (accountInfo.playerType == playerBasic) {
				return true;
			}
		}
		return false;
	}
	
	// set locale
	public static void DetermineLocale()
	{
		// Only the language code is used, e.g. de on a German device. Without an account, de maps
		// to ADS_BY_GUJ, es to ADS_BY_MOBUSI and any other language to ADS_BY_TAPPX. With an
		// account, its per-language values win, so the result depends on whether this runs before
		// or after login.
		locale = Locale.getDefault().getLanguage();
		if (accountInfo == null) {		
			if (locale.startsWith("de"))
				adservice = ADS_BY_GUJ;
			else if (locale.startsWith("es"))
				adservice = ADS_BY_MOBUSI;
			else // all other languages
				adservice = ADS_BY_TAPPX;
		} else {
			if (locale.startsWith("de"))
				adservice = accountInfo.adservice_de;
			else if (locale.startsWith("es"))
				adservice = accountInfo.adservice_es;
			else
				adservice = accountInfo.adservice;
		}
	}

	/**
	 * Returns session state to logged out; fields not cleared here, such as comSearchResults,
	 * accountList and comSearchPlayers, keep their values.
	 */
	public static void DeleteAll()
	{
		accountInfo = null;
		comNews = null;
		comMarketPlayers = null;
		comOwnPlayers = null;
		comOffersToUser = null;
		leaderboardTotal = null;
		leaderboardLastday = null;
		leaderboardLive = null;
		leaderboardPrediction = null;
		// Kept in step with leaderboardPrediction being set to null above.
		ActivityLeaderboard.LeaderboardFragment.LeaderboardPredictionIsFilled = false;
		ownTeam = null;
		otherTeam = null;
		playingSchedule = new PlayingSchedule();
		transferHistory = null;
		loginId_ = "";
		licensePlayerStatus = false;
		licensePlayerStatistics = false;
		licensePlayerLastPoints = false;
		
		// After this, the next drawer click treats no row as highlighted.
		currentNavDrawerSelectionId = -1;
		currentNavDrawerSelectionPos = 0;
	}
	
	/**
	 * When logged out, inflates the generic header with the not-logged-in text and hides its
	 * button, ignoring the button argument; otherwise the account builds the header.
	 */
	public static ViewGroup GetAccountInfoLayout(Context ctx, String button)
	{
		ViewGroup layout = null;
		if (accountInfo == null) {
			layout = (ViewGroup)ViewGroup.inflate(ctx, R.layout.header, null);
			((TextView)layout.findViewById(R.id.HeaderUsername)).setText(R.string.NotLoggedIn);
			layout.findViewById(R.id.HeaderButton).setVisibility(View.INVISIBLE);
		} else
			layout = accountInfo.GetAsHeaderLayout(ctx, button);		
		return layout;
	}
	
	/**
	 * Linear search for the first player with this id; returns its index, or -1 when absent.
	 * thelist must not be null.
	 */
	public static int ContainsId(int id, ArrayList<Player> thelist)
	{
		int res = -1;
		for (int i = 0, total=thelist.size(); i<total; i++) {
			if (id == thelist.get(i).id) {
				res = i;
				break;
			}
		}	
		return res;
	}
	
	/**
	 * Marks every player in the list as on the market; a null list is ignored.
	 */
	public static void SetOnMarket(ArrayList<Player> players)
	{
		if (players != null) {
			for (int i=0; i<players.size(); i++) {
				players.get(i).onmarket = true;
			}
		}
	}
	
	/**
	 * For each offer, a market player with the same id takes its offer fields only while its
	 * offerStatus is none, so an existing offer is kept. An offer for a player not on the market
	 * list is appended and flagged informationFromOffer; MergeOwnPlayersFromMarket checks that
	 * flag. Nothing happens if either list is null.
	 */
	public static void MergeOffersToMarketPlayers(ArrayList<Player> offers)
	{
		if (comMarketPlayers != null && offers != null) {
			for (int i=0; i<offers.size(); i++) {
				Player o = offers.get(i);
				int mid = ContainsId(o.id, comMarketPlayers);
				if (mid != -1) {					
					Player p = comMarketPlayers.get(mid);
					if (p.offerStatus == Player.tra.none) {
						p.dateOfOffer = o.dateOfOffer;
						p.dateofOfferChange = o.dateofOfferChange;
						p.offer = o.offer;
						p.offerBy = o.offerBy;
						p.offerById = o.offerById;
						p.offerId = o.offerId;
						p.offerStatus = o.offerStatus;
						p.offerStatusString = o.offerStatusString;
						comMarketPlayers.set(mid, p);												
					}
				} else { // put it to the market list
					o.informationFromOffer = true;
					comMarketPlayers.add(o);
				}
			}
		}		
	}
	
	/**
	 * Works in the other direction from MergeOffersToMarketPlayers: offers with a matching market
	 * player take its position, points, team, value, price and owner. Offers without a match keep
	 * their own values.
	 */
	public static void MergeMarketInfoToOffers()
	{
		if (comMarketPlayers != null && comOffersToUser != null) {
			for (int i=0; i<comOffersToUser.size(); i++) {
				Player o = comOffersToUser.get(i);
				int mid = ContainsId(o.id, comMarketPlayers);
				if (mid != -1) {
					Player p = comMarketPlayers.get(mid);
					o.position = p.position;
					o.points = p.points;
					o.team = p.team;
					o.value = p.value;
					o.price = p.price;
					o.owner = p.owner;
					comOffersToUser.set(i, o);
				}
			}
		}		
	}
	
	/**
	 * Sets numInList to each market player's current index; e.g. the third entry gets 2. Call it
	 * after the list grows or is reordered.
	 */
	public static void ReplaceNumbering()
	{
		if (comMarketPlayers != null) {
			for (int i=0; i<comMarketPlayers.size(); i++)
				comMarketPlayers.get(i).numInList = i;
		}
	}
	
	/**
	 * Lineup players missing from team are skipped. For matches, inlineup, substitute and
	 * last_points are always overwritten. The team's status is replaced only while it is ok, so a
	 * non-ok status already in team is kept. status_info is copied only when non-empty, and
	 * scoreType only when not none.
	 */
	public static void MergeOwnPlayersAndLineup(ArrayList<Player> team, ArrayList<Player> lineup)
	{
		if (team != null && lineup != null) {
			for (int i=0; i<lineup.size(); i++) {
				Player o = lineup.get(i);
				int id = ContainsId(o.id, team);
				if (id != -1) {					
					Player p = team.get(id);
					p.inlineup = o.inlineup;
					p.substitute = o.substitute;
					p.last_points = o.last_points;
					if (p.status == Player.sta.ok)
						p.status = o.status;
					if (o.status_info.length() > 0)
						p.status_info = o.status_info;
					if (o.scoreType != Player.scoretype.none)
						p.scoreType = o.scoreType;
					team.set(id, p);												
				}		
			}
		}
	}
	
	/**
	 * id is the owner id compared with ownerId, not a player id. Team players also on the market
	 * take its offer fields. A market player missing from team is added when this owner has it on
	 * the market and it did not come from an offer. With considerOffers, it is also added when
	 * owned by id and its offer is not processed, and it is then marked onmarket.
	 */
	public static void MergeOwnPlayersFromMarket(ArrayList<Player> team, int id, boolean considerOffers)
	{		
		if (team != null && comMarketPlayers != null) {
			for (int i=0; i<comMarketPlayers.size(); i++) {
				Player o = comMarketPlayers.get(i);
				int tid = ContainsId(o.id, team);
				if (tid != -1) {
					Player p = team.get(tid);
					p.dateOfOffer = o.dateOfOffer;
					p.dateofOfferChange = o.dateofOfferChange;
					p.offerStatus = o.offerStatus;
					p.offerStatusString = o.offerStatusString;
					p.offerId = o.offerId;
					p.offerBy = o.offerBy;
					p.offerById = o.offerById;
					p.offer = o.offer;
					team.set(tid, p);
				} else if (o.ownerId == id && o.onmarket && !o.informationFromOffer) {
					team.add(o);
				} else if (considerOffers && o.ownerId == id && o.offerStatus != Player.tra.processed) {
					o.onmarket = true;
					team.add(o);
				}				
			}
			// Order after the merge follows Player's natural ordering, not insertion order.
			Collections.sort(team);
		}
	}
	
	/**
	 * For each team player with a live entry of the same id, last_points is taken unless it is
	 * Player.invalid and scoreType unless it is none. Goals and cards are always taken. Team
	 * players without a live entry stay unchanged.
	 */
	public static void MergeLivePoints(ArrayList<Player> team, ArrayList<Player> livepoints)
	{
		if (team != null && livepoints != null) {
			for (int i=0; i<team.size(); i++) {
				Player o = team.get(i);
				int tid = ContainsId(o.id, livepoints);
				if (tid != -1) {
					Player p = livepoints.get(tid);
					if (p.last_points != Player.invalid)
						o.last_points = p.last_points;
					if (p.scoreType != Player.scoretype.none)
						o.scoreType = p.scoreType;
					o.last_goals = p.last_goals;
					o.last_red = p.last_red;
					o.last_yellow = p.last_yellow;
					team.set(i, o);
				}
			}
		}
	}
	
	/**
	 * Returns one toString per community result in list order, or null rather than an empty array
	 * when no results are stored.
	 */
	public static String[] SearchResultCommunityStrings()
	{
		String[] res = null;
		if (comSearchResults != null)
		{
			res = new String[comSearchResults.size()];
			for (int i=0; i<comSearchResults.size(); i++) {
				res[i] = comSearchResults.get(i).toString();
			}
		}
		return res;
	}
	
	/**
	 * Case-insensitive exact name match returning the first hit's community id; 0 means not found
	 * or no results. name must not be null.
	 */
	public static int SearchResultsContain(String name)
	{
		if (comSearchResults != null)
		{
			for (int i=0; i<comSearchResults.size(); i++) {
				if (name.compareToIgnoreCase(comSearchResults.get(i).name) == 0)
					return comSearchResults.get(i).id;
			}
		}		
		return 0; // invalid
	}
	
	/**
	 * Flags matching ownTeam players as substitutes and logs each one. The flag is never cleared
	 * here, so flags from earlier calls remain. isCurrent is set on every incoming entry, matched
	 * or not.
	 */
	public static void MergeSubstitutes(ArrayList<Player> substitutes)
	{
		if (ownTeam != null && substitutes != null)
		{
			for (int i=0; i<substitutes.size(); i++) {				
				Player o = substitutes.get(i);
				o.isCurrent = true;
				int id = ContainsId(o.id, ownTeam);
				if (id != -1) {
					Player p = ownTeam.get(id);
					p.substitute = true;
					ownTeam.set(id, p);
					Logging.Write("STATE", "substitute: " + p.toString());
				} else {
					Logging.Write("STATE", "substitute not found: " + o.name);
				}
			}
		}
	}
	
	/**
	 * Returns the instance held in ownTeam, so changes to it show in the team list; null when
	 * there is no team or no match.
	 */
	public static Player getPlayerFromOwnTeam(int id)
	{
		if (ownTeam != null) {			
			for (int i=0; i<ownTeam.size(); i++) {
				if (ownTeam.get(i).id == id)
					return ownTeam.get(i);
			}
		}
		return null;
	}
	
    /**
     * Removes the whole cache directory, the directory itself included, not only its contents. Any
     * exception is caught and ignored.
     */
    public static void trimCache() {
        try {
        	if (cacheDir != null) {
        		File dir = new File(cacheDir);
        		if (dir != null && dir.isDirectory()) {
        			deleteDir(dir);
        		}
        	}
        } catch (Exception e) {}
    }

    /**
     * Deletes depth-first: it stops and returns false at the first child that cannot be deleted,
     * then deletes dir itself. For a plain file the loop is skipped and only the file is deleted.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }
    
	/**
	 * With fillWithAccountDetails, shows the custom action bar with username, balance and domain
	 * logo, or placeholder text when logged out; otherwise shows the plain title and app icon. Up
	 * navigation is only ever enabled here, never turned off.
	 */
	public static void SetTitleBar(AppCompatActivity parent, boolean fillWithAccountDetails, boolean homeasup)
	{
		ActionBar actionBar = parent.getSupportActionBar();
		if (actionBar != null) {
			if (fillWithAccountDetails) {
				actionBar.setCustomView(R.layout.actionbar);
				TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.textName);
				// An account without a username counts as invalid: all state is cleared, so the
				// logged-out branch below runs.
				if (accountInfo != null && accountInfo.username == null)
					DeleteAll();
				if (accountInfo == null) {
					text.setText("Not logged in");
					TextView text1 = (TextView) actionBar.getCustomView().findViewById(R.id.textBudget);
					text1.setText("");
				} else {
					text.setText(accountInfo.username);
					TextView text1 = (TextView) actionBar.getCustomView().findViewById(R.id.textBudget);
					text1.setText(accountInfo.getBalanceAsString());
					ImageView iv = (ImageView) actionBar.getCustomView().findViewById(R.id.imageLogo);
					iv.setImageResource(ComunioParser.domainInfo.imageID(accountInfo.domain));
				}
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			} else {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME);
				actionBar.setIcon(R.drawable.icon);
			}
			if (homeasup) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}
	
	// set button listeners for navigation drawer
	public static void FillNavigationDrawer(ActivityBase parent)
	{
		// Does nothing when logged out. With ADS_BY_GUJ and an isHome extra, shows the home
		// interstitial and removes the extra, so later calls on the same intent skip it.
		if (accountInfo != null) {
			if (adservice == ADS_BY_GUJ) {
				boolean isHome = parent.getIntent().getBooleanExtra("isHome", false);
				if (isHome) {
					parent.StartAdInterstitial(ActivityAccount.class, R.id.interstitial_home);
					parent.getIntent().removeExtra("isHome");
				}
			}
			TextView tv = (TextView)parent.findViewById(R.id.TextPlayerName);
			tv.setText(accountInfo.fullname);
			tv = (TextView)parent.findViewById(R.id.TextCommunityName);
			tv.setText(accountInfo.communityname);
			View v = parent.findViewById(R.id.LinearLayoutPlusStore);
			v.setOnClickListener(new OnClickBuyLicense(parent));
			// The store entry is hidden once every license is held; licenseAll may set the flags
			// as a side effect here.
			if (licenseAll())
				v.setVisibility(View.GONE);
			// features
			ListView list = (ListView)parent.findViewById(R.id.left_drawer_list);
			// Each item's id is its string resource id; the click handler and GetIntentFromId
			// depend on that id. Admin appears only for admin accounts, just before Logout.
			List<NavDrawerItem> objects = new ArrayList<NavDrawerItem>();
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.News), R.string.News, R.drawable.buttonnews));
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.Leaderboard), R.string.Leaderboard, R.drawable.buttonscore));
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.PredictionGame), R.string.PredictionGame, R.drawable.buttonpredictiongame));
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.Lineup), R.string.Lineup, R.drawable.buttonlineup));
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.Market), R.string.Market, R.drawable.buttonmarket));		
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.Settings), R.string.Settings, R.drawable.buttonsettings));		
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.About), R.string.About, R.drawable.buttonabout));
			if (accountInfo.isAdmin) {
				objects.add(new NavDrawerItem(parent.getResources().getString(R.string.Admin), R.string.Admin, R.drawable.buttonadmin));
			}
			objects.add(new NavDrawerItem(parent.getResources().getString(R.string.Logout), R.string.Logout, R.drawable.buttonlogout));				
			list.setAdapter(new NavDrawerItemAdapter(parent, objects));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
					NavDrawerItemAdapter adapter = (NavDrawerItemAdapter)adapterView.getAdapter();
					// The item id also serves as a view id: findViewById(id) below expects each
					// row to carry it.
					final int id = (int)adapter.getItemId(position);
					// With no recorded selection, the first visible child row is reset to the
					// normal colour; otherwise the row with the previous id is reset.
					if (currentNavDrawerSelectionId == -1) {
						View group = adapterView.getChildAt(0);
						group.setBackgroundColor(parent.getResources().getColor(R.color.menubackgroundgreen));
					} else {
						Logging.Write("debug", "here: " + currentNavDrawerSelectionId);
						View group = adapterView.findViewById(currentNavDrawerSelectionId);
						group.setBackgroundColor(parent.getResources().getColor(R.color.menubackgroundgreen));
					}
			    	View group = adapterView.findViewById(id);
			    	group.setBackgroundColor(parent.getResources().getColor(R.color.menuselectgreen));
			    	// Finds the child index of the newly selected row; getChildCount only covers
			    	// rows currently laid out.
			    	for (int i=0; i<adapterView.getChildCount(); i++) {
			    		if (adapterView.getChildAt(i).getId() == id)
			    			currentNavDrawerSelectionPos = i;
			    	}
			    	currentNavDrawerSelectionId = id;
			    	Logging.Write("NavDrawer", "Setting currentNavDrawerId to " + id);
					// Launches from here store the drawer position in the activity extra, so
					// clicking the row of the current screen only closes the drawer.
					int curid = parent.getIntent().getIntExtra("activity", -1);
					if (curid == position) {
						DrawerLayout dl = (DrawerLayout)parent.findViewById(R.id.drawer_layout);
						if (dl != null) dl.closeDrawers();
					} else {
						// OnLeaveActivity can stop the navigation; when it returns false, nothing
						// happens.
						if (parent.OnLeaveActivity()) {
							Intent res = null;
							boolean finish = false;
							boolean showInterstitial = false;
							res = GetIntentFromId(parent, id);
							// Logout clears the session and shows an interstitial: the GuJ one, or
							// a preloaded AdMob one for ADS_BY_ADMOB or ADS_BY_MOBUSI. It then
							// restarts at SplashScreen with the account view forced and finishes
							// this activity. Ids with no mapped activity fall back to News.
							if (id == R.string.Logout) {
								ComunioParser.Logout(parent, true);
								if (adservice == ADS_BY_GUJ) {
									parent.StartAdInterstitial(ActivityAccount.class, R.id.interstitial_cat);
								} else if (adservice == ADS_BY_ADMOB || adservice == ADS_BY_MOBUSI) {
									if (SplashScreen.interstitial != null && SplashScreen.interstitial.isLoaded()) {
										showInterstitial = true;
									}
								}
								finish = true;
								res = new Intent(parent, SplashScreen.class);
								res.putExtra("forceAccountView", true);
							} else if (res == null)
								res = new Intent(parent, ActivityNews.class);
							if (res != null) {
								DrawerLayout dl = (DrawerLayout)parent.findViewById(R.id.drawer_layout);
								if (dl != null)
									dl.closeDrawers();
								// With a loaded interstitial, the navigation waits until the ad is
								// closed; this path adds no activity extra.
								if (showInterstitial) {
									// Holds the intent and finish flag for the moment the ad is
									// closed.
									class AdClosedListener extends AdListener {
										public Intent res = null;
										public boolean finish = false;
										public AdClosedListener(Intent res, boolean finish) {
											super();
											this.res = res;
											this.finish = finish;
										}
										@Override
										public void onAdClosed() {
											parent.startActivity(res);
											if (finish)
												parent.finish();
										}
									}
									SplashScreen.interstitial.setAdListener(new AdClosedListener(res, finish));
									SplashScreen.interstitial.show();
								} else {
									res.putExtra("activity", position);
									parent.startActivity(res);
									if (finish)
										parent.finish();
								}
								// Remembered for OnConnErrorRetry.
								currentViewId = id;
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Logs out without forcing the account view and restarts through SplashScreen at the last
	 * drawer destination, or News when there is none. Closes the drawer if present and finishes
	 * the current activity.
	 */
	public static void OnConnErrorRetry(final Activity parent)
	{
		ComunioParser.Logout(parent, false);
		Intent res = new Intent(parent, SplashScreen.class);
		res.putExtra("forceAccountView", false);
		DrawerLayout dl = (DrawerLayout)parent.findViewById(R.id.drawer_layout);
		if (dl != null)
			dl.closeDrawers();
		if (currentViewId != -1)
			res.putExtra("activity", currentViewId);
		else
			res.putExtra("activity", R.string.News);
		parent.startActivity(res);
		parent.finish();		
	}
	
	/**
	 * Same restart as OnConnErrorRetry, but it forces the account view and always targets News.
	 */
	public static void OnConnErrorLogout(final Activity parent)
	{
		ComunioParser.Logout(parent, false);
		Intent res = new Intent(parent, SplashScreen.class);
		res.putExtra("forceAccountView", true);
		DrawerLayout dl = (DrawerLayout)parent.findViewById(R.id.drawer_layout);
		if (dl != null)
			dl.closeDrawers();
		res.putExtra("activity", R.string.News);
		parent.startActivity(res);
		parent.finish();		
	}
	
	/**
	 * Acts only for ADS_BY_GUJ. Each side container found in myView gets an ad view once. If the
	 * container already holds the instance id, it is left alone; otherwise its children are
	 * removed and a new ad view with that id is added, so repeated calls do not stack ads.
	 */
	public static void AddGUJPlayfieldAds(Activity parent, View myView) {
		
		if (adservice == ADS_BY_GUJ) {
			ViewGroup lViewGroup = (ViewGroup) myView.findViewById(R.id.AdContainerPlayfieldLeft);
			if (lViewGroup != null) {
				View v = lViewGroup.findViewById(R.id.AdInstancePlayfieldLeft);
				if (v == null) {
					GuJEMSAdView mAdLeft = new GuJEMSAdView( parent, null, null, null, R.layout.adbargujplayfieldleft);
					lViewGroup.removeAllViews();
					mAdLeft.setId(R.id.AdInstancePlayfieldLeft);
					lViewGroup.addView(mAdLeft);
				}
			}
			lViewGroup = (ViewGroup) myView.findViewById(R.id.AdContainerPlayfieldRight);
			if (lViewGroup != null) {
				View v = lViewGroup.findViewById(R.id.AdInstancePlayfieldRight);
				if (v == null) {
					GuJEMSAdView mAdRight = new GuJEMSAdView( parent, null, null, null, R.layout.adbargujplayfieldright);
					lViewGroup.removeAllViews();
					mAdRight.setId(R.id.AdInstancePlayfieldRight);
					lViewGroup.addView(mAdRight);
				}
			}
		}		
	}
	
	/**
	 * Maps drawer string ids to activities and stores the id in the activity extra. Logout and
	 * unknown ids return null, which the drawer click handler deals with itself.
	 */
	public static Intent GetIntentFromId(Activity parent, int id)
	{
		Intent res = null;
		switch (id) {
			case R.string.Admin:
				res = new Intent(parent, ActivityAdmin.class);
				break;
			case R.string.About:
				res = new Intent(parent, ActivityAbout.class);
				break;
			case R.string.Market:
				res = new Intent(parent, ActivityMarket.class);
				break;
			case R.string.News:
				res = new Intent(parent, ActivityNews.class);
				break;
			case R.string.Settings:
				res = new Intent(parent, ActivitySettings.class);
				break;
			case R.string.Lineup:
				res = new Intent(parent, ActivityLineup.class);
				break;
			case R.string.Leaderboard:
				res = new Intent(parent, ActivityLeaderboard.class);
				break;
			case R.string.PredictionGame:
				res = new Intent(parent, ActivityPredictionGame.class);
				break;
		}
		if (res != null)
			res.putExtra("activity", id);
		return res;
	}
	
	/**
	 * On Android M and later the path is under the app's internal files directory; on earlier
	 * versions it is under external storage in Android/data/<package>/cache/. Both paths end with
	 * a slash.
	 */
	@SuppressLint("SdCardPath")
	public static void SetCacheDir(Context ctx)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			File root = ctx.getFilesDir();
			cacheDir = root.getAbsolutePath() + "/cache/";
		}
		else {
			File root = Environment.getExternalStorageDirectory();
			cacheDir = root.getAbsolutePath() + "/Android/data/" + ctx.getApplicationInfo().packageName + "/cache/";
		}
	}
}
