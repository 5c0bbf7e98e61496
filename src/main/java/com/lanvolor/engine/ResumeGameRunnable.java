/*
 * Posted to the UI thread by beginGame: shuts the ad rotation down when a games client exists,
 * marks the game started and sends event 0 to the current scene.
 */
package com.lanvolor.engine;

class ResumeGameRunnable implements Runnable {
    final GameActivity activity;

    ResumeGameRunnable(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.gameHelper != null) {
            ProviderRotator.getInstance().shutdown();
        }
        activity.gameStarted = true;
        activity.glView.renderer.getScene().onEvent(0);
    }

}
