/*
 * Stand-in for a billing inventory (n) under the game's names: b(sku) tells whether the sku is
 * owned, a(sku) gives its purchase.
 */
package com.android.vending.a;

import java.util.Map;

public class n {

    private final Map<String, o> purchases;

    n(Map<String, o> purchases) {
        this.purchases = purchases;
    }

    public boolean b(String sku) {
        return purchases.containsKey(sku);
    }

    public o a(String sku) {
        return purchases.get(sku);
    }
}
