// Stand-in for the Start.io ad SDK (not served by any registry): an ad service, so its ads never fill.
package com.startapp.sdk.adsbase;

import android.content.Context;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A full-screen (interstitial or rewarded video) ad: loading reports no fill, so none is shown. */
public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    /** The full-screen ads asked for, in order, as the ad service's log holds them. */
    public static final List<AdMode> requests = new CopyOnWriteArrayList<>();

    public StartAppAd(Context context) {
        super(context);
    }

    /** Called when a rewarded video plays to its end, which never happens without a fill. */
    public void setVideoListener(VideoListener listener) {
    }

    public boolean loadAd(AdMode mode, AdEventListener listener) {
        requests.add(mode);
        listener.onFailedToReceiveAd(this);
        return false;
    }

    /** Nothing was loaded, so nothing is shown. */
    public boolean showAd(AdDisplayListener listener) {
        listener.adNotDisplayed(this);
        return false;
    }
}
