package com.lanvolor.cubes3d;

import static com.lanvolor.cubes3d.Host.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.cubes3d.menu.HelpScene;
import com.lanvolor.cubes3d.menu.MenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen3;
import com.lanvolor.render.RenderState;
import com.lanvolor.render.RenderThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * J1, J25: the splash loads the progress and the sound effects, then the main menu shows and
     * the background music loops. (The splash may come and go between two looks of the host, so
     * it is known by what it does.)
     */
    @Test
    public void launchShowsSplashThenMenuWithMusic() {
        host = new Host(false);
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());
        assertNotNull("progress loaded", LevelManager.getLevel(1));
        // Read by reflection; a sound counts as loaded once its loadedId is above zero.
        Object[] sounds = (Object[]) Host.get(SoundManager.getInstance(), "sounds");
        host.until(() -> java.util.Arrays.stream(sounds).allMatch(e -> (Integer) Host.get(e, "loadedId") > 0), WAIT);
        host.until(() -> host.events.contains("music started"), WAIT);
        MediaPlayer music = music();
        assertEquals(R.raw.background, shadowOf(music).getSourceResId());
        assertTrue(music.isLooping());
        // The volume is a float, so it is compared with a 0.001 tolerance.
        assertEquals(0.65f, shadowOf(music).getLeftVolume(), 0.001f);
    }

    /**
     * J2-J4, J25: Play opens the packs with a click, a locked pack and a locked level give the
     * error sound and stay, the first pack opens its levels, level 1 the tutorial.
     */
    @Test
    public void playPackLevel() {
        host = new Host(false);
        host.untilMenuReady();
        host.tapItem(host.item("menuNodes", 6));
        host.untilShown(MenuScreen3.class, WAIT);
        host.untilPlayed(R.raw.click);
        Object packs = host.listener();
        host.settle();

        host.tapItem(Host.items(packs, "buttons")[5]);
        host.untilPlayed(R.raw.error);
        // Gives a wrong screen change time to happen before the listener is compared.
        host.run(300);
        assertSame("a locked pack stays on the chooser", packs, host.listener());

        host.tapItem(Host.items(packs, "buttons")[4]);
        host.untilShown(MenuScene.class, WAIT);
        assertEquals(-9, host.sceneId());
        host.untilPlayed(R.raw.click);
        Object page = host.listener();
        host.settle();

        host.tapItem(Host.items(page, "buttons")[5]);
        host.untilPlayed(R.raw.error);
        host.run(300);
        assertSame("a locked level stays on the page", page, host.listener());

        host.tapItem(Host.items(page, "buttons")[4]);
        // The scene id changes first; the level's screen is built after it.
        host.until(() -> host.sceneId() == 1 && host.listener() instanceof CubeLevel, WAIT);
        // Level 1 opens as the tutorial, a HelpScene that is also a CubeLevel.
        assertTrue(host.listener() instanceof HelpScene);
    }

    /**
     * J24, J25: pausing a level stops its updates and the music, the level clock skips the pause,
     * the new surface reloads the scene and the clock and music go on.
     */
    @Test
    public void pauseAndResumeInLevelKeepsTheClock() {
        host = new Host(false);
        host.untilMenuReady();
        host.openLevel(1);
        CubeLevel level = (CubeLevel) host.listener();
        // startTime stays 0 until the level's clock runs, so start is read only after it is set.
        host.until(() -> clock(level, "startTime") > 0, WAIT);
        long start = clock(level, "startTime");

        RenderThread updater = (RenderThread) Host.get(host.scene(), "renderThread");
        // before and pausedFrom bracket the pause call: the clock's shift must be at least the
        // measured pause and at most all the time since before.
        long before = System.currentTimeMillis();
        host.pause();
        long pausedFrom = System.currentTimeMillis();
        assertEquals(RenderState.PAUSED, Host.get(host.scene(), "state"));
        assertFalse(updater.isRunning());
        host.until(() -> !updater.isAlive(), WAIT);
        // Compares last positions, so earlier start and stop pairs don't count; a missing event
        // gives -1.
        host.until(() -> host.events.lastIndexOf("music stopped") > host.events.lastIndexOf("music started"), WAIT);
        assertEquals(null, music());
        host.run(1500);
        long pausedTo = System.currentTimeMillis();

        host.resume();
        host.until(() -> Host.get(host.scene(), "state") == RenderState.INITED, WAIT);
        long shift = clock(level, "startTime") - start;
        assertTrue("clock skipped " + shift + " ms", shift >= pausedTo - pausedFrom && shift <= System.currentTimeMillis() - before);
        RenderThread next = (RenderThread) Host.get(host.scene(), "renderThread");
        // A Java thread cannot be started twice, so resuming needs a new RenderThread.
        assertTrue(next != updater && next.isAlive() && next.isRunning());
        host.until(() -> host.events.lastIndexOf("music started") > host.events.lastIndexOf("music stopped"), WAIT);
        assertSame(level, host.listener());
        long elapsed = clock(level, "elapsedTime");
        // Waits for more than a second of play after the resume, so the bound below is checked on
        // a running clock.
        host.until(() -> clock(level, "elapsedTime") > elapsed + 1000, WAIT);
        // E.g. start 0, a 1500 ms pause and now 4000: the shown time is at most 2500.
        assertTrue("the shown time leaves out the pause",
                clock(level, "elapsedTime") <= System.currentTimeMillis() - start - (pausedTo - pausedFrom));
    }

    private static long clock(CubeLevel level, String field) {
        return (Long) Host.get(level, field);
    }

    private static MediaPlayer music() {
        return (MediaPlayer) Host.get(SoundManager.getInstance(), "mediaPlayer");
    }
}
