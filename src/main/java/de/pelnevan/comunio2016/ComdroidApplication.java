package de.pelnevan.comunio2016;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: holds the one AnalyticsWrapper and the analytics tracker it reports to.
 */
public class ComdroidApplication extends Application {
	private Tracker mTracker = null;
	private AnalyticsWrapper analytics = null;

	/**
	 * The tracker is created on first use.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
		}
		return mTracker;
	}

	synchronized public AnalyticsWrapper getAnalytics() {
		if (analytics == null) {
			analytics = new AnalyticsWrapper(this);
		}
		return analytics;
	}
}
