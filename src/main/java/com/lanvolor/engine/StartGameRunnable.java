/*
 * Posted to the UI thread by startGame; when a games client exists, lets ProviderRotator.tryStage
 * show an ad if its interval has passed.
 */
package com.lanvolor.engine;

class StartGameRunnable implements Runnable {
    final GameActivity activity;

    StartGameRunnable(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.gameHelper != null) {
            ProviderRotator.getInstance().tryStage();
        }
    }
}
