package de.peltezo.lib.utils;

import android.util.Log;

import de.peltezo.lib.DebugMode;

/**
 * Logging of the library: debug messages only in DebugMode.ON, errors always.
 */
public class IRLogger {
    public static DebugMode mode = DebugMode.OFF;

    public static void LogDebugMessage(String tag, String message) {
        if (mode == DebugMode.ON)
            Log.d(tag, String.valueOf(message));
    }

    public static void LogErrorMessage(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
