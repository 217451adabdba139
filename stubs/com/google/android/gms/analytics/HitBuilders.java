/* Stand-in for the outside analytics SDK: builds the hit as a plain map. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits are keyed without the leading ampersand the SDK's own builders use: "t" and "ec" here, "&t"
 * and "&ec" there.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder setCategory(String c) { hit.put("ec", c); return this; }
        public EventBuilder setAction(String a) { hit.put("ea", a); return this; }
        public EventBuilder setLabel(String l) { hit.put("el", l); return this; }
        public EventBuilder setValue(long v) { hit.put("ev", Long.toString(v)); return this; }

        public Map<String, String> build() {
            hit.put("t", "event");
            return hit;
        }
    }
}
