/*
 * Routes usage tracking to one of two analytics backends and keeps the user's consent in the
 * account database. The active field mirrors the stored value: 0 off, 1 on, and 2 a first-run
 * state that initIOLSession turns into 1. initIOLSession has to run before logging and session
 * calls, since it sets ioInited for locales starting with "de" and gaInited for all others, and
 * every later call checks these flags. The static helpers find the shared instance through the
 * application and do nothing when it is missing. A separate survey module runs through its own
 * flag, for "de" locales only.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;
import de.peltezo.lib.IRLSession;

public class AnalyticsWrapper {
	public static final String TAG="AnalyticsWrapper";
	/**
	 * Starts at 2 like the stored first-run value; logEvent and the activity callbacks treat any
	 * nonzero value as active.
	 */
	public int	active	= 2;
	public boolean surveyInited = false;
	public boolean ioInited = false;
	public boolean	gaInited = false;
	/**
	 * Taken from the application once in the constructor and used only when gaInited is set.
	 */
	protected Tracker gaTracker = null;
	
	public AnalyticsWrapper(ComdroidApplication app) {
        gaTracker = app.getDefaultTracker();
	}
	
	/**
	 * Puts the stored and in-memory state back to 2 without stopping a running session, so the
	 * next initIOLSession takes the first-run path again.
	 */
	public void globalReset(Context ctx) {
		AccountDatabase adb                 = new AccountDatabase(ctx);
        adb.SetINFOnline(2);
        adb.close();        
		active	= 2;
		Logging.Write(TAG, "reset");
	}	
	
	public void globalActivate(Context ctx) {
		AccountDatabase adb                 = new AccountDatabase(ctx);
        adb.SetINFOnline(1);
        adb.close();	
		// A session is started only when coming from 0; coming from 2 nothing is started and
		// active just becomes 1.
		if (active == 0)
			startSession();

        active  = 1;
        Logging.Write(TAG, "activate");
	}	
	public void globalActivateOnFirstrun(Context ctx) {
        AccountDatabase adb                 = new AccountDatabase(ctx);
        // Acts only on the stored first-run value 2, so a stored 0 is never switched back on by
        // this call.
        if (adb.GetINFOnline() == 2) {
        	adb.SetINFOnline(1);
        	adb.close();
        	if (active == 0)
        		startSession();
        	active	= 1;
            Logging.Write(TAG, "activate");
        }
        else
        	adb.close();        	
	}
	public void globalDeActivate(Context ctx) {
		AccountDatabase adb                 = new AccountDatabase(ctx);
        adb.SetINFOnline(0);
        adb.close();	
		// Stops the session for both 1 and 2, then sets the Google Analytics app-wide opt-out.
		if (active > 0)
			stopSession();
        active	= 0;
        GoogleAnalytics.getInstance(ctx).setAppOptOut(true);
	    Logging.Write(TAG, "deactivate");
	}
	
	public void initIOLSession(Activity ctx)	{
		AccountDatabase adb                 = new AccountDatabase(ctx);
		// The stored value replaces whatever active held; a stored 2 becomes 1 through
		// globalActivateOnFirstrun, so the block below already initializes a backend on the very
		// first run.
		active	= adb.GetINFOnline();
		adb.close();
				
		if (active == 2)
			globalActivateOnFirstrun(ctx);

		if (active == 1) {
			// One backend per call: locales starting with "de" get the IOLSession, all others get
			// Google Analytics with the opt-out lifted.
			if (State.locale.startsWith("de")) {
				IOLSession.initIOLSession(ctx.getApplicationContext(), "YOUR_OFFER_ID", false);
				IOLSession.setDebugModeEnabled(false);				
				ioInited	= true;
			}
			else {
				GoogleAnalytics.getInstance(ctx).setAppOptOut(false);
				gaInited	= true;
			}
			Logging.Write(TAG, "init");
		}
		else {
			// A stored 0 keeps the Google Analytics opt-out on and initializes neither backend.
			GoogleAnalytics.getInstance(ctx).setAppOptOut(true);
			Logging.Write(TAG, "init skipped");
		}
	}
	public void startSession()	{
		// active changes only when a backend was initialized, so with neither flag set the call
		// does nothing; only the IOLSession backend has a session to start.
		if (ioInited) {
			active	= 1;
			IOLSession.startSession();
		}
		if (gaInited)
			active	= 1;
	}	
	public void stopSession()		{
		if (ioInited) {
			active	= 0;
			IOLSession.terminateSession();
		}
		if (gaInited)
			active	= 0;
	}
	public void onActivityStart()	{
		// Only the IOLSession backend receives activity start and stop; Google Analytics gets
		// nothing here.
		if (active != 0) {
			if (ioInited)
				IOLSession.onActivityStart();
		}
	}
	public void onActivityStop()	{
		if (active != 0) {
			if (ioInited)
				IOLSession.onActivityStop();
		}
	}
	public void logGameEvent( String eventAction )	{
		logEvent(IOLEventType.GameAction, eventAction, "");
	}
	public void logTabEvent( String tabName )	{
		logEvent(IOLEventType.DataRefresh, tabName, "");
	}
	public void logEvent(IOLEventType eventType,String eventAction )	{
		logEvent(eventType, eventAction, "");
	}	
	public void logEvent(IOLEventType eventType,String eventAction, String label )	{
		// The backends filter separately: DataRefresh skips IOLSession and goes only to Google
		// Analytics, so logTabEvent("x") becomes one event with category ViewRefresh and action x,
		// while a GameAction reaches both backends.
		if (active != 0) {		
			if (ioInited && eventType != IOLEventType.DataRefresh)
				IOLSession.logEvent(eventType, eventAction, label);
			if (gaInited) {
				// ViewAppeared becomes a screen view named by eventAction; the other types become
				// events with value 1 and a category picked by type, with types not listed here,
				// such as ViewRefreshed or ViewDisappeared, filed under Other.
				switch(eventType) {
				case ViewAppeared:
					gaTracker.setScreenName(eventAction);
					gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
					break;
				case DataRefresh:
					gaTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("ViewRefresh")
				    .setAction(eventAction)
				    .setLabel(label)
				    .setValue(1)
				    .build());						
					break;
				case DocumentOpen:
					gaTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("WebLink")
				    .setAction(eventAction)
				    .setLabel(label)
				    .setValue(1)
				    .build());						
					break;
				case GameAction:
					gaTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("GameAction")
				    .setAction(eventAction)
				    .setLabel(label)
				    .setValue(1)
				    .build());						
					break;
				default:
					gaTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("Other")
				    .setAction(eventAction)
				    .setLabel(label)
				    .setValue(1)
				    .build());						
					break;				
				}				
			}
		}
	}
    public void logClickOnSportalPreview() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkSportalPreview");    	
    }

    public void logKickweltTransferWebClick() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkKickweltTransfers");        
    }
    
    public void logSportDeClick() {
    	logEvent(IOLEventType.DocumentOpen, "WeblinkSportDE");
    }   
    
    public void logExternalWebClick(String pURL) {
    		// Tests run in order and the first match picks the label, so a host's news-specific
    		// test must stay above that host's general test; pURL must not be null. Matching uses
    		// the lower-cased URL except the internal-link test, which checks the raw URL's prefix
    		// and so is case-sensitive and matches only that exact scheme.
    		if (pURL.toLowerCase().contains("sportal.de") && pURL.toLowerCase().contains("news")) {
            	Logging.Write(TAG, "click sportal link "+pURL);
    			logEvent(IOLEventType.DocumentOpen, "WeblinkSportal"); 
    		}
    	    else if (pURL.toLowerCase().contains("comunioblog")) {
            	Logging.Write(TAG, "click blog link "+pURL);
    			logEvent(IOLEventType.DocumentOpen, "WeblinkBlog"); 
    	    }  
    	    else if (pURL.startsWith("http://www.comunio")) {
            	Logging.Write(TAG, "click internal link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkInternal"); 
    		}
    	    else if (pURL.toLowerCase().contains("kickwelt.de")) {
            	Logging.Write(TAG, "click kickwelt link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkKickwelt"); 
    	    }
    		else if (pURL.toLowerCase().contains("whoscored.com")) {
            	Logging.Write(TAG, "click whoscored link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkWhoscored"); 
    		}
    		else if (pURL.toLowerCase().contains("spox.com") && pURL.toLowerCase().contains("news")) {
            	Logging.Write(TAG, "click spox news link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkSpox");    
    		}    
    	    else if (pURL.toLowerCase().contains("spox.com")) {
            	Logging.Write(TAG, "click spox link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkOtherSpox");    
    		} 
    	    else if (pURL.toLowerCase().contains("kicker.de")) {
            	Logging.Write(TAG, "click kicker link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkKicker");    
    		}    
    	    else if (pURL.toLowerCase().contains("transfermarkt.de")) {
            	Logging.Write(TAG, "click transfermarkt link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkTransfermarkt");    
    		}    
    	    
    		else {
            	Logging.Write(TAG, "click other link "+pURL);
            	logEvent(IOLEventType.DocumentOpen, "WeblinkOther"); 
    		}
    }   
     
    /**
     * initialize the survey module if it is DE only
     */ 
    public void initSurveySession(Activity ctx) {
		// Locales not starting with "de" clear the flag, which also keeps startSurveySession from
		// starting anything.
		if (!State.locale.startsWith("de")) {
			surveyInited	= false;
			Logging.Write(TAG, "surveymodule only active in Germany.");
		} else {
        	Logging.Write(TAG, "surveymodule active in Germany.");
			// The flag keeps repeated calls from initializing the survey session more than once.
			if (!surveyInited)
				IRLSession.initIRLSession(ctx, "YOUR_OFFER_ID");
			surveyInited	= true;
		}    	
    } 
    
    /**
     * start the survey module
     */
    public void startSurveySession(Activity ctx) {
    	// Initializes lazily on first start; the second check is needed because initialization
    	// leaves the flag false outside "de" locales.
    	if (!surveyInited)
    		initSurveySession(ctx);
    	if (surveyInited)
    		IRLSession.startSession();
    }
    
    /**
     * stop the survey module
     */
    public void stopSurveySession() {
    	if (surveyInited)
    		IRLSession.terminateSession();
		// Clearing the flag makes the next startSurveySession initialize again before starting.
		surveyInited	= false;
    }    
    
    public static AnalyticsWrapper getInstance(Activity ctx) {
    	AnalyticsWrapper analytics = null;

    	if (ctx != null) {
	        // The cast throws ClassCastException if the application is not a ComdroidApplication;
	        // a null activity or application yields null, which every static helper below checks.
	        ComdroidApplication app       = (ComdroidApplication) ctx.getApplication();
	        if (app != null)	{        
	        	analytics	= app.getAnalytics();
	        }
    	}
    	return analytics;
    }
    
    // helper functions
    public static void logEvent(Activity ctx,IOLEventType eventType,String eventAction )	{
    	AnalyticsWrapper analytics = getInstance(ctx);
    	if (analytics != null)
    		analytics.logEvent(eventType, eventAction);
    }	  
    public static void logGameEvent(Activity ctx,String eventAction )	{
    	logEvent(ctx, IOLEventType.GameAction, eventAction);
    }
    public static void logViewAppeared(Activity ctx, String tabName )	{
		logEvent(ctx, IOLEventType.ViewAppeared, tabName);
	}
    public static void logViewRefreshed(Activity ctx, String ViewName )	{
		logEvent(ctx, IOLEventType.ViewRefreshed, ViewName);
	}    
    public static void logViewDisappeared(Activity ctx, String ViewName )	{
		logEvent(ctx, IOLEventType.ViewDisappeared, ViewName);
	}        
    public static void ActivityStart(Activity ctx)	{
    	AnalyticsWrapper analytics = getInstance(ctx);
    	if (analytics != null)
    		analytics.onActivityStart();
    }
    public static void ActivityStop(Activity ctx)	{
    	AnalyticsWrapper analytics = getInstance(ctx);
    	if (analytics != null)
    		analytics.onActivityStop();    	
    }    
    public static void logExternalWebClick(Activity ctx,String pURL) {
    	AnalyticsWrapper analytics = getInstance(ctx);
    	if (analytics != null)
    		analytics.logExternalWebClick(pURL);    
    }   
    public static void logKickweltTransferLink(Activity ctx) {
    	AnalyticsWrapper analytics = getInstance(ctx);
    	if (analytics != null)
    		analytics.logKickweltTransferWebClick();
    }  
    public static void logSportDeLink(Activity ctx) {
    	AnalyticsWrapper analytics = getInstance(ctx);
    	if (analytics != null)
    		analytics.logSportDeClick();
    }   
}
