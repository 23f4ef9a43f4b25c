// Stand-in for the Start.io ad SDK (not served by any registry): an ad service, so its ads never fill.
package com.startapp.sdk.ads.banner;

import android.content.Context;

/** A medium-rectangle slot; like Banner, it never fills. */
public class Mrec extends Banner {
    public Mrec(Context context, BannerListener listener) {
        super(context, listener);
    }
}
