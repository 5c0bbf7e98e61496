package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that shows the level result for its piece on the game.
 */
class ProcessPieceTask implements Runnable {
    final ArcadeGame game;
    ProcessPieceTask(ArcadeGame game, RenderSurface piece) {
        this.game = game;
        this.piece = piece;
    }
    private final RenderSurface piece;

    @Override
    public void run() { game.showLevelResult(piece); }
}
