package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Delayed step for the last level: shows the final result and clears cells only when that call
 * returns true.
 */
class LevelRetryTask implements Runnable {
    final LevelAdvanceTask parent;
    LevelRetryTask(LevelAdvanceTask parent, RenderSurface piece) {
        this.parent = parent;
        this.piece = piece;
    }
    private final RenderSurface piece;

    @Override
    public void run() {
        if( parent.owner.showFinalResult(piece) )
            parent.owner.removeCells(piece, true);
    }
}
