package com.lanvolor.cubes3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.b.render.SceneItem;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final long WAIT = 20000;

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
        Object[] sounds = (Object[]) Host.get(SoundManager.getInstance(), "sounds");
        host.until(() -> java.util.Arrays.stream(sounds).allMatch(e -> (Integer) Host.get(e, "loadedId") > 0), WAIT);
        host.until(() -> host.events.contains("music started"), WAIT);
        MediaPlayer music = music();
        assertEquals(R.raw.background, shadowOf(music).getSourceResId());
        assertTrue(music.isLooping());
        assertEquals(0.65f, shadowOf(music).getLeftVolume(), 0.001f);
    }

    /**
     * J2-J4, J25: Play opens the packs with a click, a locked pack and a locked level give the
     * error sound and stay, the first pack opens its levels, level 1 the tutorial.
     */
    @Test
    public void playPackLevel() {
        menu();
        tapOn(buttons(host.listener(), "menuNodes")[6]);
        host.untilShown(MenuScreen3.class, WAIT);
        heard(R.raw.click);
        Object packs = host.listener();
        settle();

        tapOn(buttons(packs, "buttons")[5]);
        heard(R.raw.error);
        host.run(300);
        assertSame("a locked pack stays on the chooser", packs, host.listener());

        tapOn(buttons(packs, "buttons")[4]);
        host.untilShown(MenuScene.class, WAIT);
        assertEquals(-9, host.sceneId());
        heard(R.raw.click);
        Object page = host.listener();
        settle();

        tapOn(buttons(page, "buttons")[5]);
        heard(R.raw.error);
        host.run(300);
        assertSame("a locked level stays on the page", page, host.listener());

        tapOn(buttons(page, "buttons")[4]);
        host.until(() -> host.sceneId() == 1, WAIT);
        assertTrue(host.listener() instanceof HelpScene);
    }

    /**
     * J24, J25: pausing a level stops its updates and the music, the level clock skips the pause,
     * the new surface reloads the scene and the clock and music go on.
     */
    @Test
    public void pauseAndResumeInLevelKeepsTheClock() {
        menu();
        tapOn(buttons(host.listener(), "menuNodes")[6]);
        host.untilShown(MenuScreen3.class, WAIT);
        settle();
        tapOn(buttons(host.listener(), "buttons")[4]);
        host.untilShown(MenuScene.class, WAIT);
        settle();
        tapOn(buttons(host.listener(), "buttons")[4]);
        host.untilShown(CubeLevel.class, WAIT);
        CubeLevel level = (CubeLevel) host.listener();
        host.until(() -> clock(level, "startTime") > 0, WAIT);
        long start = clock(level, "startTime");

        RenderThread updater = (RenderThread) Host.get(host.scene(), "renderThread");
        long before = System.currentTimeMillis();
        host.pause();
        long pausedFrom = System.currentTimeMillis();
        assertEquals(RenderState.PAUSED, Host.get(host.scene(), "state"));
        assertFalse(updater.isRunning());
        host.until(() -> !updater.isAlive(), WAIT);
        host.until(() -> host.events.lastIndexOf("music stopped") > host.events.lastIndexOf("music started"), WAIT);
        assertEquals(null, music());
        host.run(1500);
        long pausedTo = System.currentTimeMillis();

        host.resume();
        host.until(() -> Host.get(host.scene(), "state") == RenderState.INITED, WAIT);
        long shift = clock(level, "startTime") - start;
        assertTrue("clock skipped " + shift + " ms", shift >= pausedTo - pausedFrom && shift <= System.currentTimeMillis() - before);
        RenderThread next = (RenderThread) Host.get(host.scene(), "renderThread");
        assertTrue(next != updater && next.isAlive() && next.isRunning());
        host.until(() -> host.events.lastIndexOf("music started") > host.events.lastIndexOf("music stopped"), WAIT);
        assertSame(level, host.listener());
        long elapsed = clock(level, "elapsedTime");
        host.until(() -> clock(level, "elapsedTime") > elapsed + 1000, WAIT);
        assertTrue("the shown time leaves out the pause",
                clock(level, "elapsedTime") <= System.currentTimeMillis() - start - (pausedTo - pausedFrom));
    }

    /** Starts the game and waits for the main menu with its buttons built and tappable. */
    private void menu() {
        host = new Host(false);
        host.untilShown(MenuScreen.class, WAIT);
        host.until(() -> host.events.contains("music started"), WAIT);
        host.until(() -> buttons(host.listener(), "menuNodes") != null && buttons(host.listener(), "menuNodes")[6] != null, WAIT);
        settle();
    }

    /** Waits until the items queued for the screen are in the world and can be tapped. */
    private void settle() {
        host.until(() -> ((List<?>) Host.get(host.scene(), "addQueue")).isEmpty()
                && ((List<?>) Host.get(host.scene(), "removeQueue")).isEmpty(), WAIT);
        host.frame();
    }

    /** Waits until the sound is played (it may come a frame after the screen it leads to). */
    private void heard(int sound) {
        host.until(() -> host.played(sound), WAIT);
    }

    private void tapOn(SceneItem item) {
        assertNotNull(item);
        host.tapItem(item);
    }

    private static SceneItem[] buttons(Object screen, String field) {
        return (SceneItem[]) Host.get(screen, field);
    }

    private static long clock(CubeLevel level, String field) {
        return (Long) Host.get(level, field);
    }

    private static MediaPlayer music() {
        return (MediaPlayer) Host.get(SoundManager.getInstance(), "mediaPlayer");
    }
}
