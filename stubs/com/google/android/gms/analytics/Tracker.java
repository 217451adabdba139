/* Stand-in for the outside analytics SDK: hits are dropped. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String name) {}
    public void send(Map<String, String> hit) {}
}
