/*
 * Stand-in for a billing purchase (o) under the game's names: the sku and c(), the developer
 * payload given when it was bought.
 */
package com.android.vending.a;

public class o {

    final String sku;
    private final String payload;

    o(String sku, String payload) {
        this.sku = sku;
        this.payload = payload;
    }

    public String c() {
        return payload;
    }
}
