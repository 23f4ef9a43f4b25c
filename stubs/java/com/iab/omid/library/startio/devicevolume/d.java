// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.devicevolume;

/** Watches the device volume between b() and c(). */
public class d {
    private boolean observing;

    public void b() {
        observing = true;
    }

    public void c() {
        observing = false;
    }
}
