package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that moves the game into the BUING_TIME stage on the given surface.
 */
class BuyTimeTask implements Runnable {
    final ArcadeGame game;
    BuyTimeTask(ArcadeGame game, RenderSurface surface) {
        this.game = game;
        this.surface = surface;
    }
    private final RenderSurface surface;
    @Override public void run() { game.setState(surface, GameStage.BUING_TIME); }
}
