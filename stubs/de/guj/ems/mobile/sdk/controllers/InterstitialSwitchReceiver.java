/* Stand-in for the outside G+J ad SDK: receives the interstitial request and shows nothing (no fill). */
package de.guj.ems.mobile.sdk.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InterstitialSwitchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
