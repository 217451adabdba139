package de.pelnevan.comunio2016.compat;

import com.google.android.gms.ads.AdListener;

/**
 * ad listener that ignores failures to load an ad
 */
public class AdMobDelegate extends AdListener {
    /**
     * A failed load just leaves the banner empty.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // pass!
    }
}
