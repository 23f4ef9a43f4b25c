// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.devicevolume;

/** Provides the volume settings. */
public class b {
    public a a() {
        return new a();
    }
}
