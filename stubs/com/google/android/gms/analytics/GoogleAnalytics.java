/* Stand-in for the outside analytics SDK: it sends nothing; it keeps the opt-out flag. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean optOut = false;

    public static synchronized GoogleAnalytics getInstance(Context ctx) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) { this.optOut = optOut; }

    public Tracker newTracker(String trackingId) { return new Tracker(); }
}
