package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Delayed step that shows the per-level result through the owning game.
 */
class LevelFinishTask implements Runnable {
    final LevelAdvanceTask parent;
    LevelFinishTask(LevelAdvanceTask parent, RenderSurface piece) {
        this.parent = parent;
        this.piece = piece;
    }
    private final RenderSurface piece;

    @Override
    public void run() { parent.owner.showLevelResult(piece); }
}
