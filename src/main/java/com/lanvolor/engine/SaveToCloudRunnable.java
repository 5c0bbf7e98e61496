/*
 * Uploads one save on the worker thread saveGame starts, passing the thumbnail, the save file
 * name, the "Level N" description held in saveName, the progress held in timestamp and the bytes
 * to saveSnapshot. getThumbnail is therefore called off the UI thread, and any failure is only
 * logged.
 */
package com.lanvolor.engine;

import android.util.Log;

class SaveToCloudRunnable implements Runnable {
    final GameActivity activity;
    private final String saveName;
    private final long timestamp;
    private final byte[] saveBytes;

    SaveToCloudRunnable(GameActivity activity, String saveName, long timestamp, byte[] saveBytes) {
        this.activity = activity;
        this.saveName = saveName;
        this.timestamp = timestamp;
        this.saveBytes = saveBytes;
    }

    @Override
    public void run() {
        try {
            activity.gameHelper.saveSnapshot(activity.getThumbnail(), activity.getSaveFileName(),
                    saveName, timestamp, saveBytes);
        } catch (Throwable e) {
            Log.i("Save game", "Errors saving to google", e);
        }
    }
}
