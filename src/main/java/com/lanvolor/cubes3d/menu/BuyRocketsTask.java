package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that switches the game into the BUING_ROCKETS stage for its piece.
 */
class BuyRocketsTask implements Runnable {
    final ArcadeGame game;
    BuyRocketsTask(ArcadeGame game, RenderSurface piece) {
        this.game = game;
        this.piece = piece;
    }
    private final RenderSurface piece;

    @Override
    public void run() {
        game.setState(piece, GameStage.BUING_ROCKETS);
    }
}
