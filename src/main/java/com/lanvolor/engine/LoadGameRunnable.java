/*
 * Loads the game from up to three sources and applies the result: the device save file and, when
 * the games client is connected, two snapshot byte arrays from loadSnapshots. Each source is
 * parsed with readSave, and one that is empty or fails to parse becomes null and drops out. The
 * remaining saves are combined with mergeSaves, device first, and the outcome, possibly null, goes
 * to applySave. onLoadFinished and the loading reset run at the end even after an error, because
 * both try blocks catch every Throwable.
 */
package com.lanvolor.engine;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

class LoadGameRunnable implements Runnable {
    final GameActivity activity;

    LoadGameRunnable(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SaveData deviceSave = null;
        SaveData cloudSave = null;
        SaveData conflictSave = null;
        byte[][] saves = null;
        FileInputStream disk = null;
        ByteArrayInputStream cloudStream = null;
        ByteArrayInputStream conflictStream = null;
        try {
            disk = activity.openFileInput(activity.getSaveFileName());
            // A file with zero bytes available leaves deviceSave null rather than passing an empty
            // stream to readSave.
            if (disk != null && disk.available() > 0) {
                deviceSave = activity.readSave(disk);
            }
            disk.close();
        } catch (Throwable error) {
            // Any read error, a missing file included, deletes the save file so the same bad data
            // is not read on the next load.
            Log.i("Load game", error.getMessage(), error);
            try {
                activity.deleteFile(activity.getSaveFileName());
                if (disk != null) disk.close();
            } catch (Throwable e) {
            }
        }
        try {
            if (activity.gameHelper != null && activity.gameHelper.isConnected()) {
                try {
                    saves = activity.gameHelper.loadSnapshots(activity.getSaveFileName());
                } catch (Throwable e) {
                    Log.i("Load game", e.getMessage(), e);
                }
            }
            // With no snapshots, because the client is absent or disconnected or loadSnapshots
            // failed or returned null, the device save alone is applied, even when null.
            if (saves == null) {
                activity.applySave(deviceSave);
            } else {
                // saves[0] becomes cloudSave and saves[1] conflictSave; a null or empty slot
                // leaves that save null.
                if (saves[0] != null && saves[0].length > 0) {
                    try {
                        cloudStream = new ByteArrayInputStream(saves[0]);
                        cloudSave = activity.readSave(cloudStream);
                        cloudStream.close();
                    } catch (Exception e) {
                        Log.i("Load game", e.getMessage(), e);
                    }
                }
                if (saves[1] != null && saves[1].length > 0) {
                    try {
                        conflictStream = new ByteArrayInputStream(saves[1]);
                        conflictSave = activity.readSave(conflictStream);
                        conflictStream.close();
                    } catch (Exception e) {
                        Log.i("Load game", e.getMessage(), e);
                    }
                }
                // Merge every save that could be read: device, then both cloud slots.
                if (cloudSave == null) {
                    if (conflictSave == null) {
                        // When neither snapshot parses, the device save is applied as is, and it
                        // may be null.
                        activity.applySave(deviceSave);
                    } else if (deviceSave == null) {
                        activity.applySave(conflictSave);
                    } else {
                        activity.applySave(activity.mergeSaves(deviceSave, conflictSave));
                    }
                } else if (conflictSave == null) {
                    if (deviceSave == null) {
                        activity.applySave(cloudSave);
                    } else {
                        activity.applySave(activity.mergeSaves(deviceSave, cloudSave));
                    }
                } else if (deviceSave == null) {
                    activity.applySave(activity.mergeSaves(cloudSave, conflictSave));
                } else {
                    activity.applySave(activity.mergeSaves(deviceSave,
                            activity.mergeSaves(cloudSave, conflictSave)));
                }
            }
        } catch (Throwable e) {
            Log.i("Load game", e.getMessage(), e);
        }
        // Reached on every path, so the flag set by loadSavedGame is cleared and onPause can save
        // again.
        activity.onLoadFinished();
        activity.loading = false;
    }
}
