/* Stand-in for the outside tappx ad SDK: puts a plain, empty banner view into the given container. */
package com.tappx;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class TAPPXAdBanner {
    /**
     * The key is ignored and no ad is requested, whereas the tappx SDK uses it to fetch ads for
     * that publisher.
     */
    public static PublisherAdView ConfigureAndShowInLinearLayoutAtFirst(Activity act, int containerId, PublisherAdView banner, String key) {
        return show(act, containerId, banner, 0);
    }

    public static PublisherAdView ConfigureAndShowInRelativeLayoutAtTop(Activity act, int containerId, PublisherAdView banner, String key) {
        return show(act, containerId, banner, 0);
    }

    private static PublisherAdView show(Activity act, int containerId, PublisherAdView banner, int index) {
        if (banner == null) {
            banner = new PublisherAdView(act);
            ((ViewGroup) act.findViewById(containerId)).addView(banner, index);
        }
        return banner;
    }

    public static void Pause(PublisherAdView banner) { banner.pause(); }
    public static void Resume(PublisherAdView banner) { banner.resume(); }
    public static void Destroy(PublisherAdView banner) { banner.destroy(); }
}
