/*
 * Stand-in for the Google Play services sign-in and saved-games (snapshot) layer that
 * com.lanvolor.engine.PlayServicesClient runs on; there is no Play service here.
 * - connect() fails (no sign-in screen offered) unless a test called allowSignIn(). Callbacks
 *   come at once, on the calling thread.
 * - No snapshot exists unless a test stored one (storeSnapshot, storeConflict). openSnapshot
 *   gives the two slots (snapshot, conflicting snapshot) or null when neither exists;
 *   saveSnapshot stores the bytes (settling any conflict), read back with getSnapshot.
 * - Snapshot calls on a client that is not connected throw IllegalStateException.
 */
package com.google.android.gms.common.api;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    /** How a connect ends. A failure carries the sign-in screen to show, or null. */
    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended();

        void onConnectionFailed(Intent resolution);
    }

    /** One stored save game. */
    public static class Snapshot {
        public final byte[] data;
        public final String description;

        Snapshot(byte[] data, String description) {
            this.data = data == null ? null : data.clone();
            this.description = description;
        }
    }

    private final Map<String, Snapshot> snapshots = new HashMap<String, Snapshot>();
    private final Map<String, Snapshot> conflicts = new HashMap<String, Snapshot>();
    private boolean signInAllowed = false;
    private boolean connected = false;

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Callbacks run here before connect returns, on the caller's thread; the Play services client
     * connects asynchronously and reports later.
     */
    public void connect(ConnectionCallbacks callbacks) {
        boolean ok;
        synchronized (this) {
            ok = signInAllowed;
            connected = ok;
        }
        if (ok) {
            callbacks.onConnected();
        } else {
            callbacks.onConnectionFailed(null);
        }
    }

    public synchronized byte[][] openSnapshot(String name) {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        Snapshot snapshot = snapshots.get(name);
        Snapshot conflict = conflicts.get(name);
        if (snapshot == null && conflict == null) {
            return null;
        }
        return new byte[][]{snapshot == null ? null : snapshot.data.clone(),
                conflict == null ? null : conflict.data.clone()};
    }

    public synchronized void saveSnapshot(String name, String description, long progress, Bitmap cover, byte[] data) {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        snapshots.put(name, new Snapshot(data, description));
        conflicts.remove(name);
    }

    // Test hooks.

    /** Lets every later connect succeed. */
    public synchronized void allowSignIn() {
        signInAllowed = true;
    }

    public synchronized void storeSnapshot(String name, byte[] data) {
        snapshots.put(name, new Snapshot(data, null));
    }

    public synchronized void storeConflict(String name, byte[] data) {
        conflicts.put(name, new Snapshot(data, null));
    }

    public synchronized Snapshot getSnapshot(String name) {
        return snapshots.get(name);
    }
}
