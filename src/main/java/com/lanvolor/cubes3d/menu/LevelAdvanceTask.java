/*
 * Runnable that banks the game's bonus moves into extraMoves, then schedules LevelFinishTask or
 * LevelRetryTask after a 1200 delay; both reach the game through this task's owner.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.cubes3d.animation.DelayedAction;
import com.lanvolor.render.RenderSurface;

class LevelAdvanceTask implements Runnable {
    final ArcadeGame owner;
    LevelAdvanceTask(ArcadeGame owner, RenderSurface surface) {
        this.owner = owner;
        this.surface = surface;
    }
    private final RenderSurface surface;

    @Override
    public void run() {
        // Adds one beyond the bonus: with bonusMoves 2, extraMoves grows by 3 before the bonus
        // resets to zero.
        owner.extraMoves += owner.bonusMoves + 1;
        owner.bonusMoves = 0;
        owner.missilesChanged = true;
        // More levels remain: pause and show the level result; otherwise go to the final result
        if( owner.levelIndex < ArcadeGame.levelResources.length - 1 ) {
            // Only this branch pauses the game before its delayed task.
            owner.setPaused(true);
            owner.actors.add(new DelayedAction(new LevelFinishTask(this, surface), 1200));
        } else {
            owner.actors.add(new DelayedAction(new LevelRetryTask(this, surface), 1200));
        }
    }
}
