// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.internal;

import java.util.ArrayList;
import java.util.Collection;

/** The registry of active ad sessions. */
class d {
    private static final d instance = new d();
    private final Collection<com.iab.omid.library.startio.adsession.a> sessions = new ArrayList<>();

    static d c() {
        return instance;
    }

    Collection<com.iab.omid.library.startio.adsession.a> a() {
        return sessions;
    }
}
