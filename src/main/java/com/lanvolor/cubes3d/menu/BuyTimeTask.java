package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that moves the game into the BUING_TIME stage for the given piece.
 */
class BuyTimeTask implements Runnable {
    final ArcadeGame game;
    BuyTimeTask(ArcadeGame game, RenderSurface piece) {
        this.game = game;
        this.piece = piece;
    }
    private final RenderSurface piece;
    @Override public void run() { game.setState(piece, GameStage.BUING_TIME); }
}
