/*
 * Stand-in for the billing setup listener (l) under the game's names: told the setup result.
 */
package com.android.vending.a;

public interface l {
    void a(m result);
}
