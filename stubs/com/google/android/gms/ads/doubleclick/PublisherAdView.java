/* Stand-in for the outside ad SDK: a plain view; a load is answered as a no-fill ad server would. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private AdListener listener;

    public PublisherAdView(Context context) { super(context); }

    public void setAdUnitId(String id) {}
    public void setAdSizes(AdSize... sizes) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(PublisherAdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
