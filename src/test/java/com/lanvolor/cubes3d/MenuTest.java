package com.lanvolor.cubes3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.animation.BombBarrageAnimation;
import com.lanvolor.cubes3d.animation.MoveAndRunAnimation;
import com.lanvolor.cubes3d.menu.IntroScene;
import com.lanvolor.cubes3d.menu.MainMenuScene;
import com.lanvolor.cubes3d.menu.MenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen2;
import com.lanvolor.cubes3d.menu.MenuScreen3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final long WAIT = 20000;

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** J21: offline and not ads-free, level 7 (unlocked by the save) shows the no-network panel; a tap leaves it. */
    @Test
    public void levelAboveSixOfflineShowsNoNetworkPanel() throws IOException {
        writeSave(6, 7);
        menu();
        assertNotNull("the save unlocks level 7", LevelManager.getLevel(7));
        tapOn(buttons(host.listener(), "menuNodes")[6]);
        host.untilShown(MenuScreen3.class, WAIT);
        settle();
        tapOn(buttons(host.listener(), "buttons")[4]);
        host.untilShown(MenuScene.class, WAIT);
        settle();
        host.played(R.raw.click);
        tapOn(buttons(host.listener(), "buttons")[4 + 6]);
        host.untilShown(MainMenuScene.class, WAIT);
        heard(R.raw.click);
        assertEquals(7, host.sceneId());
        settle();

        host.tap(100, 650);
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());
        assertFalse(host.events.stream().anyMatch(e -> e.startsWith("scene CubeLevel")));
    }

    /** J21: Arcade while the next level is at most 6 shows the arcade-locked notice; a tap leaves it. */
    @Test
    public void arcadeBeforeLevelSevenShowsLockedNotice() {
        menu();
        Object menu = host.listener();
        tapOn(buttons(menu, "menuNodes")[9]);
        host.untilShown(IntroScene.class, WAIT);
        heard(R.raw.click);
        assertArrayEquals(new int[]{R.string.noarcade1, R.string.noarcade2, R.string.noarcade3},
                (int[]) Host.get(host.listener(), "lineIds"));
        settle();

        host.tap(100, 650);
        host.untilShown(MenuScreen.class, WAIT);
        assertNotSame(menu, host.listener());
        assertEquals(0, host.sceneId());
    }

    /**
     * J22, J19: Back on the main menu asks to quit; No, or Back again, returns to the menu; Yes
     * finishes the activity and sets the reminder 48 h ahead.
     */
    @Test
    public void backOnMenuAsksToQuit() {
        menu();
        host.until(() -> !animating(host.listener()), WAIT);
        Object menu = host.listener();
        host.back();
        heard(R.raw.click);
        SceneItem no = buttons(menu, "menuNodes")[0];
        assertNotNull("the No cube shows", no);
        assertNotNull("the Yes cube shows", buttons(menu, "menuNodes")[1]);
        settle();
        tapOn(no);
        host.until(() -> host.listener() != menu, WAIT);
        assertTrue(host.listener() instanceof MenuScreen);
        assertFalse(host.activity.isFinishing());

        ready();
        Object again = host.listener();
        host.back();
        assertNotNull(buttons(again, "menuNodes")[0]);
        host.back();
        host.until(() -> host.listener() != again, WAIT);
        assertTrue(host.listener() instanceof MenuScreen);

        ready();
        Object last = host.listener();
        host.back();
        settle();
        long asked = System.currentTimeMillis();
        tapOn(buttons(last, "menuNodes")[1]);
        host.until(() -> host.activity.isFinishing(), WAIT);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("reminder set", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long day2 = 48L * 3600 * 1000;
        assertTrue(alarm.triggerAtTime >= asked + day2 && alarm.triggerAtTime <= System.currentTimeMillis() + day2);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Cubes3dBroadcastReceiver.class.getName(), reminder.getComponent().getClassName());
    }

    /** J23: Back on a pack's level page opens the pack chooser; the back button there opens the main menu. */
    @Test
    public void backFromLevelPageAndPackChooser() {
        menu();
        tapOn(buttons(host.listener(), "menuNodes")[6]);
        host.untilShown(MenuScreen3.class, WAIT);
        settle();
        tapOn(buttons(host.listener(), "buttons")[4]);
        host.untilShown(MenuScene.class, WAIT);
        settle();
        host.played(R.raw.click);

        host.back();
        host.untilShown(MenuScreen3.class, WAIT);
        assertEquals(-10, host.sceneId());
        heard(R.raw.click);
        settle();

        tapOn(buttons(host.listener(), "buttons")[1]);
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());
        heard(R.raw.click);
    }

    /** J23, J21: Back on the arcade screen (online) and on the no-network panel (Arcade offline) opens the main menu. */
    @Test
    public void backFromArcadeScreenAndNoNetworkPanel() throws IOException {
        writeSave(6, 7);
        menu();
        Host.setOnline(true);
        tapOn(buttons(host.listener(), "menuNodes")[9]);
        host.untilShown(MenuScreen2.class, WAIT);
        assertEquals(-12, host.sceneId());
        settle();
        host.back();
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(0, host.sceneId());

        ready();
        Host.setOnline(false);
        tapOn(buttons(host.listener(), "menuNodes")[9]);
        host.untilShown(MainMenuScene.class, WAIT);
        settle();
        host.played(R.raw.click);
        host.back();
        host.untilShown(MenuScreen.class, WAIT);
        heard(R.raw.click);
    }

    /** Rule (J6, J10 cube faces): randomTexture can give every one of the 33 textures tex100..tex132. */
    @Test
    public void randomTextureCanGiveEveryTexture() throws ReflectiveOperationException {
        host = new Host(false);
        Set<Integer> all = new HashSet<>();
        for (int i = 100; i <= 132; i++) {
            all.add(R.raw.class.getField("tex" + i).getInt(null));
        }
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 5000; i++) {
            int texture = LevelManager.randomTexture();
            assertTrue(all.contains(texture));
            seen.add(texture);
        }
        for (int i = 100; i <= 132; i++) {
            assertTrue("tex" + i + " is never chosen", seen.contains(R.raw.class.getField("tex" + i).getInt(null)));
        }
    }

    /** Writes the save a device would hold: levels 1..present stored, 1..scored with 3 stars. */
    private static void writeSave(int scored, int present) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cubescud3d.save");
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file))) {
            os.writeShort(144);
            for (int level = 1; level <= 144; level++) {
                if (level > present) {
                    os.writeByte(0);
                    continue;
                }
                os.writeByte(1);
                os.writeShort(level);
                os.writeByte(level <= scored ? 3 : 0);
                os.writeInt(level <= scored ? 20 : 0);
                os.writeByte(1);
                os.writeBoolean(level < 7);
            }
            os.writeInt(0);
            os.writeInt(0);
            os.writeInt(0);
        }
    }

    /** Starts the game and waits for the main menu with its buttons built and tappable. */
    private void menu() {
        host = new Host(false);
        host.untilShown(MenuScreen.class, WAIT);
        host.until(() -> host.events.contains("music started"), WAIT);
        ready();
    }

    private void ready() {
        host.untilShown(MenuScreen.class, WAIT);
        host.until(() -> buttons(host.listener(), "menuNodes") != null && buttons(host.listener(), "menuNodes")[6] != null, WAIT);
        settle();
    }

    /** Whether the menu's entry animations still run (Back is ignored meanwhile). */
    private static boolean animating(Object menu) {
        try {
            for (Object group : ((List<?>) Host.get(menu, "actors")).toArray()) {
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
}
