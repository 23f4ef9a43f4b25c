// Stand-in for the ad SDK's measurement (OMID) class of this name: only what internal/j.java calls.
package com.iab.omid.library.startio.walking;

/** Walks the view tree for ad viewability while started. */
public class TreeWalker {
    private static final TreeWalker instance = new TreeWalker();
    private boolean running;

    public static TreeWalker getInstance() {
        return instance;
    }

    public void g() {
        running = false;
    }

    public void h() {
        running = true;
    }

    public void j() {
        running = false;
    }
}
