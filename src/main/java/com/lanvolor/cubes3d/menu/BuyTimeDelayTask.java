package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

/**
 * Same effect as BuyTimeTask: switches to BUING_TIME for the given surface when run.
 */
class BuyTimeDelayTask implements Runnable {
    final ArcadeGame game;
    BuyTimeDelayTask(ArcadeGame game, RenderSurface surface) {
        this.game = game;
        this.surface = surface;
    }
    private final RenderSurface surface;
    @Override public void run() { game.setState(surface, GameStage.BUING_TIME); }
}
