/*
 * Stand-in for the billing consume-finished listener (i) under the game's names: told the
 * purchase and the result.
 */
package com.android.vending.a;

public interface i {
    void a(o purchase, m result);
}
