/*
 * Runnable that adds one to the game's bonusMoves and sets its missilesChanged flag.
 */
package com.lanvolor.cubes3d.menu;

class IncrementCounterTask implements Runnable {
    final ArcadeGame game;
    IncrementCounterTask(ArcadeGame game) { this.game = game; }

    @Override
    public void run() {
        game.bonusMoves++;
        game.missilesChanged = true;
    }
};
