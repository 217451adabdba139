/* Stand-in for the outside ad SDK: a plain view; a load is answered as a no-fill ad server would. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String id) {}
    public void setAdSize(AdSize size) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
