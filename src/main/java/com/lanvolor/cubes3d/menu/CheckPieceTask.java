package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Shows the final result; cells are removed only if showFinalResult returns true.
 */
class CheckPieceTask implements Runnable {
    final ArcadeGame game;
    CheckPieceTask(ArcadeGame game, RenderSurface piece) {
        this.game = game;
        this.piece = piece;
    }
    private final RenderSurface piece;

    @Override
    public void run() {
        if( game.showFinalResult(piece) )
            game.removeCells(piece, true);
    }
}
