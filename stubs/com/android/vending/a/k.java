/*
 * Stand-in for the billing purchase-finished listener (k) under the game's names: told the
 * result and the purchase (null when it failed).
 */
package com.android.vending.a;

public interface k {
    void a(m result, o purchase);
}
