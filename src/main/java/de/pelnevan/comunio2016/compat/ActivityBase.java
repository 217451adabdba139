package de.pelnevan.comunio2016.compat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.tappx.TAPPXAdBanner;

import de.guj.ems.mobile.sdk.controllers.InterstitialSwitchReceiver;
import de.guj.ems.mobile.sdk.views.GuJEMSAdView;
import de.pelnevan.comunio2016.AnalyticsWrapper;
import de.pelnevan.comunio2016.ComdroidApplication;
import de.pelnevan.comunio2016.ComunioParser;
import de.pelnevan.comunio2016.DialogAlert;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;
import de.pelnevan.comunio2016.SplashScreen;
import de.pelnevan.comunio2016.State;

import java.util.Calendar;
import java.util.Random;

/**
 * Base Activity Class.
 *
 * Activities derive from one of two basic types:
 * Tab Activity will show different views in tabs.
 *          Different tabs can be attached using "AddFragment"
 *
 * NoTab Activity will just show one view
 *
 * Supported functions:
 * - Ad Banner
 * - Cookie Warning
 * - Navigation Drawer
 *          Enabled by setting "showNav"
 */
public abstract class ActivityBase extends ActionBarActivity {
    // session timeout in seconds, after which the start screen is shown again
    private static final long timeout = 300;

    // content wrapper values, loaded once from resources
    public static int IdContentWrapper1 = 0;
    public static int IdContentWrapper2 = 0;
    public static int IdContentWrapper3 = 0;

    // tag for this class
    private static final String TAG = ActivityBase.class.getSimpleName();

    // the tappx key
    private static final String TAPPX_KEY = "YOUR_TAPPX_KEY";

    /**
     * a AnalyticsWrapper object to log events in activity lifecycle
     */
    protected AnalyticsWrapper analytics;

    ActionBarDrawerToggle mDrawerToggle = null;
    public Bundle userData = null; // user data of this activity

    // update of activity
    protected ProgressDialog pd = null; // progress dialog
    protected boolean finalized = false; // if activity is done loading data
    protected boolean update = false; // if activity wants to update

    // variables to control the view
    protected boolean showAd = true; // should a ad bar be shown?
    protected boolean showCookieWarning = true; // should a cookie warning be shown?
    protected boolean checkForTimeout = true; // should the session timeout be checked?

    protected int showAdMode = State.ADS_MODE_NORMALPAGE; // mode passed on to the ad banner

    protected boolean showNav = true; // should the navigation drawer be shown?
    protected boolean showNavTablet = true; // should the navigation drawer be shown
                                            // if we have two space

    protected boolean execBackgroundThread = true; // should the batch job be executed
                                                   // to load data

    protected boolean homeisup = true; // is this activity under the home activity
    protected boolean showActionBar = true; // should the action bar shown

    // ads
    public PublisherAdView tappXBanner = null;
    public PublisherAdView mobusiBanner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onResume starts FillData only while finalized is false, so a newly created activity
        // always loads its data on first resume.
        finalized = false;
        super.onCreate(savedInstanceState);

        // Zero means the wrappers are not loaded yet, so the resources are read once per process
        // and the values are shared by all activities.
        if (IdContentWrapper1 == 0)
        {
            IdContentWrapper1 = getResources().getInteger(R.integer.contentwrap1);
            IdContentWrapper2 = getResources().getInteger(R.integer.contentwrap2);
            IdContentWrapper3 = getResources().getInteger(R.integer.contentwrap3);
        }

        /* set locale */
        State.DetermineLocale();

        // Each created activity starts with an empty userData bundle, so values from a previous
        // instance are not carried over.
        userData = new Bundle();

