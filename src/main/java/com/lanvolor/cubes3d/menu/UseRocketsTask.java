package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that switches the game into the USING_ROCKETS stage for its piece.
 */
class UseRocketsTask implements Runnable {
    final ArcadeGame game;

    UseRocketsTask(ArcadeGame game, RenderSurface piece) {
        this.game  = game;
        this.piece = piece;
    }

    private final RenderSurface piece;

    @Override
    public void run() {
        game.setState(piece, GameStage.USING_ROCKETS);
    }
}
