/*
 * Runnable that shows the game's final result on its surface and then, only if that call returns
 * true, removes cells there.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

class CheckPieceTask implements Runnable {
    final ArcadeGame game;
    CheckPieceTask(ArcadeGame game, RenderSurface surface) {
        this.game = game;
        this.surface = surface;
    }
    private final RenderSurface surface;

    @Override
    public void run() {
        // removeCells is skipped whenever showFinalResult returns false.
        if( game.showFinalResult(surface) )
            game.removeCells(surface, true);
    }
}