        /* set up analytics tracker */
        ComdroidApplication application = (ComdroidApplication) getApplication();
        analytics = application.getAnalytics();
    }

    /**
     * Must run after setContentView, because it looks up R.id.AdBar, the drawer and the navigation
     * views, and an AdBar missing from the layout fails here.
     */
    protected void CreateBaseView() {
        if (showAd) {
            /* ad banner support */
            AddAdBanner((ViewGroup) findViewById(R.id.AdBar),showAdMode);

            if (showCookieWarning) {
                /* cookie warning support */
                AddCookieWarning(this, (ViewGroup) findViewById(R.id.AdBar));
            }
        } else {
            // hide ad container
            findViewById(R.id.AdBar).setVisibility(View.GONE);
        }

        // prepare everything for menu
        if (showNav || showNavTablet) {
            State.FillNavigationDrawer(this);
        }

        // drawer_layout_full only exists in the two-pane layout; there the activity is not shown
        // as lying under home, and the side drawer is hidden unless showNavTablet is set.
        if (findViewById(R.id.drawer_layout_full) != null)
        {
            homeisup = false;

            if (!showNavTablet)
                findViewById(R.id.left_drawer).setVisibility(View.GONE);
        }

        if (showNav) {
            // enable navigation drawer toggle
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            if (mDrawerLayout != null) {
                /* construct drawer toggle */
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

                    /** Called when a drawer has settled in a completely closed state. */
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        getSupportActionBar().setTitle(getTitle());
                    }

                    /** Called when a drawer has settled in a completely open state. */
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        getSupportActionBar().setTitle(getTitle());
                    }
                };

                // Set the drawer toggle as the DrawerListener
                mDrawerLayout.setDrawerListener(mDrawerToggle);
            }
        } else {
            /* hide, not remove, ActionBar */
            if (showActionBar)
                getSupportActionBar().hide();
        }
    }

    public void UpdateAfterUserTask(int action) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The progress dialog is dismissed before super.onDestroy so it is not left attached to a
     * window that is going away.
     */
    @Override
    protected void onDestroy() {
        /* make sure to dismiss progess bar */
        if ((pd != null)&&(pd.isShowing())) {
            pd.dismiss();
            pd = null;
        }

        /* destroy ad banners */
        if (tappXBanner != null)
            TAPPXAdBanner.Destroy(tappXBanner);

        if (mobusiBanner != null)
            mobusiBanner.destroy();

        super.onDestroy();
    }

    /**
     * Banners are paused before super.onPause and resumed after super.onResume, so they only run
     * while the activity is in the foreground.
     */
    @Override
    public void onPause() {
        if (tappXBanner != null)
            TAPPXAdBanner.Pause(tappXBanner);

        if (mobusiBanner != null)
            mobusiBanner.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        /* resume ad banner */
        if (tappXBanner != null)
            TAPPXAdBanner.Resume(tappXBanner);

        if (mobusiBanner != null)
            mobusiBanner.resume();

        /* set titlebar */
        State.SetTitleBar(this,true,homeisup);

        // Time in whole seconds. With lastActionTime = 1000 and timeout 300, a resume at 1300
        // passes and one at 1301 counts as timed out. lastActionTime 0 means no load has finished
        // yet, which also counts as timed out.
        long curtime = Calendar.getInstance().getTimeInMillis() / 1000;

        /* if session has timed out (unlogged)
           or connection could not be established,
           go to start screen */
        if (checkForTimeout) {
            if ((State.lastActionTime == 0)||(State.lastActionTime + timeout < curtime)) {
                OnError();
                // No data load is started once the session has expired.
                return;
            }
        }

        // FillData clears update, so a single resume never starts both tasks. ReloadData runs only
        // on resumes after the first load, and only when a subclass has set update.
        if (execBackgroundThread) {
            /* execute background operations to set data in background thread */
            if (!this.finalized) {
                new FillData().execute();
                this.update = false;
            }

            /* execute background operations to set data in background thread after loading chart */
            if (this.update) {
                new ReloadData().execute();
            }
        }
    }

    /**
     * With no account info, or while the parser reports being logged in, the user goes back to the
     * splash screen; the server message and account view are requested only when errorString is
     * not empty. Otherwise a connection dialog is shown, but not on an activity that is already
     * finishing.
     */
    protected void OnError() {
        /* go back to splash screen,
         * but remember message to re-login
         */
        Intent i = new Intent(this,
                SplashScreen.class);

        if ((State.accountInfo == null)||(ComunioParser.isLoggedIn)) {
            if (ComunioParser.errorString.length() > 0) {
                i.putExtra("servermsg",ComunioParser.errorString);
                i.putExtra("forceAccountView",true);
            }

            startActivity(i);
            finish();
        }
        else
        {
            /* during running activity connection failed */
            if (!isFinishing())
                DialogAlert.ConnectionErrorDialog(this,ComunioParser.errorString).show();
        }
    }

    /**
     * By default leaving the activity is always allowed; subclasses override this to hold the user
     * back.
     */
    public boolean OnLeaveActivity() {
        return true;
    }

    // ----------------------------------------------------------------------------------------------
    // navigation drawer functions

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the saved state is restored, so the toggle icon matches the drawer's actual
        // open or closed state.
        super.onPostCreate(savedInstanceState);
        /* sync state of toggle */
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if ((mDrawerToggle != null)&&(mDrawerToggle.onOptionsItemSelected(item))) {
            // The drawer toggle gets the event first; when it handles the icon touch, nothing else
            // runs.
            return true;
        }
        // Handle your other action bar items
        switch(item.getItemId()) {
            // The home button finishes this activity instead of navigating to a parent.
            case android.R.id.home:
                /* override default behavior to close "current" activity */
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // -----------------------------------------------------------------------------------------
    // interstitial support

    public void StartAdInterstitial(Class<?> cls, int id) {
        // Asks InterstitialSwitchReceiver by broadcast to show an interstitial. An id other than
        // the two handled leaves ems_zoneId unset.
        Intent i = new Intent(this, InterstitialSwitchReceiver.class);

        // set a timeout after which the interstitial will abort and not show
        i.putExtra("timeout", 7000);
        switch (id) {
            case R.id.interstitial_home:
                i.putExtra("ems_zoneId","YOUR_EMS_ZONE_ID_HOME");
                break;
            case R.id.interstitial_cat:
                i.putExtra("ems_zoneId","YOUR_EMS_ZONE_ID_CAT");
                break;
        }

        // targeting flags passed as extras
        i.putExtra("ems_uid",true);
        i.putExtra("ems_geo",true);
        i.putExtra("ems_kw",true);
        i.putExtra("ems_nkw",true);
        i.putExtra("target", (Intent)null);

        sendBroadcast(i);
    }

    // -----------------------------------------------------------------------------------------
    // ad banner support

    public void AddAdBanner(ViewGroup AdBar)
    {
        // The normal page mode gives the default banner sizes.
        AddAdBanner(this,AdBar,State.ADS_MODE_NORMALPAGE);
    }

    public void AddAdBanner(ViewGroup AdBar, int adMode)
    {
        AddAdBanner(this,AdBar,adMode);
    }

    /**
     * add a ad banner to the given parent container
     * <pre>
     *     // add ad banner to the given container
     *     ViewGroup AdBar = (ViewGroup) parent.findViewById(R.id.AdBar);
     *     ActivityBase.AddAdBanner(this, AdBar, State.ADS_MODE_NORMALPAGE);
     * </pre>
     */
    public static void AddAdBanner(Activity activity, ViewGroup AdBar, int adMode) {
        // Nothing is added if the container already holds a view with id AdInstance, so repeated
        // calls do not stack banners.
        if (AdBar.findViewById(R.id.AdInstance) == null) {
            int adservice = State.adservice;

            /* sometimes change */
            if (adservice == State.ADS_BY_TAPPX) {
                Random r = new Random();
                if (r.nextInt() % 100 > 100)
                    adservice = State.ADS_BY_ADMOB;
            }

            /* add tappx ad banner */
            if (adservice == State.ADS_BY_TAPPX) {
                // tappx needs an ActivityBase to keep the banner for pause, resume and destroy.
                // Any other activity falls back to admob, which works only because the admob block
                // is checked after this one.
                if (activity instanceof ActivityBase) {
                    ActivityBase acb = (ActivityBase)activity;

                    // Only LinearLayout and RelativeLayout containers are handled; any other
                    // container gets no tappx banner.
                    if (AdBar instanceof LinearLayout) {
                        acb.tappXBanner = TAPPXAdBanner.ConfigureAndShowInLinearLayoutAtFirst(acb, AdBar.getId(), acb.tappXBanner, TAPPX_KEY);
                    }

                    if (AdBar instanceof RelativeLayout)
                        acb.tappXBanner = TAPPXAdBanner.ConfigureAndShowInRelativeLayoutAtTop(acb, AdBar.getId(), acb.tappXBanner, TAPPX_KEY);
                }
                else {
                    // tappx banners are only supported in activities derived from this class, load admob
                    adservice = State.ADS_BY_ADMOB;
                }
            }

            /* Add admob ad banner */
            if (adservice == State.ADS_BY_ADMOB) {
                /* add adview */
                AdView adView = new AdView(activity);
                // Admob banners are given the AdInstance id so the check above finds them, and
                // load failures are passed to AdMobDelegate, which ignores them.
                adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
                adView.setAdSize(AdSize.BANNER);
                adView.setId(R.id.AdInstance);

                Logging.Write("STATE DGB", "admob banner");

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("YOUR_TEST_DEVICE_ID").build();

                adView.loadAd(adRequest);
                adView.setAdListener(new AdMobDelegate());
                AdBar.addView(adView);
            }

            /* Add de.guj ems ad banner */
            if (adservice == State.ADS_BY_GUJ) {
                // adding a Banner ad
                GuJEMSAdView adBanner;

                Logging.Write("STATE", "adding Banner");
                Logging.Write("STATE DGB", "GUJ banner A");

                // Both modes load the same layout; only the default mode also excludes the
                // two-to-one format.
                switch (adMode) {
                    case State.ADS_MODE_STARTPAGE:
                        adBanner = new GuJEMSAdView(activity, R.layout.adbarguj, false);
                        adBanner.getSettings().addCustomRequestParameter("ind", "no");
                        break;
                    default:
                        adBanner = new GuJEMSAdView(activity, R.layout.adbarguj, false);
                        adBanner.getSettings().addCustomRequestParameter("ind", "no");
                        adBanner.setNoTwoToOne(true);
                        break;
                }

                // assign an Id
                adBanner.setId(R.id.AdInstance);
                adBanner.setAdUnitId("YOUR_GUJ_AD_UNIT_ID", 1);
                adBanner.setNoRectangle(true);
                adBanner.setNoBillboard(true);
                adBanner.setNoLeaderboard(true);
                adBanner.setNoDesktopBillboard(true);

                // load the ad and add the ad view to the container
                adBanner.load();
                AdBar.addView(adBanner);
            }

            /* Add Mobusi ad banner */
            if (adservice == State.ADS_BY_MOBUSI) {
                // create google ad view
                PublisherAdView adView;

                Logging.Write("STATE DGB", "Mobusi banner 2");

                /* using special type of banner view to enable pausing and resuming of
                   ad banner */
                if (activity instanceof ActivityBase) {
                    // Kept in the field so the lifecycle methods can pause, resume and destroy it;
                    // in other activities the banner is not tracked.
                    ActivityBase acb = (ActivityBase)activity;
                    acb.mobusiBanner = new PublisherAdView(activity);
                    adView = acb.mobusiBanner;
                }
                else {
                    adView = new PublisherAdView(activity);
                }

                adView.setAdUnitId("YOUR_MOBUSI_AD_UNIT_ID");

                switch (adMode) {
                    // FULL_BANNER: 468 x 60 pixels
                    // LARGE_BANNER: 320 x 100 pixels
                    case State.ADS_MODE_STARTPAGE:
                        adView.setAdSizes(AdSize.BANNER,AdSize.FULL_BANNER,AdSize.LARGE_BANNER);
                        break;
                    // BANNER: 320 x 50 pixels
                    default:
                    case State.ADS_MODE_NORMALPAGE:
                        adView.setAdSizes(AdSize.BANNER);
                        break;
                }

                adView.setAdSizes(AdSize.BANNER);

                /* add adview */
                adView.setId(R.id.AdInstance);
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .build();

                adView.loadAd(adRequest);
                adView.setAdListener(new AdMobDelegate());
                AdBar.addView(adView);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // cookie warning support

    public static boolean AddCookieWarning(final Activity activity, ViewGroup AdBar) {
        // isFirstRun defaults to true, so a fresh install shows the warning until the close
        // button is pressed once.
        final SharedPreferences settings = activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        boolean isFirstRun = settings.getBoolean("isFirstRun", true);

        if (isFirstRun) {
            // make sure, warning is only shown once
            if (activity.findViewById(R.id.CookieWarning) != null)
                return true;

            // create view for cookie warning
            final View cookiewarning = activity.getLayoutInflater().inflate(R.layout.cookiewarning, null);

            // add onclick to google button
            Button gplus = (Button) cookiewarning.findViewById(R.id.buttonGoogle);

            gplus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(activity.getResources().getString(R.string.CookieWarningLink)));
                    activity.startActivity(i);
                }
            });

            // add onclick to close buttons
            Button close = (Button) cookiewarning.findViewById(R.id.buttonClose);

            // Only the close button stores the flag, so the warning returns on every screen until
            // it is dismissed. The view is looked up again by id and may already be gone.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set is first run
                    settings.edit().putBoolean("isFirstRun", false).commit();

                    // hide warning
                    View cookiewarning = activity.findViewById(R.id.CookieWarning);

                    if (cookiewarning != null)
                        cookiewarning.setVisibility(View.GONE);
                }
            });

            // add cookie warning to ad bar, so that the two share one anchor
            AdBar.addView(cookiewarning);

            // set relative position below the ad instance
            if (AdBar instanceof RelativeLayout) {
                // In a RelativeLayout the warning would overlap the banner without the BELOW rule;
                // a LinearLayout stacks it after the banner because it is added later.
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                p.addRule(RelativeLayout.BELOW, R.id.AdInstance);

                cookiewarning.setLayoutParams(p);
            }

            // Returns true while the warning is due, including when it is already shown, and false
            // once it has been dismissed.
            return true;
        }

        return false;
    }

    // -----------------------------------------------------------------------------------------
    // implemented by the subclasses

    public abstract boolean LoadInBackground();

    /**
     * Runs on the UI thread after a successful ReloadData load; returning false leads to OnError.
     */
    protected abstract boolean PostUpdateDataThread();

    /**
     * Runs on the UI thread after a successful FillData load; returning false leads to OnError.
     */
    protected abstract boolean PostFillDataThread();

    // -----------------------------------------------------------------------------------------
    // background thread

    protected class FillData extends AsyncTask<Void, Void, Void> {
        boolean okay = true;

        /* manage progress dialog */
        protected void onPreExecute() {
            // The dialog is stored in the activity field so onDestroy can dismiss it if the task
            // is still running.
            pd = ProgressDialog.show(ActivityBase.this, "",
                    getResources().getString(R.string.LoadingDialog), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; LoadInBackground must not touch views.
            okay = LoadInBackground();
            return null;
        }

        protected void onPostExecute(Void result) {
            if (pd != null)
                pd.dismiss();

            pd = null;

            /* make sure that the user is logged in */
            if (!okay)
                Logging.Write(TAG, "error loading in background thread");
            else
                okay = PostFillDataThread();

            if (!okay) {
                Logging.Write(TAG, "error post background thread");
                update = false;
                OnError();
            }

            long curtime = Calendar.getInstance().getTimeInMillis() / 1000;

            /* if session has timed out (unlogged)
               or connection could not be established,
               go to start screen */
            if (okay && checkForTimeout) {
                if ((State.lastActionTime == 0)||(State.lastActionTime + timeout < curtime)) {
                    OnError();
                }
            }

            // The stamp is renewed only after the check, so the check measures the gap since the
            // previous finished load. With timeout 300, a load finishing 301 seconds after the
            // last one goes to OnError.
            if (checkForTimeout)
                State.lastActionTime = curtime;

            update = false;
        }
    }

    //
    // executes in onresume
    // if update == true
    //
    protected class ReloadData extends AsyncTask<Void, Void, Void> {
        boolean okay = true;

        /* manage progress dialog */
        protected void onPreExecute() {
            pd = ProgressDialog.show(ActivityBase.this, "",
                    getResources().getString(R.string.LoadingDialog), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same loader as FillData; only the UI step differs.
            okay = LoadInBackground();
            return null;
        }

        protected void onPostExecute(Void result) {
            if (pd != null)
                pd.dismiss();

            pd = null;

            /* make sure that the user is logged in */
            if (!okay)
                Logging.Write(TAG, "error loading in background thread");

            // PostUpdateDataThread is called only when the load succeeded.
            if (okay)
                okay = PostUpdateDataThread();

            if (!okay) {
                Logging.Write(TAG, "error post background thread");
                update = false;
                OnError();
            }

            long curtime = Calendar.getInstance().getTimeInMillis() / 1000;

            /* if session has timed out (unlogged)
               or connection could not be established,
               go to start screen */
            if (okay && checkForTimeout) {
                if ((State.lastActionTime == 0)||(State.lastActionTime + timeout < curtime)) {
                    OnError();
                }
            }

            // Same rule as FillData: check first, then renew the stamp.
            if (checkForTimeout)
                State.lastActionTime = curtime;

            update = false;
        }
    }


}
