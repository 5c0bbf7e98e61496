/*
 * Stand-in for the Heyzap video ad wrapper (ProviderRotator stage 2); there is no ad network
 * here. Requests and lifecycle calls do nothing and no ad is ever ready or shown: show() and
 * onBackPressed() return false.
 */
package com.lanvolor.engine;

class HeyzapVideoAds {

    void fetch() {
    }

    boolean show() {
        return false;
    }

    boolean onBackPressed() {
        return false;
    }

    void resetState() {
    }
}
