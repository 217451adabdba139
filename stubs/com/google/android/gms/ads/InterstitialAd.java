/* Stand-in for the outside ad SDK: an interstitial that never loads (no fill). */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() { return false; }

    public void show() {}
}
