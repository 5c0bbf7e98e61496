package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Same effect as BuyTimeTask: switches to BUING_TIME for the given piece when run.
 */
class BuyTimeDelayTask implements Runnable {
    final ArcadeGame game;
    BuyTimeDelayTask(ArcadeGame game, RenderSurface piece) {
        this.game = game;
        this.piece = piece;
    }
    private final RenderSurface piece;
    @Override public void run() { game.setState(piece, GameStage.BUING_TIME); }
}
