/* Stand-in for the outside push SDK: gives one random token per install, kept in its own preferences. */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context ctx) {
        prefs = ctx.getSharedPreferences("iid-stand-in", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context ctx) { return new InstanceID(ctx); }

    public String getToken(String senderId, String scope, Bundle options) throws IOException {
        String token = prefs.getString(senderId, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(senderId, token).commit();
        }
        return token;
    }
}
