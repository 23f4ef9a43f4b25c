// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.internal;

/** Tracks whether the app is active and tells its one listener. */
class c {
    private static final c instance = new c();
    private e.a listener;

    static c g() {
        return instance;
    }

    void a(e.a listener) {
        this.listener = listener;
    }

    void d() {
        listener = null;
    }

    void e() {
        if (listener != null) listener.a(true);
    }

    void f() {
        if (listener != null) listener.a(false);
    }
}
