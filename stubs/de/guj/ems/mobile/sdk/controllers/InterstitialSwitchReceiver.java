/* Stand-in for the outside G+J ad SDK: receives the interstitial request and shows nothing (no fill). */
package de.guj.ems.mobile.sdk.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InterstitialSwitchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // no interstitial to show: the caller's "target" intent, if any, is opened directly
        Intent target = intent.getParcelableExtra("target");
        if (target != null)
            context.startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
