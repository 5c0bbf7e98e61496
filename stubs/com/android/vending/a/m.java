/*
 * Stand-in for a billing result (m) under the game's names: b() tells success.
 */
package com.android.vending.a;

public class m {

    private final boolean success;

    m(boolean success) {
        this.success = success;
    }

    public boolean b() {
        return success;
    }
}
