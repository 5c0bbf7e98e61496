package com.lanvolor.engine;

public class ProviderRotator {
    private static ProviderRotator instance;

    private VungleAds providerD;
    private AdColonyAds providerA;
    private HeyzapVideoAds providerB;
    private AdMobAds providerC;
    private long lastSwitchTime;
    private int stage;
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
        runCurrentStage();
    }

    private boolean isIntervalElapsed() {
        return System.currentTimeMillis() - lastSwitchTime > INTERVAL_MS;
    }

    void init() {
        if (providerA == null) {
            providerA = new AdColonyAds();
        }

        if (providerB == null) {
            providerB = new HeyzapVideoAds();
        }

        if (providerC == null) {
            providerC = new AdMobAds();
        }

        if (providerD == null) {
            providerD = new VungleAds();
        }

        runCurrentStage();
    }

    // Stages cycle 0..3, each bound to one ad provider.
    void advanceStage() {
        ++stage;
        if (stage > 3) {
            stage = 0;
        }
        runCurrentStage();
    }

    void runCurrentStage(){
        if (stage == 1) {
            if (providerA != null) {
                providerA.requestAd();
            }
        } else if (stage == 2) {
            if (providerB != null) {
                providerB.fetch();
            }
        } else if (stage == 3){
            if (providerC != null) {
                providerC.requestAd();
            }
        } else  {
            if (providerD != null) {
                providerD.requestAd();
            }
        }
    }

    void tryStage() {
        if (!isIntervalElapsed()) {
            return;
        }

        boolean success = false;
        try {
            if (stage == 0) {
                if (providerD != null) {
                    success = providerD.showAd();
                }
            } else if (stage == 1) {
                if (providerA != null) {
                    success = providerA.showAd();
                }
            } else if (stage == 2) {
                if (providerB != null) {
                    success = providerB.show();
                }
            } else {
                if (providerC != null) {
                    success = providerC.showAd();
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
        if (providerD != null) {
            providerD.onPauseAds();
        }
        if (providerA != null) {
            providerA.onPause();
        }
    }

    void resume() {
        if (providerD != null) {
            providerD.onResumeAds();
        }
        if (providerA != null) {
            providerA.onResume();
        }
    }

    boolean isStageReady() {
        boolean result = false;
        if (providerB != null) {
            result = providerB.onBackPressed();
        }
        return result;
    }

    void shutdown() {
        if (providerD != null) {
            providerD.resetAdState();
            providerD = null;
        }
        if (providerA != null) {
            providerA.releaseAds();
            providerA = null;
        }
        if (providerB != null) {
            providerB.resetState();
            providerB = null;
        }
        if (providerC != null) {
            providerC.releaseAd();
            providerC = null;
        }

    }

}
