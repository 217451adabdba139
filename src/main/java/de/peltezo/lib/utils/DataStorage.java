package de.peltezo.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.peltezo.lib.Constants;

/**
 * The library's local data, kept in the preferences named Constants.SESSION_PREFERENCE.
 */
public class DataStorage {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(Constants.SESSION_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static void setValue(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static String getValue(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }

    /**
     * Clears the session's own data, its app identifier. The host's lock, the participant id and
     * a saved request belong to the member and stay.
     */
    public static void clearData(Context ctx) {
        if (ctx != null)
            prefs(ctx).edit().remove(Constants.APP_IDENTIFIER).commit();
    }
}
