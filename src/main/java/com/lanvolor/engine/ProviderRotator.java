/*
 * Rotates through four ad providers in a fixed cycle, one per stage: 0 Vungle, 1 AdColony, 2
 * Heyzap, 3 AdMob. init creates any missing provider and asks the current stage's provider to
 * load; tryStage shows from the current stage only after INTERVAL_MS has passed since the last
 * successful show. A success restarts the timer at stage 0, while a failure or exception moves to
 * the next stage and requests its ad, so the next tryStage tries another provider. The activity
 * reaches it through one lazily created singleton and drops every provider with shutdown.
 */
package com.lanvolor.engine;

public class ProviderRotator {
    private static ProviderRotator instance;

    private VungleAds vungle;
    private AdColonyAds adColony;
    private HeyzapVideoAds heyzap;
    private AdMobAds adMob;
    /**
     * Set at construction and after each successful show; failures leave it alone, so after a
     * failure the next tryStage may try again at once.
     */
    private long lastSwitchTime;
    private int stage;
    /**
     * 240000 ms, four minutes between successful shows; public and non-final, so other code can
     * change it.
     */
    public static long INTERVAL_MS = 240000;

    private ProviderRotator() {
        lastSwitchTime = System.currentTimeMillis();
        stage = 0;
    }

    static synchronized ProviderRotator getInstance() {
        if (instance == null) {
            instance = new ProviderRotator();
        }
        return instance;
    }

    private void resetTimer() {
        lastSwitchTime = System.currentTimeMillis();
        stage = 0;
        // After a show the rotation restarts at stage 0 and preloads Vungle.
        runCurrentStage();
    }

    private boolean isIntervalElapsed() {
        // Strictly greater, so exactly 240000 ms after the last show is still too early.
        return System.currentTimeMillis() - lastSwitchTime > INTERVAL_MS;
    }

    /**
     * Called on each online cloud sync; existing providers are kept, so repeated calls only
     * request the current stage again.
     */
    void init() {
        if (adColony == null) {
            adColony = new AdColonyAds();
        }

        if (heyzap == null) {
            heyzap = new HeyzapVideoAds();
        }

        if (adMob == null) {
            adMob = new AdMobAds();
        }

        if (vungle == null) {
            vungle = new VungleAds();
        }

        runCurrentStage();
    }

    // Stages cycle 0..3, each bound to one ad provider.
    void advanceStage() {
        // Example: stage 3 becomes 4, wraps to 0, and Vungle is requested next.
        ++stage;
        if (stage > 3) {
            stage = 0;
        }
        runCurrentStage();
    }

    void runCurrentStage(){
        if (stage == 1) {
            if (adColony != null) {
                adColony.requestAd();
            }
        } else if (stage == 2) {
            if (heyzap != null) {
                heyzap.fetch();
            }
        } else if (stage == 3){
            if (adMob != null) {
                adMob.requestAd();
            }
        } else  {
            if (vungle != null) {
                vungle.requestAd();
            }
        }
    }

    void tryStage() {
        if (!isIntervalElapsed()) {
            return;
        }

        // A null provider leaves success false, so that stage is skipped like a failed show.
        boolean success = false;
        try {
            if (stage == 0) {
                if (vungle != null) {
                    success = vungle.showAd();
                }
            } else if (stage == 1) {
                if (adColony != null) {
                    success = adColony.showAd();
                }
            } else if (stage == 2) {
                if (heyzap != null) {
                    success = heyzap.show();
                }
            } else {
                if (adMob != null) {
                    success = adMob.showAd();
                }
            }
        } catch (Throwable t) {
            advanceStage();
            return;
        }

        if (success) {
            resetTimer();
        } else {
            advanceStage();
        }
    }

    void pause() {
        if (vungle != null) {
            vungle.onPauseAds();
        }
        if (adColony != null) {
            adColony.onPause();
        }
    }

    void resume() {
        if (vungle != null) {
            vungle.onResumeAds();
        }
        if (adColony != null) {
            adColony.onResume();
        }
    }

    /**
     * Returns Heyzap's onBackPressed result; false when Heyzap was never created or has been shut
     * down.
     */
    boolean isStageReady() {
        boolean result = false;
        if (heyzap != null) {
            result = heyzap.onBackPressed();
        }
        return result;
    }

    /**
     * Each provider is released and nulled so a later init builds fresh ones; lastSwitchTime and
     * stage are kept.
     */
    void shutdown() {
        if (vungle != null) {
            vungle.resetAdState();
            vungle = null;
        }
        if (adColony != null) {
            adColony.releaseAds();
            adColony = null;
        }
        if (heyzap != null) {
            heyzap.resetState();
            heyzap = null;
        }
        if (adMob != null) {
            adMob.releaseAd();
            adMob = null;
        }

    }

}
