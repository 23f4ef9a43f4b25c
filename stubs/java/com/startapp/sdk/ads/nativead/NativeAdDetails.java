// Stand-in for the Start.io ad SDK (not served by any registry): an ad service, so its ads never fill.
package com.startapp.sdk.ads.nativead;

import android.view.View;

/** One native ad's content; none is ever loaded here. */
public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    String getImageUrl();

    String getSecondaryImageUrl();

    String getCallToAction();

    void registerViewForInteraction(View view);
}
