// Stand-in for the Start.io ad SDK (not served by any registry): an ad service, so its ads never fill.
package com.startapp.sdk.adsbase;

import android.content.Context;

/** SDK start-up: nothing to set up here, so init() reports the SDK ready at once. */
public final class StartAppSDK {
    private StartAppSDK() {}

    public static InitParams initParams(Context context, String appId) {
        return new InitParams();
    }

    public static final class InitParams {
        private Runnable callback;

        public InitParams setReturnAdsEnabled(boolean enabled) {
            return this;
        }

        public InitParams setCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        public void init() {
            if (callback != null) callback.run();
        }
    }
}
