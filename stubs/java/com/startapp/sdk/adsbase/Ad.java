// Stand-in for the Start.io ad SDK (not served by any registry): an ad service, so its ads never fill.
package com.startapp.sdk.adsbase;

import android.content.Context;

/** What every full-screen or native ad is: one request made from a context. */
public abstract class Ad {
    protected final Context context;

    protected Ad(Context context) {
        this.context = context;
    }
}
