/*
 * Runnable that LevelAdvanceTask schedules after the last level; it shows the final result through
 * the parent's owner game and removes cells only when that returns true.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

class LevelRetryTask implements Runnable {
    final LevelAdvanceTask parent;
    LevelRetryTask(LevelAdvanceTask parent, RenderSurface surface) {
        this.parent = parent;
        this.surface = surface;
    }
    private final RenderSurface surface;

    @Override
    public void run() {
        if( parent.owner.showFinalResult(surface) )
            parent.owner.removeCells(surface, true);
    }
}
