/*
 * Stand-in for the Analytics entry point (c, one per process) under the game's names; there is
 * no analytics service here. a(int xmlRes) makes a tracker (l) that keeps every hit it is sent;
 * a test reads them with c.a(context).getTracker().getHits().
 */
package com.google.android.gms.a;

import android.content.Context;

public class c {

    private static c instance;

    private l tracker;

    private c() {
    }

    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /** A new tracker, configured by the given XML resource. */
    public synchronized l a(int xmlRes) {
        tracker = new l(xmlRes);
        return tracker;
    }

    // Test hook: the tracker made last.
    public synchronized l getTracker() {
        return tracker;
    }
}
