/*
 * Posted to the UI thread by refreshCloudSave; starts the ad rotation through ProviderRotator.init
 * only when a games client exists and the device is online.
 */
package com.lanvolor.engine;

import com.lanvolor.audio.Connectivity;

class CloudSyncRunnable implements Runnable {
    final GameActivity activity;

    CloudSyncRunnable(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.gameHelper != null && Connectivity.isOnline()) {
            ProviderRotator.getInstance().init();
        }
    }
}
