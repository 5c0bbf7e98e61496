package com.lanvolor.engine;

class ResumeGameRunnable implements Runnable {
    final GameActivity activity;

    ResumeGameRunnable(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.gameHelper != null) {
            activity.gameHelper.onResumeGame();
        }
        activity.gameStarted = true;
        activity.glView.renderer.getScene().setSceneId(0);
    }

}
