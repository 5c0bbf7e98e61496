package com.lanvolor.cubes3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.cubes3d.animation.BombBarrageAnimation;
import com.lanvolor.cubes3d.animation.MoveAndRunAnimation;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.cubes3d.menu.MenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen3;
import com.lanvolor.engine.GameView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.vecmath.Vector3f;

/**
 * The Android host's part, and only that, for running the game under Robolectric: the device
 * reports OpenGL ES 2, the activity goes through its lifecycle, the test thread plays the GL
 * thread (surface created and changed, a frame about every 16 ms) and idles the main looper,
 * touches and the Back key reach the view and the activity as a device sends them. It reports
 * each scene shown and each sound played. It also holds the conveniences the tests share: the
 * save file the device holds, waits for a screen ready for taps, the way through the menus into a
 * level, and reflection on the game's private state.
 */
public class Host {

    /**
     * The surface size the GL thread reports; tapWorld maps clip space onto it.
     */
    public static final int WIDTH = 1280, HEIGHT = 720;

    /** The time a wait gives its condition, generous for a slow machine, in ms. */
    public static final long WAIT = 20000;

    public final ActivityController<Cubes3DActivity> controller;
    public final Cubes3DActivity activity;
    public final GameView view;
    public final List<String> events = new ArrayList<>();
    private final boolean print;
    /**
     * Start of the run, so printed events carry elapsed ms.
     */
    private final long started = System.currentTimeMillis();
    private Object shownScene;
    private SoundPool soundPool;
    /**
     * Playback count per sound id already turned into events, so each play is reported once.
     */
    private final java.util.Map<Integer, Integer> soundsHeard = new java.util.HashMap<>();
    private boolean musicPlaying;

    public Host(boolean print) {
        this.print = print;
        // Log output goes to stdout only when printing and the log system property is set.
        if (print && System.getProperty("log") != null) {
            ShadowLog.stream = System.out;
        }
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x20000 is OpenGL ES 2.0: major version 2 in the high 16 bits.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // The device's media decoder: every sound resource plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(Cubes3DActivity.class).setup();
        activity = controller.get();
        view = (GameView) activity.findViewById(1);
        // Started only after view is set, since the GL thread draws through it.
        glThread.start();
        // Construction returns once the renderer has a scene, or fails after 10 s.
        until(() -> scene() != null, 10000);
    }

