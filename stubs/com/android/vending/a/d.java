/*
 * Stand-in for the in-app billing helper (d) under the game's names, over a store account that
 * lives in this process; there is no store here. The app answers unpaid by default:
 * - setup (a(l)) always succeeds;
 * - nothing is owned unless a test called makeOwned(sku);
 * - a purchase (a(Activity, sku, requestCode, k, payload)) is cancelled (failed result, null
 *   purchase) unless a test called queuePurchase(sku) first; a queued purchase is delivered once,
 *   echoing the developer payload, and is then owned until consumed;
 * - consuming (a(o, i)) an owned purchase succeeds and ends the ownership; anything else fails;
 * - the inventory (a(boolean, List)) holds the owned purchases;
 * - handleActivityResult (a(int, int, Intent)) claims nothing and returns false.
 * Results come at once, on the calling thread. reset() clears the account; isOwned(sku) reads it.
 */
package com.android.vending.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d {

    private static final Map<String, o> owned = new HashMap<String, o>();
    private static final List<String> queued = new ArrayList<String>();

    /** There is no store service to bind to, and no purchase to verify with the key. */
    public d(Context context, String publicKey) {
    }

    /** Starts the setup. */
    public void a(l listener) {
        listener.a(new m(true));
    }

    /** Runs the purchase flow for one sku. */
    public void a(Activity activity, String sku, int requestCode, k listener, String payload) {
        o purchase = null;
        synchronized (d.class) {
            if (!owned.containsKey(sku) && queued.remove(sku)) {
                purchase = new o(sku, payload);
                owned.put(sku, purchase);
            }
        }
        listener.a(new m(purchase != null), purchase);
    }

    /** handleActivityResult: the purchase flow never goes through an activity here. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Consumes a purchase. */
    public void a(o purchase, i listener) {
        boolean consumed;
        synchronized (d.class) {
            consumed = owned.remove(purchase.sku) != null;
        }
        listener.a(purchase, new m(consumed));
    }

    /** The inventory of owned purchases. */
    public n a(boolean querySkuDetails, List<String> skus) {
        synchronized (d.class) {
            return new n(new HashMap<String, o>(owned));
        }
    }

    /** Dispose: nothing is bound. */
    public void a() {
    }

    // Test hooks.

    /** The next purchase of this sku goes through. */
    public static synchronized void queuePurchase(String sku) {
        queued.add(sku);
    }

    /** Makes the account own this sku. */
    public static synchronized void makeOwned(String sku) {
        owned.put(sku, new o(sku, ""));
    }

    public static synchronized boolean isOwned(String sku) {
        return owned.containsKey(sku);
    }

    public static synchronized void reset() {
        owned.clear();
        queued.clear();
    }
}
