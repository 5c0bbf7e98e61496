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
        SaveData t1Data = null;
        SaveData t2Data = null;
        byte[][] saves = null;
        FileInputStream disk = null;
        ByteArrayInputStream stream1 = null;
        ByteArrayInputStream stream2 = null;
        try {
            disk = activity.openFileInput(activity.getSaveFileName());
            if (disk != null && disk.available() > 0) {
                deviceSave = activity.readSave(disk);
            }
            disk.close();
        } catch (Throwable error) {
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
            if (saves == null) {
                activity.applySave(deviceSave);
            } else {
                if (saves[0] != null && saves[0].length > 0) {
                    try {
                        stream1 = new ByteArrayInputStream(saves[0]);
                        t1Data = activity.readSave(stream1);
                        stream1.close();
                    } catch (Exception e) {
                        Log.i("Load game", e.getMessage(), e);
                    }
                }
                if (saves[1] != null && saves[1].length > 0) {
                    try {
                        stream2 = new ByteArrayInputStream(saves[1]);
                        t2Data = activity.readSave(stream2);
                        stream2.close();
                    } catch (Exception e) {
                        Log.i("Load game", e.getMessage(), e);
                    }
                }
                // Merge every save that could be read: device, then both cloud slots.
                if (t1Data == null) {
                    if (t2Data == null) {
                        activity.applySave(deviceSave);
                    } else if (deviceSave == null) {
                        activity.applySave(t2Data);
                    } else {
                        activity.applySave(activity.mergeSaves(deviceSave, t2Data));
                    }
                } else if (t2Data == null) {
                    if (deviceSave == null) {
                        activity.applySave(t1Data);
                    } else {
                        activity.applySave(activity.mergeSaves(deviceSave, t1Data));
                    }
                } else if (deviceSave == null) {
                    activity.applySave(activity.mergeSaves(t1Data, t2Data));
                } else {
                    activity.applySave(activity.mergeSaves(deviceSave,
                            activity.mergeSaves(t1Data, t2Data)));
                }
            }
        } catch (Throwable e) {
            Log.i("Load game", e.getMessage(), e);
        }
        activity.onLoadFinished();
        activity.loading = false;
    }
}
