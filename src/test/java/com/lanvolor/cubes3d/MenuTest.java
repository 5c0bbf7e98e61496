package com.lanvolor.cubes3d;

import static com.lanvolor.cubes3d.Host.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lanvolor.ObjectPool;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Frustum;
import com.lanvolor.b.spatial.Visibility;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.menu.IntroScene;
import com.lanvolor.cubes3d.menu.MainMenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen2;
import com.lanvolor.cubes3d.menu.MenuScreen3;
import com.lanvolor.render.paint.StaticBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Vector3f;

/**
 * Menu navigation and two engine rules checked on any screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Host host;

    @After
    public void stop() {
        // The host is still null when a test fails before creating it.
        if (host != null) {
            host.stop();
        }
    }

    /** J21: offline and not ads-free, level 7 (unlocked by the save) shows the no-network panel; a tap leaves it. */
    @Test
    public void levelAboveSixOfflineShowsNoNetworkPanel() {
        // Six levels won in 20 s each unlock level 7.
        Host.writeSave(0, 0, 0, Host.wonLevels(6, 20));
        host = new Host(false);
        host.untilMenuReady();
        assertNotNull("the save unlocks level 7", LevelManager.getLevel(7));
        host.openLevelPage(7);
        host.played(R.raw.click);
        // Level buttons follow four other buttons, so level 7 is at 4 + 6.
        host.tapItem(host.item("buttons", 4 + 6));
        host.untilShown(MainMenuScene.class, WAIT);
        host.untilPlayed(R.raw.click);
        assertEquals(7, host.sceneId());
        // Lets the panel finish appearing so the tap below reaches it.
        host.settle();

        host.tap(100, 650);
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());
        // No level scene was shown at any point.
        assertFalse(host.events.stream().anyMatch(e -> e.startsWith("scene CubeLevel")));
    }

    /** J21: Arcade while the next level is at most 6 shows the arcade-locked notice; a tap leaves it. */
    @Test
    public void arcadeBeforeLevelSevenShowsLockedNotice() {
        host = new Host(false);
        host.untilMenuReady();
        Object menu = host.listener();
        // menuNodes[9] is Arcade. With no save, the next level is 1, which is at most 6.
        host.tapItem(Host.items(menu, "menuNodes")[9]);
        host.untilShown(IntroScene.class, WAIT);
        host.untilPlayed(R.raw.click);
        assertArrayEquals(new int[]{R.string.noarcade1, R.string.noarcade2, R.string.noarcade3},
                (int[]) Host.get(host.listener(), "lineIds"));
        host.settle();

        host.tap(100, 650);
        host.untilShown(MenuScreen.class, WAIT);
        assertNotSame(menu, host.listener());
        assertEquals(0, host.sceneId());
    }

    /**
     * J22: Back on the main menu asks to quit; No, or Back again, returns to the menu; Yes
     * finishes the activity.
     */
    @Test
    public void backOnMenuAsksToQuit() {
        host = new Host(false);
        host.untilMenuReady();
        Object menu = host.listener();
        host.back();
        host.untilPlayed(R.raw.click);
        // On the quit prompt the same menu object reuses its nodes: 0 is No and 1 is Yes.
        SceneItem no = Host.items(menu, "menuNodes")[0];
        assertNotNull("the No cube shows", no);
        assertNotNull("the Yes cube shows", Host.items(menu, "menuNodes")[1]);
        host.settle();
        host.tapItem(no);
        host.until(() -> host.listener() != menu, WAIT);
        assertTrue(host.listener() instanceof MenuScreen);
        assertFalse(host.activity.isFinishing());

        host.untilMenuReady();
        Object again = host.listener();
        host.back();
        assertNotNull(Host.items(again, "menuNodes")[0]);
        // A second Back while the prompt shows works like No.
        host.back();
        host.until(() -> host.listener() != again, WAIT);
        assertTrue(host.listener() instanceof MenuScreen);

        host.untilMenuReady();
        Object last = host.listener();
        host.back();
        host.settle();
        host.tapItem(Host.items(last, "menuNodes")[1]);
        host.until(() -> host.activity.isFinishing(), WAIT);
    }

    /** J23: Back on a pack's level page opens the pack chooser; the back button there opens the main menu. */
    @Test
    public void backFromLevelPageAndPackChooser() {
        host = new Host(false);
        host.untilMenuReady();
        host.openLevelPage(1);
        host.played(R.raw.click);

        host.back();
        host.untilShown(MenuScreen3.class, WAIT);
        // -10 is the pack chooser's scene id.
        assertEquals(-10, host.sceneId());
        host.untilPlayed(R.raw.click);
        host.settle();

        host.tapItem(host.item("buttons", 1));
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());
        host.untilPlayed(R.raw.click);
    }

    /** J23, J21: Back on the arcade screen (online) and on the no-network panel (Arcade offline) opens the main menu. */
    @Test
    public void backFromArcadeScreenAndNoNetworkPanel() {
        Host.writeSave(0, 0, 0, Host.wonLevels(6, 20));
        host = new Host(false);
        host.untilMenuReady();
        // Online is set after the menu is up, so Arcade opens the arcade screen (-12) instead of
        // the panel.
        Host.setOnline(true);
        host.tapItem(host.item("menuNodes", 9));
        host.untilShown(MenuScreen2.class, WAIT);
        assertEquals(-12, host.sceneId());
        host.settle();
        host.back();
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());

        host.untilMenuReady();
        // Offline, the same Arcade node now shows the no-network panel.
        Host.setOnline(false);
        host.tapItem(host.item("menuNodes", 9));
        host.untilShown(MainMenuScene.class, WAIT);
        host.settle();
        host.played(R.raw.click);
        host.back();
        host.untilShown(MenuScreen.class, WAIT);
        host.untilPlayed(R.raw.click);
    }

    /**
     * Rule (every screen): a pooled object goes back once, so no two users share it: the vector
     * of an item culled as out of view, and a finished orbit's axis (a menu skybox's spin).
     */
    @Test
    public void culledItemAndFinishedOrbitGiveTheirVectorBackOnce() {
        ObjectPool pool = ObjectPool.getInstance();
        Frustum clipCube = new Frustum();
        // An identity matrix gives the clip cube from -1 to 1 on each axis; a body at x = 10 lies
        // outside it.
        clipCube.extractPlanes(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        StaticBody right = new StaticBody(1, 1, false);
        right.setTranslation(new Vector3f(10, 0, 0));
        // Releasing a vector just taken puts a known one at the head of the pool. If the
        // visibility test returns its vector, the next obtain hands the same one back.
        Vector3f spare = pool.obtainVector();
        pool.release(spare);
        assertEquals(Visibility.NOT_VISIBLE, clipCube.testNodeVisibility(new SceneItem(null, right)));
        assertSame("the test's vector is back", spare, pool.obtainVector());

        OrbitEffect orbit = new OrbitEffect(null, spare, 180);
        orbit.collectItems(null);
        // The finished orbit has given its axis back, so this obtain hands it to a new user.
        Vector3f taken = pool.obtainVector();
        // If draw released the axis a second time, the next obtain would return taken again.
        orbit.draw(null);
        assertNotSame("the axis, now another's, stays out of the pool", taken, pool.obtainVector());
    }

    /** Rule (J6, J10 cube faces): randomTexture can give every one of the 33 textures tex100..tex132. */
    @Test
    public void randomTextureCanGiveEveryTexture() throws ReflectiveOperationException {
        host = new Host(false);
        Set<Integer> all = new HashSet<>();
        for (int i = 100; i <= 132; i++) {
            // Resource ids are read by field name, so each tex100..tex132 must exist.
            all.add(R.raw.class.getField("tex" + i).getInt(null));
        }
        Set<Integer> seen = new HashSet<>();
        // 5000 draws from 33 textures: the chance of missing one given texture is (32/33)^5000,
        // about e^-154.
        for (int i = 0; i < 5000; i++) {
            int texture = LevelManager.randomTexture();
            assertTrue(all.contains(texture));
            seen.add(texture);
        }
        for (int i = 100; i <= 132; i++) {
            assertTrue("tex" + i + " is never chosen", seen.contains(R.raw.class.getField("tex" + i).getInt(null)));
        }
    }
}
