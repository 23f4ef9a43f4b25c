// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.devicevolume;

import android.content.Context;
import android.os.Handler;

/** Makes volume observers. */
public class e {
    public d a(Handler handler, Context context, a settings, c listener) {
        return new d();
    }
}
