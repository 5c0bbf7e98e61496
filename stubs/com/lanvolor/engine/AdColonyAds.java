/*
 * Stand-in for the AdColony ad wrapper (ProviderRotator stage 1); there is no ad network here.
 * Requests and lifecycle calls do nothing and no ad is ever ready: showAd() returns false.
 */
package com.lanvolor.engine;

class AdColonyAds {

    void requestAd() {
    }

    boolean showAd() {
        return false;
    }

    void onPause() {
    }

    void onResume() {
    }

    void releaseAds() {
    }
}
