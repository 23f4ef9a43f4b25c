// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.devicevolume;

/** Told of every change of the device volume. */
public interface c {
    void a(float volume);
}
