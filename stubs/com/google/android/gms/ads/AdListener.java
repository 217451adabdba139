/* Stand-in for the outside ad SDK: only the members the app calls; it serves no ads. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLoaded() {}
}
