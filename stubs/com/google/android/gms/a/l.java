/*
 * Stand-in for an Analytics tracker (l); there is no analytics service here. Each hit sent
 * with a(Map) is kept, in order, for a test to read with getHits(). c(boolean), a tracker
 * setting, changes nothing here.
 */
package com.google.android.gms.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class l {

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    /**
     * The XML settings are ignored here, unlike the real tracker.
     */
    l(int xmlRes) {
    }

    public void c(boolean on) {
    }

    /** Sends one hit. */
    public synchronized void a(Map<String, String> hit) {
        hits.add(new LinkedHashMap<String, String>(hit));
    }

    // Test hook.
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
