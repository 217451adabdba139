package de.peltezo.lib.utils;

import android.content.Context;

import de.peltezo.lib.Constants;

public class DataValidator {

    /**
     * The user is locked while the stored doNotAskUntil time (milliseconds) lies in the future.
     */
    public static boolean isUserCurrentlyLocked(Context ctx) {
        String until = DataStorage.getValue(ctx, Constants.DO_NOT_ASK_UNTIL);
        if (until == null)
            return false;
        try {
            return Long.parseLong(until) > System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
