package com.lanvolor.engine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The game's sign-in helper over the Play services client. It holds one pending callback and
 * tells it how each connect ends; a failed connect that offers a sign-in screen shows it, and
 * that screen's result reconnects or fails. It also reads and writes the cloud save slots.
 */
public class PlayServicesClient implements GoogleApiClient.ConnectionCallbacks {

    static final int RC_SIGN_IN = 9001;

    private final GameActivity activity;
    private final GoogleApiClient client;
    private DeferredRunnable callback;
    /**
     * Volatile so a read from another thread sees the value the latest callback wrote.
     */
    private volatile boolean connected = false;

    public PlayServicesClient() {
        activity = GameActivity.getInstance();
        client = new GoogleApiClient();
    }

    public boolean isConnected() {
        return connected;
    }

    public void setCallback(DeferredRunnable callback) {
        this.callback = callback;
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public void connect() {
        // Already connected: success is reported at once, without asking the client to connect
        // again.
        if (connected) {
            onConnected();
        } else {
            client.connect(this);
        }
    }

    @Override
    public void onConnected() {
        connected = true;
        if (callback != null) {
            callback.runOnConnected();
        }
    }

    @Override
    public void onConnectionSuspended() {
        connected = false;
        if (callback != null) {
            callback.runOnSuspended();
        }
    }

    @Override
    public void onConnectionFailed(Intent resolution) {
        // Cleared before the sign-in screen shows, so isConnected reads false until a reconnect
        // succeeds.
        connected = false;
        if (resolution != null) {
            // The sign-in screen answers in onActivityResult.
            activity.startActivityForResult(resolution, RC_SIGN_IN);
        } else if (callback != null) {
            callback.runOnFailed();
        }
    }

    // Returns the snapshot and the conflicting snapshot, or null when there is no cloud save.
    public byte[][] loadSnapshots(String name) {
        // Offline gives null, the same answer as having no cloud save.
        if (!connected) {
            return null;
        }
        return client.openSnapshot(name);
    }

    public void saveSnapshot(Bitmap cover, String name, String description, long progress, byte[] data) {
        client.saveSnapshot(name, description, progress, cover, data);
    }

    public void onActivityResult(int request, int result, Intent data) {
        // Only the sign-in screen's result is handled here; any other request code is ignored.
        if (request != RC_SIGN_IN) {
            return;
        }
        if (result == Activity.RESULT_OK) {
            // Sign-in accepted: the connect is tried again rather than marked connected here.
            client.connect(this);
        } else if (callback != null) {
            callback.runOnFailed();
        }
    }
}
