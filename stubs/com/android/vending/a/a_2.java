/*
 * Stand-in for the billing Base64 helper (a_2) under the game's names: a(byte[]) encodes with
 * java.util.Base64.
 */
package com.android.vending.a;

import java.util.Base64;

public class a_2 {

    public static String a(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