    /** The device's GL thread: a new surface, then a frame about every 16 ms while the view runs. */
    private final Thread glThread = new Thread("GLThread") {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // Created, then changed, in that order, as a device does for a new surface.
                    if (newSurface) {
                        newSurface = false;
                        view.getRenderer().onSurfaceCreated(null, null);
                        view.getRenderer().onSurfaceChanged(null, WIDTH, HEIGHT);
                    }
                    // A paused surface draws nothing, but the loop keeps polling until it resumes.
                    if (!surfacePaused) {
                        view.getRenderer().onDrawFrame(null);
                    }
                    Thread.sleep(16);
                }
            } catch (InterruptedException e) {
                // the host stops
            } catch (Throwable e) {
                // Any other failure ends the thread; frame() rethrows it on the test thread.
                glError = e;
            }
        }
    };
    /**
     * Volatile: written by the test thread, read by the GL thread.
     */
    private volatile boolean newSurface = true, surfacePaused;
    private volatile Throwable glError;

    /** The activity goes to the background: the view pauses and loses its surface. */
    public void pause() {
        // Drawing stops before the activity pauses, so no frame runs on a paused view.
        surfacePaused = true;
        controller.pause();
        frame();
    }

    /** The activity comes back: the view resumes with a new surface. */
    public void resume() {
        controller.resume();
        // The new surface is flagged after resume, so created and changed run before the next
        // draw.
        newSurface = true;
        surfacePaused = false;
        frame();
    }

    /** The activity is closed and the process ends: the next Host starts a fresh game. */
    public void stop() {
        // The GL thread stops before the activity is torn down, so no frame draws on a destroyed
        // view.
        glThread.interrupt();
        try {
            // Waits at most 5 s; teardown goes on even if the thread has not ended.
            glThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        controller.pause().stop().destroy();
        SoundManager.getInstance().release();
        // Statics outlive the activity in one JVM, so they are reset here for the next test.
        java.util.Arrays.fill(LevelManager.levels, null);
        LevelManager.arcadeBestScore = LevelManager.currentLevel = LevelManager.bestLevel = 0;
        // Singletons dropped so the next Host builds fresh ones.
        setStatic(com.lanvolor.engine.ProviderRotator.class, "instance", null);
        setStatic(EffectManager.class, "instance", null);
        com.android.vending.a.d.reset();
        com.google.android.gms.games.c.g.clear();
        com.google.android.gms.games.c.j.clear();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public GameScene scene() {
        return (GameScene) view.getRenderer().getScene();
    }

    /** The scene's current listener: the screen shown. */
    public Object listener() {
        return get(scene(), "listener");
    }

    public int sceneId() {
        return (Integer) get(scene(), "sceneId");
    }

    /** Plays frames for ms milliseconds of real time. */
    public void run(long ms) {
        // Always at least one frame, even for 0 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            frame();
        } while (System.currentTimeMillis() < end);
    }

    /** Plays frames until the condition holds; fails after ms milliseconds. */
    public void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Checked before each frame, so a condition that already holds costs no frame.
        while (!condition.getAsBoolean()) {
            // The message carries every event so far, to show where the game stopped.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; events: " + events);
            }
            frame();
        }
    }

    public void frame() {
        // A GL thread failure surfaces on the test thread at the next frame.
        if (glError != null) {
            throw new AssertionError("GL thread failed", glError);
        }
        try {
            // About one device frame of 16 ms between polls.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reported on both sides of idling the looper, so changes from GL frames and from
        // main-thread tasks are each noted in order.
        report();
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    public void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at one point, 80 ms apart, as a device sends a quick tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    /** Waits until the screen shown is of the given class. */
    public void untilShown(Class<?> screen, long ms) {
        until(() -> screen.isInstance(listener()), ms);
    }

    /** Taps where the item's body shows on the screen; fails if the item is not there. */
    public void tapItem(SceneItem item) {
        if (item == null) {
            throw new AssertionError("no item to tap");
        }
        tapWorld(position(item), false);
    }

    /** The item's world position. */
    public static Vector3f position(SceneItem item) {
        Vector3f p = new Vector3f();
        item.getPosition().getTranslation(p);
        return p;
    }

    /**
     * Taps where a point shows: a world point, or with view true a point in view space (the
     * camera-independent overlays).
     */
    public void tapWorld(Vector3f p, boolean view) {
        // Translation-only matrix: the point goes in m[12..14], column-major as
        // android.opengl.Matrix uses.
        float[] m = new float[16], clip = new float[16];
        android.opengl.Matrix.setIdentityM(m, 0);
        m[12] = p.x;
        m[13] = p.y;
        m[14] = p.z;
        Camera camera = scene().getCamera();
        if (view) {
            camera.transformByProjection(m, clip);
        } else {
            camera.transformByViewProjection(m, clip);
        }
        // Clip to pixels: x from -1..1 to 0..1280, y flipped since screen y grows downwards; x/w
        // 0, y/w 0 gives (640, 360).
        tap((clip[12] / clip[15] + 1) * 0.5f * WIDTH, (1 - clip[13] / clip[15]) * 0.5f * HEIGHT);
    }

    public void drag(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten moves 16 ms apart, with a frame after each, so the game sees the drag in steps.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
            frame();
        }
        // Up at 200 ms, after the last move at 160 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
        frame();
    }

    public void back() {
        // Sent to the activity, not the view, as a device's Back key arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    /** Whether the sound was played since the last call for it. */
    public boolean played(int rawId) {
        // Removes one matching event, so each play is consumed once.
        return events.remove("sound " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(rawId));
    }

    /** Waits until the sound is played (it may come a frame after the screen it leads to). */
    public void untilPlayed(int rawId) {
        until(() -> played(rawId), WAIT);
    }

    /**
     * Waits until the main menu shows with its music started, its buttons built and its entry
     * animations over (Back is ignored meanwhile), ready for taps.
     */
    public void untilMenuReady() {
        untilShown(MenuScreen.class, WAIT);
        // The menu's music has to have started, not just the screen shown.
        until(() -> events.contains("music started"), WAIT);
        // Node 6 is the Play button that openLevelPage taps.
        until(() -> item("menuNodes", 6) != null && !menuAnimating(), WAIT);
        settle();
    }

    /** Whether the main menu's logo or barrage animations still run. */
    private boolean menuAnimating() {
        try {
            for (Object group : ((List<?>) get(listener(), "actors")).toArray()) {
                if (group instanceof MoveAndRunAnimation || group instanceof BombBarrageAnimation) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Waits until the items queued for the screen are in the world and can be tapped. */
    public void settle() {
        // Items still queued for adding or removal are not yet tappable.
        until(() -> ((List<?>) get(scene(), "addQueue")).isEmpty()
                && ((List<?>) get(scene(), "removeQueue")).isEmpty(), WAIT);
        frame();
    }

    /** The screen's items held in the array field, or null while it is not built. */
    public static SceneItem[] items(Object screen, String field) {
        return (SceneItem[]) get(screen, field);
    }

    /** The shown screen's item at index in the array field, or null while it is not built. */
    public SceneItem item(String field, int index) {
        SceneItem[] items = items(listener(), field);
        // Null while the field is unbuilt; an index past the array's end throws.
        return items == null ? null : items[index];
    }

    /** From the main menu: Play, then the pack that holds the level; its page settled. */
    public void openLevelPage(int level) {
        tapItem(item("menuNodes", 6));
        untilShown(MenuScreen3.class, WAIT);
        settle();
        // 16 levels per pack, pack buttons from index 4: level 20 gives 19 / 16 + 4 = 5.
        tapItem(item("buttons", (level - 1) / 16 + 4));
        untilShown(MenuScene.class, WAIT);
        settle();
    }

    /** From the main menu: Play, then the level's pack, then the level, each tapped where it shows. */
    public void openLevel(int level) {
        openLevelPage(level);
        // Level buttons also start at 4: level 20 gives 19 % 16 + 4 = 7.
        tapItem(item("buttons", (level - 1) % 16 + 4));
        // The scene id equals the level number once the level shows.
        until(() -> sceneId() == level && listener() instanceof CubeLevel, WAIT);
    }

    /** The shown level's cell at index; null once its cube is gone. */
    public Object cell(int index) {
        Object[] cells = (Object[]) get(listener(), "cells");
        return cells == null ? null : cells[index];
    }

    /** Taps the cube of the level's cell where it shows and waits for its missile to land. */
    public void hitCell(int index) {
        until(() -> cell(index) != null && EffectManager.getInstance().isIdle(), WAIT);
        // attempts rises by one per tap; the wait below fails if the tap missed.
        int before = (Integer) get(listener(), "attempts");
        tapItem((SceneItem) get(cell(index), "node"));
        until(() -> (Integer) get(listener(), "attempts") == before + 1, WAIT);
        // the physics world drops removed cubes on its next tick
        run(100);
    }

    /** The save file the game reads at start and writes when it leaves. */
    public static File saveFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "cubescud3d.save");
    }

    /**
     * A save in the layout Cubes3DActivity.writeSave writes; each level is {level, stars, seconds,
     * mode, enabled}. A negative arcade best leaves out the three counters, a level 0 makes a bad slot.
     */
    public static byte[] save(int arcadeBest, int rockets, int time, int[]... levels) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bytes);
            // Slot count first; 144 slots follow, each a presence byte, then the level's fields.
            os.writeShort(144);
            for (int i = 0; i < 144; i++) {
                int[] level = null;
                for (int[] l : levels) {
                    // A level numbered 0 goes in slot 0; a later entry for the same slot wins.
                    if (l[0] == i + 1 || (l[0] == 0 && i == 0)) {
                        level = l;
                    }
                }
                if (level == null) {
                    // Byte 0 marks an empty slot.
                    os.writeByte(0);
                } else {
                    os.writeByte(1);
                    os.writeShort(level[0]);
                    os.writeByte(level[1]);
                    os.writeInt(level[2]);
                    os.writeByte(level[3]);
                    os.writeBoolean(level[4] != 0);
                }
            }
            // A negative best writes no counters: the save ends after the slots.
            if (arcadeBest >= 0) {
                os.writeInt(arcadeBest);
                os.writeInt(rockets);
                os.writeInt(time);
            }
            // Closed before toByteArray so the stream's buffered block data is flushed.
            os.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The levels of a player who has won levels 1 to won with three stars in the given seconds
     * each and has the next level open (mode 1; the six tutorials' solutions marked viewed).
     */
    public static int[][] wonLevels(int won, int seconds) {
        // won + 1 entries: the won levels plus the next one, open.
        int[][] levels = new int[won + 1][];
        for (int level = 1; level <= won + 1; level++) {
            // For won 6: levels 1-6 have 3 stars, level 7 has 0; the last flag is 1 only for
            // levels 1-6.
            levels[level - 1] = new int[]{level, level <= won ? 3 : 0, level <= won ? seconds : 0, 1, level < 7 ? 1 : 0};
        }
        return levels;
    }

    /** Writes the save file a device holds before the start. */
    public static void writeSave(byte[] save) {
        try (FileOutputStream out = new FileOutputStream(saveFile())) {
            out.write(save);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the save file of the given counters and levels, as {@link #save} lays it out. */
    public static void writeSave(int arcadeBest, int rockets, int time, int[]... levels) {
        writeSave(save(arcadeBest, rockets, time, levels));
    }

    /** The best arcade score, stock rockets and stock time stored at the end of the save file. */
    public static int[] savedCounters() {
        try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(saveFile()))) {
            // Slots are skipped with the same field layout save writes; a change there must be
            // matched here.
            int count = is.readShort();
            for (int i = 0; i < count; i++) {
                // Only slots with a positive presence byte carry fields.
                if (is.readByte() > 0) {
                    is.readShort();
                    is.readByte();
                    is.readInt();
                    is.readByte();
                    is.readBoolean();
                }
            }
            // A save written without counters hits end of file here, thrown as
            // IllegalStateException.
            return new int[] {is.readInt(), is.readInt(), is.readInt()};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report() {
        Object shown = scene() == null ? null : listener();
        if (shown != shownScene) {
            shownScene = shown;
            event("scene " + (shown == null ? "none" : shown.getClass().getSimpleName()) + " (sceneId " + sceneId() + ")");
        }
        SoundManager sounds = SoundManager.getInstance();
        SoundPool pool = (SoundPool) get(sounds, "soundPool");
        // A new pool has its own playback counts, so the tally starts over.
        if (pool != soundPool) {
            soundPool = pool;
            soundsHeard.clear();
        }
        if (pool != null) {
            try {
                for (Field f : R.raw.class.getFields()) {
                    // A static field is read with a null owner.
                    int id = (Integer) get(null, f);
                    int count = shadowOf(pool).getResourcePlaybacks(id).size();
                    // Only the plays beyond the last tally become events.
                    for (int i = soundsHeard.getOrDefault(id, 0); i < count; i++) {
                        event("sound " + f.getName());
                    }
                    soundsHeard.put(id, count);
                }
            } catch (java.util.ConcurrentModificationException e) {
                // the game played a sound meanwhile: read the rest next frame
            }
        }
        android.media.MediaPlayer music = (android.media.MediaPlayer) get(sounds, "mediaPlayer");
        // Music is reported only when it changes, not every frame.
        boolean playing = music != null && music.isPlaying();
        if (playing != musicPlaying) {
            musicPlaying = playing;
            event(playing ? "music started" : "music stopped");
        }
    }

    private void event(String what) {
        events.add(what);
        if (print) {
            System.out.printf("[%6d ms] %s%n", System.currentTimeMillis() - started, what);
        }
    }

    /** Reads the object's field, private or inherited. */
    public static Object get(Object owner, String name) {
        return get(owner, field(owner.getClass(), name));
    }

    /** Sets the object's field, private or inherited, as the game itself would have it. */
    public static void set(Object owner, String name, Object value) {
        set(owner, field(owner.getClass(), name), value);
    }

    /** Reads the class's static field. */
    public static Object getStatic(Class<?> owner, String name) {
        return get(null, field(owner, name));
    }

    /** Sets the class's static field. */
    public static void setStatic(Class<?> owner, String name, Object value) {
        set(null, field(owner, name), value);
    }

    private static Field field(Class<?> owner, String name) {
        // Walks up the superclasses so inherited private fields are found.
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // An unknown name fails at once, with the name as the message.
        throw new IllegalArgumentException(name);
    }

    private static Object get(Object owner, Field f) {
        try {
            // setAccessible so private fields can be read.
            f.setAccessible(true);
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object owner, Field f, Object value) {
        try {
            f.setAccessible(true);
            f.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
