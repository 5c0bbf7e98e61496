/*
 * Drives the save, cloud merge, Play Games, ad rotation, reminder, link and save-reading paths
 * through a running game on the Robolectric host. Each test prepares the save file, connectivity
 * and sign-in client before building a Host, because starting the activity reads them.
 * ProviderRotator.INTERVAL_MS is static, and so is the lifecycle hook registered by atStart, so
 * stop restores the interval, unregisters the hook and stops the host after every test. atStart
 * must come before new Host so its callback sees the activity's first start. mergeRules and
 * readSaveOfDamagedFiles instead call mergeSaves and readSave directly on a bare, unstarted
 * activity.
 */
package com.lanvolor.cubes3d;

import static com.lanvolor.cubes3d.Host.WAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.menu.MainMenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen2;
import com.lanvolor.cubes3d.menu.MenuScreen3;
import com.lanvolor.engine.PrimitiveHolder;
import com.lanvolor.engine.ProviderRotator;
import com.lanvolor.engine.SaveData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/** The progress and the outside services: save and load, Play Games, ads, reminder, links, analytics. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    /**
     * Snapshot name under which the cloud copy of the save is written and read; the conflicting
     * copy in the merge test is stored under the same name.
     */
    private static final String SAVE = "cubescud3d.save";
    /**
     * Product id queued as a purchase in the ad test; completing it is what must stop the ad
     * rotation.
     */
    private static final String ADS_FREE = "com.lanvolor.cubescud3d.adsfree";

    /**
     * Created inside each test only after the save file and connectivity are set, since building
     * it starts the activity that reads them.
     */
    private Host host;
    /**
     * Kept so stop can unregister it; otherwise the hook would keep firing for the activities of
     * later tests.
     */
    private Application.ActivityLifecycleCallbacks atStart;
    /**
     * Captured when the test instance is built, before any test lowers it, so stop can put the
     * static value back.
     */
    private final long interval = ProviderRotator.INTERVAL_MS;

    @After
    public void stop() {
        // The ad test sets the interval to 0, and the static would otherwise carry into later
        // tests in the same JVM.
        ProviderRotator.INTERVAL_MS = interval;
        if (atStart != null) {
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(atStart);
        }
        if (host != null) {
            host.stop();
        }
    }

    /** J17, J16: winning level 1 signed in submits the better result; leaving writes the save and the cloud snapshot. */
    @Test
    public void levelOneWonIsSavedOnLeavingAndSubmitted() throws Exception {
        // Online is set before the host starts so that sign-in is tried during startup.
        Host.setOnline(true);
        // allowSignIn must reach the activity's own client before its first start, which is why it
        // goes through the lifecycle hook rather than a call after new Host.
        atStart(a -> client(a).allowSignIn());
        host = new Host(false);
        host.untilMenuReady();
        // Pausing at the menu with no star yet must not write a save, which proves the file
        // checked at the end comes from the win.
        host.pause();
        assertFalse("nothing saved before level 1 has a star", Host.saveFile().exists());
        host.resume();
        host.untilMenuReady();
        host.openLevel(1);
        // Three hits on cell 12 win tutorial level 1 with three stars.
        host.hitCell(12);
        host.hitCell(12);
        host.hitCell(12);
        // Waits until a value is recorded under the arcade id; the other ids are then checked
        // directly.
        host.until(() -> com.google.android.gms.games.c.j.getScore(id(R.string.arcade_leaderboard_id)) != null, WAIT);
        assertEquals(3, LevelManager.getLevel(1).getByte());
        // Each board and achievement keeps its own value: the story total beside the arcade best,
        // the first pack's stars, nothing for a pack not begun, and 5% of the total.
        assertEquals(Long.valueOf(LevelManager.getTotalScore()), com.google.android.gms.games.c.j.getScore(id(R.string.leaderboard_id)));
        assertEquals(Long.valueOf(LevelManager.arcadeBestScore), com.google.android.gms.games.c.j.getScore(id(R.string.arcade_leaderboard_id)));
        assertEquals(Integer.valueOf(3), com.google.android.gms.games.c.g.getSteps(id(R.string.achievement_id_1)));
        assertNull(com.google.android.gms.games.c.g.getSteps(id(R.string.achievement_id_2)));
        assertEquals(Integer.valueOf((int) (LevelManager.getTotalScore() * 0.05f)), com.google.android.gms.games.c.g.getSteps(id(R.string.achievement_id_10)));

        // Pausing after the win writes the save file and starts the cloud snapshot upload.
        host.pause();
        File file = Host.saveFile();
        assertTrue("save written", file.exists());
        // Parses the file with the game's own reader, so the check covers the written bytes rather
        // than the in-memory state.
        SaveData saved = host.activity.readSave(new FileInputStream(file));
        assertEquals(3, saved.getLevels()[0].getByte());
        assertEquals(LevelManager.getLevel(1).getInt(), saved.getLevels()[0].getInt());
        assertNotNull("level 2 unlocked", saved.getLevels()[1]);
        GoogleApiClient client = client(host.activity);
        // The upload finishes asynchronously; once present, its bytes must equal the file's, and
        // its description names the next level, Level 2.
        host.until(() -> client.getSnapshot(SAVE) != null, WAIT);
        assertArrayEquals(Files.readAllBytes(file.toPath()), client.getSnapshot(SAVE).data);
        assertEquals("Level 2", client.getSnapshot(SAVE).description);
    }

    /** J18: signed in, the device save and both cloud slots are merged slot by slot before the menu shows. */
    @Test
    public void startMergesDeviceSaveWithBothCloudSlots() throws Exception {
        // {level, stars, seconds, mode, enabled}
        Host.writeSave(100, 5, 60000, new int[]{1, 3, 40, 2, 1}, new int[]{2, 1, 90, 1, 1}, new int[]{3, 0, 0, 0, 1});
        // First cloud slot with counters 50, 20 and 0. Its level 2 has more stars than the device
        // copy, its level 3 has 2 stars where the device has 0, and its level 4 exists only in the
        // cloud.
        byte[] slot1 = Host.save(50, 20, 0, new int[]{1, 3, 30, 1, 1}, new int[]{2, 2, 200, 1, 1}, new int[]{3, 2, 80, 1, 1}, new int[]{4, 0, 0, 0, 1});
        // Conflicting copy stored beside slot1. Its level 1 ties slot1 on stars and time but has
        // mode 4, its level 4 has the single star that wins, and its level 5 unlocks.
        byte[] slot2 = Host.save(0, 0, 120000, new int[]{1, 3, 30, 4, 1}, new int[]{4, 1, 70, 1, 1}, new int[]{5, 0, 0, 0, 1});
        Host.setOnline(true);
        // The hook stocks both slots at the activity's start, before the game fetches and merges
        // them.
        atStart(a -> {
            client(a).allowSignIn();
            client(a).storeSnapshot(SAVE, slot1);
            client(a).storeConflict(SAVE, slot2);
        });
        host = new Host(false);
        host.untilShown(MenuScreen.class, WAIT);
        assertSlot(1, 3, 30, 4);   // same stars and time: the higher mode
        assertSlot(2, 2, 200, 1);  // more stars beat a lower time
        assertSlot(3, 2, 80, 1);
        assertSlot(4, 1, 70, 1);
        // Level 5 exists only in slot2 and level 6 in none, so the unlocked set is the union of
        // the three saves.
        assertNotNull(LevelManager.getLevel(5));
        assertNull(LevelManager.getLevel(6));
        // Each counter takes its maximum: arcade 100 from the device against 50 and 0, current
        // level 20 from slot1, best 120000 from slot2.
        assertEquals(100, LevelManager.arcadeBestScore);
        assertEquals(20, LevelManager.currentLevel);
        assertEquals(120000, LevelManager.bestLevel);
    }

    /** J18: a damaged save file is deleted at start and the game starts fresh. */
    @Test
    public void damagedSaveIsDeletedAndGameStartsFresh() throws Exception {
        // A valid save of two won levels; keeping only its first half leaves a record cut partway.
        byte[] good = Host.save(7, 7, 7, Host.wonLevels(2, 40));
        Host.writeSave(Arrays.copyOf(good, good.length / 2));
        host = new Host(false);
        host.untilShown(MenuScreen.class, WAIT);
        assertFalse("damaged file deleted", Host.saveFile().exists());
        // The fresh start still has level 1 open with no stars, while level 2 stays locked.
        assertEquals(0, LevelManager.getLevel(1).getByte());
        assertNull(LevelManager.getLevel(2));
        assertEquals(0, LevelManager.arcadeBestScore);
    }

    /** J15: the score button: offline the no-network panel, sign-in failing the error sound, signed in the achievements. */
    @Test
    public void scoreButtonShowsAchievementsOnlyWhenSignedIn() throws Exception {
        // Two levels won with three stars each give 6 stars, the value checked for the first
        // achievement at the end.
        Host.writeSave(0, 0, 0, Host.wonLevels(2, 10));
        host = new Host(false);
        host.untilMenuReady();
        // Offline pass: the pack chooser's score button shows the no-network panel, and a tap in
        // the middle returns to the chooser.
        tapWhenReady(() -> host.item("menuNodes", 6), MenuScreen3.class);
        tapWhenReady(() -> host.item("buttons", 3), MainMenuScene.class);
        host.run(1500);
        host.tap(640, 360);
        host.untilShown(MenuScreen3.class, WAIT);

        // Online but with sign-in not allowed, the button plays the error sound and starts no
        // screen.
        Host.setOnline(true);
        host.run(1500);
        host.tapItem(host.item("buttons", 3));
        host.untilPlayed(R.raw.error);
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // Once sign-in is allowed, the same button submits the achievement steps checked below and
        // opens the achievements screen.
        client(host.activity).allowSignIn();
        host.tapItem(host.item("buttons", 3));
        Intent shown = nextScreenForResult();
        assertEquals(com.google.android.gms.games.c.ACTION_ACHIEVEMENTS, shown.getAction());
        assertEquals(Integer.valueOf(6), com.google.android.gms.games.c.g.getSteps(id(R.string.achievement_id_1)));
        assertEquals(Integer.valueOf((int) (LevelManager.getTotalScore() * 0.05f)), com.google.android.gms.games.c.g.getSteps(id(R.string.achievement_id_10)));
    }

    /** J16: signed in, the leaderboards button opens the story board from a level page and the arcade board from the arcade page, each score submitted first. */
    @Test
    public void leaderboardButtonsSubmitAndOpenBoards() throws Exception {
        // An arcade best of 777 plus seven won levels, so the arcade page opens instead of the
        // locked notice.
        Host.writeSave(777, 0, 0, Host.wonLevels(7, 20));
        Host.setOnline(true);
        atStart(a -> client(a).allowSignIn());
        host = new Host(false);
        host.untilMenuReady();
        host.openLevelPage(1);
        // On a level page this button opens the story board; the story total must already be
        // submitted when it shows.
        host.tapItem(host.item("buttons", 2));
        Intent story = nextScreenForResult();
        assertEquals(com.google.android.gms.games.c.ACTION_LEADERBOARD, story.getAction());
        assertEquals(id(R.string.leaderboard_id), story.getStringExtra(com.google.android.gms.games.c.EXTRA_LEADERBOARD_ID));
        assertEquals(Long.valueOf(LevelManager.getTotalScore()), com.google.android.gms.games.c.j.getScore(id(R.string.leaderboard_id)));

        // Two Backs lead from the level page to the pack chooser, then to the main menu.
        host.back();
        host.untilShown(MenuScreen3.class, WAIT);
        host.back();
        host.untilMenuReady();
        tapWhenReady(() -> host.item("menuNodes", 9), MenuScreen2.class);
        host.run(1500);
        // On the arcade page the same button index opens the arcade board, after submitting the
        // saved best of 777.
        host.tapItem(host.item("buttons", 2));
        Intent arcade = nextScreenForResult();
        assertEquals(com.google.android.gms.games.c.ACTION_LEADERBOARD, arcade.getAction());
        assertEquals(id(R.string.arcade_leaderboard_id), arcade.getStringExtra(com.google.android.gms.games.c.EXTRA_LEADERBOARD_ID));
        assertEquals(Long.valueOf(777), com.google.android.gms.games.c.j.getScore(id(R.string.arcade_leaderboard_id)));
    }

    /** J14: online and not ads-free the ad rotation starts, is tried as each menu is built, leaves Back working, and stops after the ads-free purchase. */
    @Test
    public void adRotationRunsUntilAdsFreeIsBought() {
        ProviderRotator.INTERVAL_MS = 0; // the four minutes between ads have passed
        Host.setOnline(true);
        host = new Host(false);
        host.untilMenuReady();
        // The rotator is read through its static instance; a non-null provider field means the
        // rotation has started.
        Object rotator = Host.getStatic(ProviderRotator.class, "instance");
        assertNotNull("started", Host.get(rotator, "vungle"));
        // Building the pack chooser must try the rotation, which shows as a change in the
        // rotator's stage.
        int stage = (Integer) Host.get(rotator, "stage");
        tapWhenReady(() -> host.item("menuNodes", 6), MenuScreen3.class);
        host.until(() -> (Integer) Host.get(rotator, "stage") != stage, WAIT);

        // Back must still reach the menu while the rotation runs; the pause and resume then
        // rebuild the menu before the purchase.
        host.back();
        host.untilShown(MenuScreen.class, WAIT);
        host.pause();
        host.resume();
        host.untilMenuReady();
        // The queued purchase completes through menuNodes 8; after it, both provider fields are
        // cleared.
        com.android.vending.a.d.queuePurchase(ADS_FREE);
        host.tapItem(host.item("menuNodes", 8));
        host.until(() -> host.activity.isGameStarted(), WAIT);
        assertNull("stopped", Host.get(rotator, "vungle"));
        assertNull(Host.get(rotator, "heyzap"));
    }

    /** J19: quitting sets the reminder; its alarm posts the notification in the player's language and sets the next; the next start cancels it. */
    @Test
    public void reminderSetOnQuitPostsNotificationAndIsCancelledAtStart() {
        host = new Host(false);
        host.untilMenuReady();
        // Back then the Yes cube (menuNodes 1) quits, finishing the activity, which schedules the
        // reminder.
        host.back();
        host.until(() -> host.item("menuNodes", 1) != null, WAIT);
        host.run(1500);
        host.tapItem(host.item("menuNodes", 1));
        host.until(() -> host.activity.isFinishing(), WAIT);

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("reminder set", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 172800000 ms is 48 hours ahead; the one-minute tolerance absorbs the time the test takes
        // to run.
        assertEquals(System.currentTimeMillis() + 172800000L, alarm.triggerAtTime, 60000);

        // Firing the alarm runs its receiver; host.frame lets the posted work run before the
        // notification is read.
        alarms.fireAlarm(alarm);
        host.frame();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Cubes Scud 3D", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("One level a day keeps your mind fresh!!", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull("next reminder set", next);

        // The locale is changed only while the second alarm fires and is restored in finally; the
        // notification text follows the locale at the time of firing.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            alarms.fireAlarm(next);
            host.frame();
        } finally {
            Locale.setDefault(locale);
        }
        posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Ein Level am Tag hält dein Geist frisch!!", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each firing schedules the next one while leaving a single scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A new host is a fresh start, which must cancel the pending reminder.
        host.stop();
        host = new Host(false);
        assertTrue("cancelled at start", alarms.getScheduledAlarms().isEmpty());
    }

    /** J20: offline a link button shows the no-network panel; online Facebook, Twitter, Google+, More games and the title open their pages. */
    @Test
    public void linkButtonsOpenTheirPagesOnline() {
        host = new Host(false);
        host.untilMenuReady();
        // Offline pass: a link button shows the no-network panel, and a tap in the middle returns
        // to the menu.
        tapWhenReady(() -> host.item("menuNodes", 2), MainMenuScene.class);
        host.run(1500);
        host.tap(640, 360);
        host.untilMenuReady();

        Host.setOnline(true);
        ShadowActivity shadow = shadowOf(host.activity);
        String[] pages = {"https://www.facebook.com/ExampleStudio", "https://twitter.com/ExampleStudio",
                "https://plus.google.com/+ExampleStudio/posts", "market://search?q=com.lanvolor",
                "market://details?id=com.lanvolor.cubes3d"};
        // Paired with pages by position: tapping node[i] must open pages[i] with a VIEW intent.
        int[] node = {2, 3, 4, 7, 5};
        for (int i = 0; i < node.length; i++) {
            host.tapItem(host.item("menuNodes", node[i]));
            // A one-element array lets the lambda keep the intent it polls for.
            Intent[] opened = new Intent[1];
            host.until(() -> (opened[0] = shadow.getNextStartedActivity()) != null, WAIT);
            assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
            assertEquals(pages[i], opened[0].getDataString());
        }
    }

    /** J18: merge rules: more stars, then lower time, then higher mode, then enabled; the counters take the larger; a missing save yields the other. */
    @Test
    public void mergeRules() {
        // An unstarted activity is enough because mergeSaves and readSave are called directly.
        Cubes3DActivity activity = new Cubes3DActivity();
        // Slots pair up one rule each against b: stars 2 vs 3, 3 stars at 90 s vs 2 at 10 s, 40 s
        // vs 30 s, mode 5 vs 2, a tie broken by b's flag set, and slots filled on one side only.
        // Counters are 9, 1 and 300.
        SaveData a = new SaveData(new PlayerState[]{
                state(1, 2, 50, 1, false), state(2, 3, 90, 1, false), state(3, 3, 40, 1, false),
                state(4, 3, 40, 5, false), state(5, 3, 40, 5, false), state(6, 1, 10, 1, true), null}, 9, 1, 300);
        SaveData b = new SaveData(new PlayerState[]{
                state(1, 3, 90, 1, false), state(2, 2, 10, 1, false), state(3, 3, 30, 1, false),
                state(4, 3, 40, 2, true), state(5, 3, 40, 5, true), null, state(7, 0, 0, 0, true)}, 2, 8, 100);
        // The merged array holds 144 slots here, although both inputs hold seven.
        SaveData m = activity.mergeSaves(a, b);
        PrimitiveHolder[] l = m.getLevels();
        assertEquals(144, l.length);
        assertEquals("more stars", b.getLevels()[0], l[0]);
        assertEquals("more stars before time", a.getLevels()[1], l[1]);
        assertEquals("lower time", b.getLevels()[2], l[2]);
        assertEquals("higher mode", a.getLevels()[3], l[3]);
        assertEquals("enabled", b.getLevels()[4], l[4]);
        assertEquals("only in one", a.getLevels()[5], l[5]);
        assertEquals("only in the other", b.getLevels()[6], l[6]);
        // Slot index 7 lies beyond both inputs, so it stays null.
        assertNull(l[7]);
        // Counters take the larger of each pair: 9 over 2, 8 over 1, 300 over 100.
        assertEquals(9, m.getArcadeBestScore());
        assertEquals(8, m.getCurrentLevel());
        assertEquals(300, m.getBestLevel());
        // With one side null, the other save is returned, compared here by equals.
        assertEquals(a, activity.mergeSaves(a, null));
        assertEquals(b, activity.mergeSaves(null, b));
    }

    /** J18: readSave: a save without counters still gives its levels; a cut record, a bad slot or foreign bytes throw. */
    @Test
    public void readSaveOfDamagedFiles() throws IOException {
        Cubes3DActivity activity = new Cubes3DActivity();
        // Counters 5, 6 and 7, with level 1 won and level 2 open; the third counter reads back as
        // the best level.
        byte[] good = Host.save(5, 6, 7, new int[]{1, 3, 40, 2, 1}, new int[]{2, 0, 0, 0, 1});
        SaveData read = activity.readSave(new ByteArrayInputStream(good));
        assertEquals(3, read.getLevels()[0].getByte());
        assertEquals(7, read.getBestLevel());

        // Per this test's doc, this form writes no counters; the level still reads back, and the
        // arcade best defaults to 0.
        SaveData noCounters = activity.readSave(new ByteArrayInputStream(Host.save(-1, 0, 0, new int[]{1, 3, 40, 2, 1})));
        assertEquals(40, noCounters.getLevels()[0].getInt());
        assertEquals(0, noCounters.getArcadeBestScore());

        // The first 60 bytes of the good save cut a record; level 0 is a bad slot; plain text is
        // foreign bytes.
        assertThrows(() -> activity.readSave(new ByteArrayInputStream(Arrays.copyOf(good, 60))));
        assertThrows(() -> activity.readSave(new ByteArrayInputStream(Host.save(0, 0, 0, new int[]{0, 3, 40, 2, 1}))));
        assertThrows(() -> activity.readSave(new ByteArrayInputStream("not a save".getBytes())));
    }

    // Helpers.

    private interface Read {
        void run() throws Exception;
    }

    /**
     * Passes on any Exception; a normal return fails the test, and an Error propagates.
     */
    private static void assertThrows(Read read) {
        try {
            read.run();
        } catch (Exception e) {
            return;
        }
        fail("damaged save read without error");
    }

    /**
     * Builds one level's state: the short is the level number, the byte the stars and the int the
     * seconds, matching assertSlot's getters.
     */
    private static PlayerState state(int level, int stars, int seconds, int playCount, boolean solutionViewed) {
        PlayerState s = new PlayerState();
        s.setShort((short) level);
        s.setByte((byte) stars);
        s.setInt(seconds);
        s.setPlayCount((byte) playCount);
        s.setSolutionViewed(solutionViewed);
        return s;
    }

    private static void assertSlot(int level, int stars, int seconds, int playCount) {
        PlayerState s = LevelManager.getLevel(level);
        assertNotNull("level " + level, s);
        assertEquals("stars of " + level, stars, s.getByte());
        assertEquals("time of " + level, seconds, s.getInt());
        assertEquals("play count of " + level, playCount, s.getPlayCount());
    }

    /** A leaderboard or achievement id as the resources give it. */
    private static String id(int resource) {
        return RuntimeEnvironment.getApplication().getString(resource);
    }

    private static GoogleApiClient client(Activity activity) {
        // Returns the client held by the game's own helper, so allowSignIn and the snapshot calls
        // act on what the activity uses.
        return ((Cubes3DActivity) activity).gameHelper.getApiClient();
    }

    /** Runs the action once the activity has been created, as the device state it starts with. */
    private void atStart(Consumer<Activity> action) {
        // Only onActivityStarted acts; it runs on every start of any activity while the hook is
        // registered.
        atStart = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                action.accept(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        // Registered on the application so it catches the activity that Host creates.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(atStart);
    }

    /** Taps the item once the screen has settled and waits for the next screen. */
    private void tapWhenReady(java.util.function.Supplier<SceneItem> item, Class<?> next) {
        host.until(() -> item.get() != null, WAIT);
        // Waits 1500 ms after the item appears before tapping it, as the other tests do before a
        // tap.
        host.run(1500);
        host.tapItem(item.get());
        host.untilShown(next, WAIT);
    }

    private Intent nextScreenForResult() {
        ShadowActivity.IntentForResult[] shown = new ShadowActivity.IntentForResult[1];
        host.until(() -> (shown[0] = shadowOf(host.activity).getNextStartedActivityForResult()) != null, WAIT);
        // Each Play Games screen the tests expect is started with request code 0.
        assertEquals(0, shown[0].requestCode);
        return shown[0].intent;
    }
}
