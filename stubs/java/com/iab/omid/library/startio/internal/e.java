// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.internal;

/** Holds the listener type for the app's active state. */
class e {
    interface a {
        void a(boolean isActive);
    }
}
