package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that shows the level result of the game on its surface.
 */
class ProcessPieceTask implements Runnable {
    final ArcadeGame game;
    ProcessPieceTask(ArcadeGame game, RenderSurface surface) {
        this.game = game;
        this.surface = surface;
    }
    private final RenderSurface surface;

    @Override
    public void run() { game.showLevelResult(surface); }
}
