package com.lanvolor.cubes3d;

import static com.lanvolor.cubes3d.Host.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.a.d;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.menu.ArcadeGame;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import javax.vecmath.Vector3f;

/**
 * The arcade (J10) and its stock and purchases (J11, J12), played from the main menu. The first
 * board (level16) is cleared in its 3 moves with the group rule; tapping its cubes in order needs
 * 10, so the moves and the 5 spare moves run out on it. A clock that has nearly run out is set
 * in the game, as a player who has played four minutes would have it. Each test starts from the
 * save a device holds after the six tutorials (level 7 open, so the arcade is unlocked), with its
 * own best arcade score, stock rockets and stock time in ms.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcadeTest {

    /**
     * Product ids queued before a yes, for the rocket and the time purchases.
     */
    private static final String ROCKETS = "com.lanvolor.cubescud3d.buyrockets";
    private static final String TIME = "com.lanvolor.cubescud3d.buytime";

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** J10: boards in turn with stars and points, the clock, the HUD, quitting, the best score kept. */
    @Test
    public void arcadePlaysBoardsAgainstTheClockAndKeepsABetterScore() {
        // Best score 100, so the 6000 earned on board 1 replaces it.
        Host.writeSave(100, 0, 0, Host.wonLevels(6, 20000));
        openArcade();
        assertEquals(-13, host.sceneId());
        int start = number("arcadeTimeLeft");
        // Read after the game has already ticked, so a little under the full 240000 ms is
        // accepted.
        assertTrue("a four-minute clock: " + start, start <= 240000 && start > 220000);
        assertEquals("board 1 (level16) gives 3 moves", 3, number("movesLeft"));
        // The board's cells array is read as the cell indices of its 3-move solution, tapped in
        // order.
        byte[] solution = (byte[]) Host.get(Host.get(game(), "board"), "cells");
        tapCell(solution[0]);
        assertEquals("a tap spends a move", 2, number("movesLeft"));
        tapCell(solution[1]);
        tapCell(solution[2]);
        // After the third tap the game moves to board index 1 and takes taps again.
        host.until(() -> number("levelIndex") == 1 && playable(), 30000);
        assertEquals("cleared in its own move count: 3 stars", 3, ((PlayerState[]) Host.get(game(), "levelProgress"))[0].getByte());
        Map<String, String> points = null;
        // The last matching score hit wins if the tracker logged more than one.
        for (Map<String, String> hit : com.google.android.gms.a.c.a(host.activity).getTracker().getHits()) {
            if ("Arcade Level Results:1".equals(hit.get("action")) && "Score".equals(hit.get("label"))) {
                points = hit;
            }
        }
        // With no score hit found, points stays null and this line throws a NullPointerException.
        assertEquals("points: weight 2 x 1000 x 3 stars", "6000", points.get("value"));
        assertEquals("board 2 (level18) gives 4 moves", 4, number("movesLeft"));

        // Waiting for a tick proves the clock runs before pausing is tested.
        int time = number("arcadeTimeLeft");
        host.until(() -> number("arcadeTimeLeft") < time, WAIT);
        // The same HUD point both pauses and unpauses.
        tapHud(-5.8f, 0.5f, -10);
        assertTrue("pause", flag("paused"));
        assertFalse(game().acceptsInput());
        int paused = number("arcadeTimeLeft");
        host.run(2500);
        assertEquals("the clock stops while paused", paused, number("arcadeTimeLeft"));
        tapHud(-5.8f, 0.5f, -10);
        assertFalse(flag("paused"));
        tapHud(5.2f, -2, -9.5f);
        assertTrue("rocket depot switched on", flag("rocketsUnlocked"));
        tapHud(-5.2f, -2, -9.5f);
        host.until(() -> flag("timeUnlocked"), WAIT);
        // One tap takes board 2 from 4 moves to 3.
        tapCell();
        assertEquals(3, number("movesLeft"));
        tapHud(5.8f, 0.5f, -10);
        // After the tap at x 5.8, the move count is waited back up to 4.
        host.until(() -> number("movesLeft") == 4, WAIT);

        // Back twice: answered no (1) the first time to go on, yes (0) the second to quit.
        host.back();
        untilState("EXITING");
        answer(1);
        untilState("NONE");
        host.back();
        untilState("EXITING");
        answer(0);
        untilState("SHOWING_FINAL_RESULT");
        // 2 is back: from the final result to the main menu.
        answer(2);
        host.untilShown(MenuScreen.class, WAIT);
        // 6000 beats the saved 100, so the best score is replaced.
        assertEquals("the better score is kept", 6000, LevelManager.arcadeBestScore);
    }

    /**
     * J11, J12, slip at ArcadeGame:1571: out of moves, stock rockets are offered for use (yes on
     * the ok image, no on the cancel one); with none left a purchase: cancelled it repeats the
     * board, bought it adds 15, saves and resumes.
     */
    @Test
    public void outOfMovesUsesStockRocketsThenOffersAPurchase() {
        // One stock rocket and no stock time; best score 0.
        Host.writeSave(0, 1, 0, Host.wonLevels(6, 20000));
        openArcade();
        // Tapping cubes in order needs 10 moves, so board 1's 3 moves run out and a dialog opens.
        clearBoard();
        assertEquals("stock rockets are offered", "USING_ROCKETS", state());
        assertEquals("board 1", 0, number("levelIndex"));
        // Frames first, so the dialog's buttons are built before their pixels are read.
        host.run(600);
        assertEquals("yes is drawn on the ok image", baseColour(R.raw.ok), colour(host.item("buttons", 0)));
        assertEquals("no is drawn on the cancel image", baseColour(R.raw.cancel), colour(host.item("buttons", 1)));
        answer(0);
        host.until(() -> flag("rocketsUnlocked") && playable(), WAIT);
        tapCell();
        // LevelManager.currentLevel is read as the stock rocket count: the one rocket goes, 1 to
        // 0.
        assertEquals("a stock rocket was used", 0, LevelManager.currentLevel);
        host.until(this::dialog, WAIT);
        assertEquals("none left: a purchase is offered", "BUING_ROCKETS", state());

        // With no purchase queued, yes ends in the repeat dialog and no rockets are added.
        answer(0);
        untilState("REPEAT_LEVEL");
        assertEquals(0, LevelManager.currentLevel);
        answer(0);
        host.until(this::playable, WAIT);
        assertEquals("the board is repeated", 0, number("levelIndex"));
        assertEquals(3, number("movesLeft"));
        clearBoard();
        assertEquals("BUING_ROCKETS", state());

        // Queued before yes, so this time the purchase completes.
        d.queuePurchase(ROCKETS);
        answer(0);
        // 15 bought onto an empty stock gives exactly 15.
        host.until(() -> LevelManager.currentLevel == 15 && state().equals("NONE"), WAIT);
        // Counters are {best, rockets, time}; index 1 is the rocket stock.
        assertEquals("the purchase is saved", 15, Host.savedCounters()[1]);
        host.until(this::playable, WAIT);
        // A tap spends one bought rocket: 15 to 14.
        tapCell();
        assertEquals("the game goes on with the bought rockets", 14, LevelManager.currentLevel);
    }

    /**
     * J11, J12: when the clock runs out the stock time is offered and used; when it is used up a
     * purchase is offered, and bought it adds five minutes, saves and resumes.
     */
    @Test
    public void clockOutUsesStockTimeThenBuysTime() {
        // 2000 ms of stock time and no rockets.
        Host.writeSave(0, 0, 2000, Host.wonLevels(6, 20000));
        openArcade();
        // Only 2 s left, so the clock runs out within a few frames.
        clockNearlyOut();
        host.until(this::dialog, WAIT);
        assertEquals("stock time is offered", "USING_TIME", state());
        answer(0);
        untilState("NONE");
        // The 2000 ms of stock time runs out in turn, opening the purchase dialog.
        host.until(this::dialog, WAIT);
        assertEquals("stock used up: a purchase is offered", "BUING_TIME", state());
        // LevelManager.bestLevel is read as the stock time: used up, it is 0.
        assertEquals(0, LevelManager.bestLevel);

        d.queuePurchase(TIME);
        answer(0);
        host.until(() -> state().equals("NONE") && !flag("paused"), WAIT);
        // Index 2 is the stock time: five minutes, 300000 ms.
        assertEquals("the purchase is saved", 300000, Host.savedCounters()[2]);
        // Dropping below 300000 shows the bought time is being spent.
        host.until(() -> LevelManager.bestLevel < 300000, WAIT);
        assertTrue("the game goes on with the bought time", game().acceptsInput());
    }

    /**
     * J11, J12, J10: the clock runs out with no stock time: a purchase is offered; cancelled, the
     * game is over, and a lower score leaves the best score as it was.
     */
    @Test
    public void clockOutWithoutStockOffersTimeCancelledEndsTheGame() {
        // Best 100 and no stock; no board is cleared, so this run's score stays below 100.
        Host.writeSave(100, 0, 0, Host.wonLevels(6, 20000));
        openArcade();
        clockNearlyOut();
        host.until(this::dialog, WAIT);
        assertEquals("no stock: a purchase is offered", "BUING_TIME", state());
        // Yes with nothing queued cancels the purchase, and the game ends.
        answer(0);
        untilState("SHOWING_FINAL_RESULT");
        assertEquals(0, LevelManager.bestLevel);
        answer(2);
        host.untilShown(MenuScreen.class, WAIT);
        assertEquals(100, LevelManager.arcadeBestScore);
    }

    /**
     * Plays the current board, always tapping the first cube left, until the game takes no more
     * taps: the next board is ready, or a dialog asks.
     */
    private void clearBoard() {
        while (true) {
            host.until(() -> playable() || dialog(), 30000);
            if (dialog()) {
                return;
            }
            int level = number("levelIndex");
            tapCell();
            // Board emptied: wait for the next board or a dialog, then until it takes taps.
            if (allGone()) {
                // The index is compared so the wait ends on the board change, not on the emptied
                // old board.
                host.until(() -> number("levelIndex") != level || dialog(), 30000);
                host.until(() -> playable() || dialog(), 30000);
                return;
            }
        }
    }

    /** Taps the first cube left on the board. */
    private void tapCell() {
        Object[] cells = (Object[]) Host.get(game(), "cells");
        for (int i = 0; i < cells.length; i++) {
            // A cell whose effect is null has no cube left to tap.
            if (cells[i] != null && Host.get(cells[i], "effect") != null) {
                tapCell(i);
                return;
            }
        }
        throw new AssertionError("no cube left");
    }

    /** Taps the cube of the cell and waits for its missile to land. */
    private void tapCell(int index) {
        int made = number("movesMade");
        host.tapItem((SceneItem) Host.get(((Object[]) Host.get(game(), "cells"))[index], "effect"));
        // movesMade rises by one per tap, so a tap that missed fails here.
        assertEquals("the tap fired a missile", made + 1, number("movesMade"));
        host.until(() -> EffectManager.getInstance().isIdle(), WAIT);
        // One more frame after the effects go idle, before the game's state is read.
        host.frame();
    }

    /** Two seconds are left on the four-minute clock. */
    private void clockNearlyOut() {
        // Written by reflection, so the game's own clock logic goes on from 2000 ms.
        Host.set(game(), "arcadeTimeLeft", 2000);
    }

    /** The board takes a tap. */
    private boolean playable() {
        // All three must hold; an empty board takes no tap even while input is accepted.
        return game().acceptsInput() && EffectManager.getInstance().isIdle() && !allGone();
    }

    private boolean allGone() {
        Object[] cells = (Object[]) Host.get(game(), "cells");
        // A null cells array counts as an empty board.
        if (cells != null) {
            for (Object cell : cells) {
                if (cell != null && Host.get(cell, "effect") != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A dialog other than the board result asks the player. */
    private boolean dialog() {
        // SHOWING_RESULT is the result between boards and is not treated as a dialog.
        return !state().equals("NONE") && !state().equals("SHOWING_RESULT");
    }

    private void untilState(String state) {
        host.until(() -> state().equals(state), WAIT);
    }

    /** Taps a dialog cube once it can be hit: 0 yes, 1 no, 2 back, 3 play again. */
    private void answer(int index) {
        // 600 ms of frames first, so the button can be hit.
        host.run(600);
        host.tapItem(host.item("buttons", index));
    }

    /** Taps a HUD item, placed in view space. */
    private void tapHud(float x, float y, float z) {
        host.tapWorld(new Vector3f(x, y, z), true);
        host.run(600);
    }

    private static int colour(SceneItem cube) {
        // Pixel (2, 2) of the first bitmap stands for the cube's colour.
        return cube.getDrawable().getModel().getBitmaps()[0].getPixel(2, 2);
    }

    private static int baseColour(int rawId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled decode, so pixel (2, 2) matches the image's own pixel, not a density-scaled
        // one.
        options.inScaled = false;
        Bitmap image = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), rawId, options);
        return image.getPixel(2, 2);
    }

    private ArcadeGame game() {
        return (ArcadeGame) host.listener();
    }

    private String state() {
        return String.valueOf(Host.get(game(), "state"));
    }

    private int number(String field) {
        return (Integer) Host.get(game(), field);
    }

    private boolean flag(String field) {
        return (Boolean) Host.get(game(), field);
    }

    /** Online, from the main menu: Arcade, then a tap on the arcade panel starts the game. */
    private void openArcade() {
        // Set before the activity is built, so the game starts with a connected network.
        Host.setOnline(true);
        host = new Host(false);
        host.untilMenuReady();
        host.tapItem(host.item("menuNodes", 9));
        host.untilShown(MenuScreen2.class, WAIT);
        host.run(1000);
        // 640, 360 is the centre of the 1280 x 720 screen, where the arcade panel shows.
        host.tap(640, 360);
        host.untilShown(ArcadeGame.class, WAIT);
        host.until(this::playable, WAIT);
    }
}
