/* Stand-in for the outside INFOnline measurement SDK: it sends nothing; it keeps the session state. */
package de.infonline.lib;

import android.content.Context;

public class IOLSession {
    private static boolean initialized = false;
    private static boolean running = false;

    public static void initIOLSession(Context ctx, String offerId, boolean debug) { initialized = true; }
    public static void setDebugModeEnabled(boolean enabled) {}
    public static void startSession() { running = initialized; }
    public static void terminateSession() { running = false; }
    public static void onActivityStart() {}
    public static void onActivityStop() {}
    public static void logEvent(IOLEventType type, String code, String comment) {}

    public static boolean isSessionRunning() { return running; }
}
