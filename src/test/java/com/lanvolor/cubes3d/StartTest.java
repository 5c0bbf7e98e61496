package com.lanvolor.cubes3d;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.menu.MenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen3;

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

    /** J1: the splash loads the progress, then the main menu shows and the music starts. */
    @Test
    public void launchShowsSplashThenMenuWithMusic() {
        host = new Host(false);
        host.untilShown(MenuScreen.class, 15000);
        assertTrue(host.events.contains("scene SplashScene (sceneId -11)"));
        assertNotNull("progress loaded", LevelManager.getLevel(1));
        host.until(() -> host.events.contains("music started"), 15000);
    }

    /** J2-J4: Play opens the packs, the first pack its levels, level 1 the tutorial. */
    @Test
    public void playPackLevel() {
        host = new Host(false);
        host.untilShown(MenuScreen.class, 15000);
        host.until(() -> host.events.contains("music started"), 15000);
        host.tapItem(((SceneItem[]) Host.get(host.listener(), "menuNodes"))[6]);
        host.untilShown(MenuScreen3.class, 5000);
        host.run(1500);
        host.tap(482, 202);
        host.untilShown(MenuScene.class, 5000);
        host.run(1500);
        host.tap(442, 142);
        host.until(() -> host.sceneId() == 1, 5000);
    }
}
