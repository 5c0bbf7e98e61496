/*
 * Stand-in for the Vungle ad wrapper (ProviderRotator stage 0); there is no ad network here.
 * Requests and lifecycle calls do nothing and no ad is ever ready: showAd() returns false.
 */
package com.lanvolor.engine;

class VungleAds {

    void requestAd() {
    }

    boolean showAd() {
        return false;
    }

    void onPauseAds() {
    }

    void onResumeAds() {
    }

    void resetAdState() {
    }
}
