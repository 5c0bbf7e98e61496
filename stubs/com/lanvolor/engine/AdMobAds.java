/*
 * Stand-in for the AdMob ad wrapper (ProviderRotator stage 3); there is no ad network here.
 * Requests and lifecycle calls do nothing and no ad is ever ready: showAd() returns false.
 */
package com.lanvolor.engine;

class AdMobAds {

    void requestAd() {
    }

    boolean showAd() {
        return false;
    }

    void releaseAd() {
    }
}
