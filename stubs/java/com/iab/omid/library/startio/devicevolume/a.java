// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.devicevolume;

/** The device's volume settings at the time an observer starts. */
public class a {
}
