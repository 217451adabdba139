/* Stand-in for the outside G+J ad SDK: a plain, empty view; a load fills nothing. */
package de.guj.ems.mobile.sdk.views;

import android.content.Context;
import android.widget.FrameLayout;

import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;

import java.util.HashMap;
import java.util.Map;

public class GuJEMSAdView extends FrameLayout {

    public static class Settings {
        private final Map<String, String> params = new HashMap<String, String>();

        public void addCustomRequestParameter(String key, String value) {
            params.put(key, value);
        }
    }

    private final Settings settings = new Settings();

    /**
     * Every constructor drops its arguments, including the load flag, so no request ever starts,
     * unlike the G+J view, which fetches an ad.
     */
    public GuJEMSAdView(Context context, int resId, boolean load) {
        super(context);
    }

    public GuJEMSAdView(Context context, Map<String, ?> customParams, String[] kws, String[] nkws, int resId) {
        super(context);
    }

    public GuJEMSAdView(Context context, Map<String, ?> customParams, String[] kws, String[] nkws, int resId, boolean load) {
        super(context);
    }

    public Settings getSettings() { return settings; }

    public void setAdUnitId(String id, int position) {}
    public void setNoTwoToOne(boolean b) {}
    public void setNoRectangle(boolean b) {}
    public void setNoBillboard(boolean b) {}
    public void setNoLeaderboard(boolean b) {}
    public void setNoDesktopBillboard(boolean b) {}
    public void setOnAdSuccessListener(IOnAdSuccessListener l) {}

    /** no ad server: nothing is filled and the success listener is not called */
    public void load() {}
}
