/*
 * Runnable that LevelAdvanceTask schedules while more levels remain; it shows the level result on
 * its surface through the parent's owner game.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

class LevelFinishTask implements Runnable {
    final LevelAdvanceTask parent;
    LevelFinishTask(LevelAdvanceTask parent, RenderSurface surface) {
        this.parent = parent;
        this.surface = surface;
    }
    private final RenderSurface surface;

    @Override
    public void run() { parent.owner.showLevelResult(surface); }
}
