package com.lanvolor.cubes3d;

import static com.lanvolor.cubes3d.Host.WAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.cubes3d.menu.HelpPageFive;
import com.lanvolor.cubes3d.menu.HelpPageSix;
import com.lanvolor.cubes3d.menu.HelpScene;
import com.lanvolor.cubes3d.menu.HelpStepFour;
import com.lanvolor.cubes3d.menu.HelpStepThree;
import com.lanvolor.cubes3d.menu.HelpStepTwo;
import com.lanvolor.cubes3d.menu.MenuScene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Each test builds its own Host; stop() shuts it down so no running host is carried into the next
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    private Host host;

    @After
    public void stop() {
        // The host is still null when a test fails before creating it.
        if (host != null) {
            host.stop();
        }
    }

    /** J5: the six tutorials, each won and left by Next; hints change after hits 1 and 2; the group rule. */
    @Test
    public void tutorialsPlayThroughWithHintsChangingAfterHitsOneAndTwo() {
        host = new Host(false);
        host.untilMenuReady();
        host.openLevel(1);
        assertTrue(host.listener() instanceof HelpScene);
        // The hint is built after the scene appears, so the test waits for it before reading it.
        host.until(() -> Host.get(host.listener(), "helpNode") != null, WAIT);
        // The hint item is kept. A changed text shows as a different model object on that same
        // item, so models are compared by identity.
        Object hint = Host.get(host.listener(), "helpNode");
        Object text = model(hint);
        // Three hits on cell 12 take it from state 0 to 1 to 2, and then it goes; the third hit
        // wins level 1.
        host.hitCell(12);
        Object text1 = model(hint);
        assertNotSame("hint after hit 1", text, text1);
        host.hitCell(12);
        assertNotSame("hint after hit 2", text1, model(hint));
        host.hitCell(12);
        winAndNext(1);

        assertTrue(host.listener() instanceof HelpStepTwo);
        host.hitCell(12);
        // A group of three of the hit's old state 0: its members rise with it.
        assertStates(1, 3, 12, 20);
        host.hitCell(12);
        assertStates(2, 3, 12, 20);
        host.hitCell(12);
        // A state 2 group goes as a whole.
        assertGone(3, 12, 20);
        winAndNext(2);

        assertTrue(host.listener() instanceof HelpStepThree);
        host.until(() -> Host.get(host.listener(), "helpText") != null, WAIT);
        SceneItem pointer = (SceneItem) Host.get(host.listener(), "pointer");
        // The pointer's position is taken before hit 1. Hit 1 must move the pointer but keep the
        // text; only hit 2 changes the text.
        Vector3f at = Host.position(pointer);
        Object help = model(Host.get(host.listener(), "helpText"));
        host.hitCell(48);
        assertNotEquals("pointer after hit 1", at, Host.position(pointer));
        assertSame(help, model(Host.get(host.listener(), "helpText")));
        host.hitCell(41);
        assertNotSame("hint after hit 2", help, model(Host.get(host.listener(), "helpText")));
        host.hitCell(46);
        winAndNext(3);

        assertTrue(host.listener() instanceof HelpStepFour);
        host.hitCell(12);
        host.hitCell(13);
        host.hitCell(13);
        winAndNext(4);

        assertTrue(host.listener() instanceof HelpPageFive);
        host.hitCell(3);
        // The state 2 row goes; its outer neighbours rise from 1 to 2.
        assertGone(3, 12, 20);
        assertStates(2, 14, 9);
        host.hitCell(14);
        host.hitCell(9);
        winAndNext(5);

        assertTrue(host.listener() instanceof HelpPageSix);
        host.hitCell(20);
        assertStates(1, 3, 12, 20);
        assertStates(0, 14);
        host.hitCell(3);
        // The state 1 group rises to 2, its outer neighbour 14 from 0 to 1.
        assertStates(2, 3, 12, 20);
        assertStates(1, 14);
        host.hitCell(3);
        host.hitCell(14);
        // Only waits for the win: the test ends on the last tutorial's result, without pressing
        // Next.
        awaitWin(6);
        assertEquals(3, LevelManager.getLevel(6).getByte());
    }

    /** J6, J7: level 16: start tap, clock, drag, missiles, next step (green circle), 3-star win, Next. */
    @Test
    public void twoStepLevelRotatesFiresStepsAndWinsThreeStars() {
        openLevelOnline(16);
        CubeLevel level = (CubeLevel) host.listener();
        // Cells are built only after the start tap, so their absence shows the level is waiting
        // for it.
        assertNull("waits for the start tap", Host.get(level, "cells"));
        host.tap(640, 100);
        host.until(() -> host.cell(6) != null, WAIT);
        assertGreenCircle(0);
        // Waits one second so the stored time is at least 1 s, as checked below.
        host.until(() -> (Long) Host.get(level, "elapsedTime") >= 1000, WAIT);

        // A copy of the eye, so the comparison still sees the turn if getEye returns the camera's
        // own vector.
        Vector3f eye = new Vector3f(host.scene().getCamera().getEye());
        host.drag(600, 600, 660, 600);
        assertNotEquals("drag turns the camera", eye, host.scene().getCamera().getEye());

        // The GL thread's first frame after the shot comes only once the missile's flight time
        // has passed: the missile lands all the same.
        Host.set(host, "surfacePaused", true);
        host.run(100);
        host.tapItem((SceneItem) Host.get(host.cell(6), "node"));
        host.run(3000);
        Host.set(host, "surfacePaused", false);
        // attempts counts shots; it reaches 1 once the missile has landed.
        host.until(() -> (Integer) Host.get(level, "attempts") == 1, WAIT);
        host.run(100);
        assertGone(6);
        // The second step's board appears with stepIndex 1 and cell 5 built.
        host.until(() -> (Integer) Host.get(level, "stepIndex") == 1 && host.cell(5) != null, WAIT);
        assertGreenCircle(2);
        host.hitCell(5);
        awaitWin(16);
        PlayerState state = LevelManager.getLevel(16);
        assertEquals(3, state.getByte());
        // By now the result has turned the clock into whole seconds, and that is the value stored
        // as the best time.
        long seconds = (Long) Host.get(level, "elapsedTime");
        assertTrue(seconds >= 1);
        assertEquals(seconds, state.getInt());

        // Button 3 is Next. It leads to level 17, both as the scene id and as the level it plays.
        host.tapItem(host.item("buttons", 3));
        host.until(() -> host.listener() != level && host.listener() instanceof CubeLevel, WAIT);
        assertEquals(17, host.sceneId());
        assertEquals(17, ((CubeLevel) host.listener()).getLevel());
    }

    /** J7: stars by thirds of the time limit; stored stars only rise, the best time only falls; Retry. */
    @Test
    public void starsFollowTimeThirdsAndOnlyRise() {
        openLevelOnline(12);
        PlayerState state = LevelManager.getLevel(12);

        // A 25 s play counts for 2 stars. A 45 s replay gives no more stars and a worse time, so
        // neither stored value may change. Only the fast play raises both.
        long slow = playLevelTwelve(25000);
        assertEquals(2, state.getByte());
        assertEquals(slow, state.getInt());
        retry();
        playLevelTwelve(45000);
        assertEquals("stars never drop", 2, state.getByte());
        assertEquals("best time kept", slow, state.getInt());
        retry();
        long fast = playLevelTwelve(0);
        assertEquals(3, state.getByte());
        assertEquals(fast, state.getInt());
    }

    /** J7, J26: a loss shows why (missiles spent: unsuccess; time up: timerror) and sends its analytics event; Retry and Back work. */
    @Test
    public void lossShowsWhyAndRetryAndBackWork() {
        openLevelOnline(36);
        loseLevelThirtySix();
        host.untilPlayed(R.raw.unsuccess);
        awaitFailureHit("No rockets left");
        assertNotNull("help offered", host.item("buttons", 0));
        assertEquals(0, LevelManager.getLevel(36).getByte());
        // levels[36] is the slot awaitWin reads for the unlocked next level; a loss leaves it
        // empty.
        assertNull(LevelManager.levels[36]);

        Object lost = host.listener();
        // Button 1 is Retry; it builds a new level scene with its board rebuilt.
        host.tapItem(host.item("buttons", 1));
        host.until(() -> host.listener() != lost && host.cell(22) != null, WAIT);
        CubeLevel level = (CubeLevel) host.listener();
        // Backdating the start by the whole time limit makes the clock run out on the next frame.
        Host.set(level, "startTime", System.currentTimeMillis() - LevelManager.getTimeLimit(36));
        host.untilPlayed(R.raw.timerror);
        awaitFailureHit("Time over");
        assertEquals(0, LevelManager.getLevel(36).getByte());

        // Button 2 is Back; -7 is the scene id it leads to from this level.
        host.tapItem(host.item("buttons", 2));
        host.until(() -> host.sceneId() == -7 && host.listener() instanceof MenuScene, WAIT);
    }

    /** J8: after a loss the help button replays the solution's missiles, which clear the board. */
    @Test
    public void solutionReplayAfterLossClearsBoard() {
        openLevelOnline(36);
        loseLevelThirtySix();
        host.until(() -> host.item("buttons", 0) != null, WAIT);
        assertFalse(LevelManager.getLevel(36).isSolutionViewed());

        host.tapItem(host.item("buttons", 0));
        // The replay level shows its panel and waits for a tap, its clock stopped at -1.
        host.until(() -> (Integer) Host.get(host.listener(), "resultState") == CubeLevel.HELP_SCREEN
                && (Long) Host.get(host.listener(), "startTime") == -1L, WAIT);
        assertTrue("solution marked viewed", LevelManager.getLevel(36).isSolutionViewed());
        // Cleared so that the missile sound count covers only the replay.
        host.events.clear();
        host.tap(640, 100);
        // The replay fires the two missiles of the solution (22, then 25), so attempts reaches 2
        // and cells 22, 25 and 19 are gone.
        host.until(() -> (Integer) Host.get(host.listener(), "attempts") == 2, WAIT);
        assertGone(22, 25, 19);
        assertEquals(2, host.events.stream().filter(e -> e.startsWith("sound missile")).count());
        host.until(() -> host.item("buttons", 0) != null && host.item("buttons", 1) != null, WAIT);
        assertEquals("a replay earns no stars", 0, LevelManager.getLevel(36).getByte());
        assertNull(LevelManager.levels[36]);
    }

    /** J9: Back in a level asks to quit and stops the clock; No resumes, Yes leaves for the pack page. */
    @Test
    public void backAsksToQuitNoResumesYesLeaves() {
        host = new Host(false);
        host.untilMenuReady();
        host.openLevel(1);
        CubeLevel level = (CubeLevel) host.listener();
        // Waits one second so the clock has visibly run before Back.
        host.until(() -> (Long) Host.get(level, "elapsedTime") >= 1000, WAIT);

        host.back();
        host.until(() -> host.item("buttons", 5) != null, WAIT);
        assertNotNull(Host.get(level, "quitPanel"));
        // While the quit panel shows, lastElapsed must hold still across 1500 ms.
        long frozen = (Long) Host.get(level, "lastElapsed");
        host.run(1500);
        assertEquals("clock stops", frozen, (long) (Long) Host.get(level, "lastElapsed"));

        // Button 5 is No, button 4 below is Yes; Yes leads to scene -9.
        host.tapItem(host.item("buttons", 5));
        host.until(() -> Host.get(level, "quitPanel") == null, WAIT);
        assertSame(level, host.listener());
        // More than 500 ms past the frozen value shows the clock runs again after No.
        host.until(() -> (Long) Host.get(level, "lastElapsed") > frozen + 500, WAIT);

        host.back();
        host.until(() -> host.item("buttons", 4) != null, WAIT);
        host.tapItem(host.item("buttons", 4));
        host.until(() -> host.sceneId() == -9 && host.listener() instanceof MenuScene, WAIT);
    }

    /** J7: winning the last level (144, no level 145) shows its result once and its Back button works. */
    @Test
    public void lastLevelWinShowsResultAndBackWorks() {
        openLevelOnline(144);
        host.tap(640, 100);
        // One row per step. Each row starts only once its step's first cell is built.
        int[][] solution = {{20, 20, 20, 7}, {1, 1, 1, 7, 2, 2, 2}, {24, 24}};
        for (int step = 0; step < solution.length; step++) {
            final int s = step;
            host.until(() -> (Integer) Host.get(host.listener(), "stepIndex") == s && host.cell(solution[s][0]) != null, WAIT);
            for (int index : solution[step]) {
                host.hitCell(index);
            }
        }
        host.until(() -> host.item("buttons", 3) != null && LevelManager.getLevel(144).getByte() == 3, WAIT);
        // Lets the result finish building; the Back button and node count are then taken as the
        // reference.
        host.run(300);
        SceneItem back = host.item("buttons", 2);
        int shown = ((List<?>) Host.get(host.listener(), "sceneNodes")).size();
        host.run(1000);
        // After another second both are unchanged, so the result was not rebuilt.
        assertSame("the result is built once", back, host.item("buttons", 2));
        assertEquals(shown, ((List<?>) Host.get(host.listener(), "sceneNodes")).size());
        host.tapItem(back);
        host.until(() -> host.sceneId() == -1 && host.listener() instanceof MenuScene, WAIT);
    }

    // --- helpers ---

    /**
     * Starts a game whose save has the levels before the level won (three stars, 10 s each), goes
     * online and opens the level from the main menu.
     */
    private void openLevelOnline(int level) {
        // Zero counters, plus the levels before this one won with three stars in 10 s each, so
        // this level is unlocked.
        Host.writeSave(0, 0, 0, Host.wonLevels(level - 1, 10));
        host = new Host(false);
        host.untilMenuReady();
        // Set after the menu is up and before opening, since levels above 6 need the network.
        Host.setOnline(true);
        host.openLevel(level);
    }

    private void assertStates(int state, int... indices) {
        for (int i : indices) {
            assertNotNull("cell " + i, host.cell(i));
            assertEquals("cell " + i, state, (int) (Integer) Host.get(host.cell(i), "state"));
        }
    }

    private void assertGone(int... indices) {
        for (int i : indices) {
            assertNull("cell " + i, host.cell(i));
        }
    }

    private static Object model(Object item) {
        return ((SceneItem) item).getDrawable().getModel();
    }

    /** The step's circle label turned green keeps the grey circle's colour. */
    private void assertGreenCircle(int label) {
        SceneItem[] labels = (SceneItem[]) Host.get(host.listener(), "stepLabels");
        // The ambient colour must be {1, 1, 1, 0.9} within 1e-6.
        assertArrayEquals(new float[]{1f, 1f, 1f, 0.9f}, (float[]) Host.get(model(labels[label]), "ambient"), 1e-6f);
    }

    /** Waits for the win's result: the next level unlocked, then the result's Next button. */
    private void awaitWin(int level) {
        // levels[level] is the next level's slot; it fills before the Next button appears.
        host.until(() -> LevelManager.levels[level] != null && host.item("buttons", 3) != null, WAIT);
    }

    private void winAndNext(int level) {
        awaitWin(level);
        assertEquals(3, LevelManager.getLevel(level).getByte());
        Object won = host.listener();
        host.tapItem(host.item("buttons", 3));
        // Waits for a new scene with id level + 1 and its cells built, so the next hit lands on
        // the new board.
        host.until(() -> host.listener() != won && host.sceneId() == level + 1 && Host.get(host.listener(), "cells") != null, WAIT);
    }

    private void retry() {
        Object old = host.listener();
        host.tapItem(host.item("buttons", 1));
        // Cell 15 is level 12's only cube; Retry is used only on level 12.
        host.until(() -> host.listener() != old && host.cell(15) != null, WAIT);
    }

    /**
     * Level 12 is one red cube; the player has spent ms on it before firing. Returns the time the
     * result counts, in seconds.
     */
    private long playLevelTwelve(long ms) {
        CubeLevel level = (CubeLevel) host.listener();
        host.until(() -> host.cell(15) != null, WAIT);
        // With ms 0 the real start time stays, and the wait below makes the play last 1 s.
        if (ms > 0) {
            Host.set(level, "startTime", System.currentTimeMillis() - ms);
        }
        // Waits at least 1000 ms so the stored time is never 0 s; a 25000 ms play waits 25 s of
        // clock.
        host.until(() -> (Long) Host.get(level, "elapsedTime") >= Math.max(ms, 1000), WAIT);
        host.hitCell(15);
        // The result turns the clock into whole seconds before it stores them.
        host.until(() -> host.item("buttons", 3) != null && (Long) Host.get(level, "elapsedTime") < 1000, WAIT);
        host.run(300);
        return (Long) Host.get(level, "elapsedTime");
    }

    /** Level 36's solution is 22 then 25; the red cubes first leave the yellow one standing. */
    private void loseLevelThirtySix() {
        host.hitCell(25);
        host.hitCell(19);
        // No missiles remain, and cell 22 still stands at state 1.
        assertStates(1, 22);
    }

    /** Waits for the analytics event of level 36 failed for the given reason (J26). */
    private void awaitFailureHit(String reason) {
        // The hit must match all four fields: category, the action with the level number, the
        // reason as label, and "36" as value.
        host.until(() -> com.google.android.gms.a.c.a(host.activity).getTracker().getHits().stream().anyMatch(
                h -> "Playing".equals(h.get("category")) && "Level failed:36".equals(h.get("action"))
                        && reason.equals(h.get("label")) && "36".equals(h.get("value"))), WAIT);
    }
}
