// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.adsession;

/** An ad session; d() is its event publisher, which takes volume changes. */
public class a {
    private float volume;

    public a d() {
        return this;
    }

    public void a(float volume) {
        this.volume = volume;
    }
}
