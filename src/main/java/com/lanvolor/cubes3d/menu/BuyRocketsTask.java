package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Runnable that switches the game into the BUING_ROCKETS stage on its surface.
 */
class BuyRocketsTask implements Runnable {
    final ArcadeGame game;
    BuyRocketsTask(ArcadeGame game, RenderSurface surface) {
        this.game = game;
        this.surface = surface;
    }
    private final RenderSurface surface;

    @Override
    public void run() {
        game.setState(surface, GameStage.BUING_ROCKETS);
    }
}
