/*
 * Base activity for the game: subclasses supply saving, loading, merging, analytics and social
 * links, while this class ties the lifecycle to rendering, billing, cloud saves and ad rotation.
 * onCreate checks for OpenGL ES 2.0, publishes itself as the static instance, builds the GL view
 * and games client, and starts billing setup. Each pause outside a load writes a private save file
 * and, when the client is connected, copies it to the cloud on a worker thread; loadSavedGame
 * merges device and cloud copies through LoadGameRunnable. The gameStarted flag decides whether
 * back, pause and resume involve the ad rotation, and onDestroy releases scene, ads and billing.
 */
package com.lanvolor.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lanvolor.audio.Connectivity;
import com.lanvolor.cubes3d.GameRenderer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class GameActivity extends Activity {

    protected GameView glView;
    protected com.google.android.gms.a.l tracker;
    public PlayServicesClient gameHelper;
    /**
     * Assigned in onCreate only when OpenGL ES 2.0 is present; billing, runnables and callbacks
     * read it, so it stays null before that and on devices that finish early.
     */
    static GameActivity instance;
    /**
     * True from loadSavedGame until LoadGameRunnable ends, so onPause skips saving while the
     * device and cloud copies are still being read and applied.
     */
    protected boolean loading;
    /**
     * False while the ad rotation runs; set by ResumeGameRunnable or by billing setup when the
     * cloud save sku is owned, and cleared again by refreshCloudSave.
     */
    protected boolean gameStarted = false;

    public static GameActivity getInstance() {
        return instance;
    }

    public abstract void openMoreGames();

    public abstract void submitScores();

    public abstract void cancelReminder();

    protected abstract long getLevelTimestamp(int levelId);

    protected abstract SaveData mergeSaves(SaveData data1, SaveData data2);

    protected abstract SaveData readSave(InputStream stream) throws IOException;

    protected abstract void initTracker();

    public abstract void openFacebookPage();

    public abstract void openTwitterPage();

    public abstract void openGooglePlusPage();

    public abstract void openRatePage();

    public abstract void showAchievements();

    public abstract void showArcadeLeaderboard();

    public abstract void showLeaderboard();

    public abstract void onLevelComplete();

    public abstract void logArcadeResult(int level, int score, int timeMillis);

    public abstract void onCloudSynced();

    public abstract void onSceneReady();

    public abstract void logLevelFailed(int level, boolean timeOver);

    public abstract void setReminderDelay(long delay);

    protected abstract void applySave(SaveData data);

    public abstract void logLevelResult(PrimitiveHolder holder);
    
    protected abstract void writeSave(OutputStream stream) throws IOException;

    protected void purchaseItem(String itemName) {
        BillingManager.getInstance().launchPurchase(itemName);
    }

    public boolean isGameStarted() {
        return gameStarted;
    }

    /**
     * Posts StartGameRunnable, which only gives ProviderRotator.tryStage a chance to show an ad;
     * once gameStarted is true nothing is posted.
     */
    public void startGame() {
        if (!gameStarted) {
            runOnUiThread(new StartGameRunnable(this));
        }
    }

    /**
     * Routes to buyOrConsume, which buys an unowned sku and passes an owned one to the consume
     * listener.
     */
    protected void consumeItem(String itemName) {
        BillingManager.getInstance().buyOrConsume(itemName);
    }

    public void loadSavedGame() {
        // Set before any branch so onPause cannot save mid-load; LoadGameRunnable clears it when
        // its run ends.
        loading = true;
        LoadGameRunnable load = new LoadGameRunnable(this);
        // Offline the load runs on the UI thread; online it runs on a new thread, either at once
        // or after connect, and LoadGameRunnable reads cloud data only if the client reports
        // connected.
        if (Connectivity.isOnline()) {
            if (gameHelper.isConnected()) {
                new Thread(load).start();
            } else {
                // Load once the client has connected.
                DeferredRunnable defer = new DeferredRunnable(load);
                // The deferred load is registered before connect is called, so it is in place when
                // the connection completes.
                gameHelper.setCallback(defer);
                gameHelper.connect();
            }
        } else {
            runOnUiThread(load);
        }
    }

    public void exitGame() {
        // Schedules the reminder with a fixed delay before closing the activity.
        setReminderDelay(172800000);
        finish();
    }

    protected abstract void onItemPurchased(String itemName);

    protected abstract void onPurchaseFailed(String itemName);

    protected void saveGame() {
        // The save is built in memory first, so a throwing writeSave leaves the existing file
        // untouched; a null or empty result writes nothing to disk or cloud.
        byte[] data = null;
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            writeSave(stream);
            data = stream.toByteArray();
            stream.close();
        } catch (Throwable e) {
            Log.i("Save game", "Error getting byte array", e);
        }
        if (data != null && data.length > 0) {
            // try-with-resources closes the file even when the write throws; MODE_PRIVATE replaces
            // the previous contents.
            try (FileOutputStream output = openFileOutput(getSaveFileName(), MODE_PRIVATE)) {
                output.write(data);
                output.flush();
            } catch (Throwable e) {
                Log.i("Save game", "Errors saving to disk", e);
            }

            // The cloud copy is sent whenever bytes were produced, even if the disk write failed;
            // level 7, for example, gives the description "Level 7" and the progress from
            // getLevelTimestamp(7).
            if (gameHelper != null && gameHelper.isConnected()) {
                int level = getLevel();
                String description = "Level " + Integer.toString(level);
                long progress = getLevelTimestamp(level);
                new Thread(new SaveToCloudRunnable(this, description, progress, data)).start();
            }
        }
    }

    protected abstract String getSaveFileName();

    protected abstract String getCloudSaveName();

    protected abstract int getLevel();

    protected abstract Bitmap getThumbnail();

    protected abstract void onLoadFinished();

    protected void setupRenderer() {
        glView = new GameView(this, false);
        glView.setRenderer(new GameRenderer());
        glView.setId(1);
    }

    protected boolean supportsOpenGL() {
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x20000 accepts ES 2.0
        // and later; the string form is only logged.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
        Log.d("OpenGL version:", configurationInfo.getGlEsVersion());
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    /**
     * Returns the scene to its main menu; any null link in the view, renderer, scene chain stops
     * the call quietly.
     */
    protected void releaseGameResources() {
        if (glView != null) {
            GameRenderer renderer = glView.getRenderer();
            if (renderer != null) {
                GameScene scene = renderer.getScene();
                if (scene != null) {
                    scene.showMainMenuScene();
                }
            }
        }
    }

    /**
     * Clearing gameStarted before posting makes back, pause and resume treat the ad rotation as
     * active again.
     */
    protected void refreshCloudSave() {
        gameStarted = false;
        runOnUiThread(new CloudSyncRunnable(this));
    }

    /**
     * Posts ResumeGameRunnable, which shuts the ads down and sends event 0 to the scene; nothing
     * is posted once the game has started.
     */
    protected void beginGame() {
        if (!gameStarted) {
            runOnUiThread(new ResumeGameRunnable(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        // Billing sees the result first; only a result it does not claim reaches the games client.
        if (!BillingManager.getInstance().handleActivityResult(requestCode, responseCode, intent)) {
            if (gameHelper != null) {
                gameHelper.onActivityResult(requestCode, responseCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean available = true;
        // While ads are active, a true result from Heyzap's back handling swallows the press;
        // otherwise the default handler, which finishes the activity, runs only when the scene's
        // handleBack returns true.
        if (!gameStarted && gameHelper != null && ProviderRotator.getInstance().isStageReady()) {
            available = false;
        } else {
            if (glView == null) {
                available = false;
            } else {
                GameRenderer renderer = glView.getRenderer();
                if (renderer != null) {
                    GameScene scene = renderer.getScene();
                    if (scene == null || !scene.handleBack()) {
                        available = false;
                    }
                } else {
                    available = false;
                }
            }
        }
        if (available) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without ES 2.0 the activity finishes at once and instance, glView and gameHelper stay
        // unset.
        if (supportsOpenGL()) {
            // Published before BillingManager is first created, because its constructor passes
            // GameActivity.getInstance() to the helper.
            instance = this;
            cancelReminder();
            // requestWindowFeature has to run before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setupRenderer();
            setContentView(glView);
            gameHelper = new PlayServicesClient();
            BillingManager.getInstance().initialize();
            initTracker();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (glView != null) {
            GameRenderer renderer = glView.getRenderer();
            if (renderer != null) {
                GameScene scene = renderer.getScene();
                if (scene != null) {
                    scene.release();
                }
            }
        }
        // Ads are shut down only when a games client was created, that is when onCreate passed the
        // OpenGL check.
        if (gameHelper != null) {
            ProviderRotator.getInstance().shutdown();
        }
        BillingManager.getInstance().dispose();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
        if (!loading) {
            saveGame();
        }
        // Ad providers are paused and resumed only while the rotation is active.
        if (!gameStarted && gameHelper != null) {
            ProviderRotator.getInstance().pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
        if (!gameStarted && gameHelper != null) {
            ProviderRotator.getInstance().resume();
        }
    }

}
