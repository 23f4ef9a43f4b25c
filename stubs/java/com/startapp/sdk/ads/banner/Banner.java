// Stand-in for the Start.io ad SDK (not served by any registry): an ad service, so its ads never fill.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.View;

/** A banner slot: loadAd() reports that no ad was received. */
public class Banner extends View {
    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void loadAd() {
        listener.onFailedToReceiveAd(this);
    }

    @Deprecated
    public void hideBanner() {
        setVisibility(GONE);
    }
}
