package com.lanvolor.cubes3d.menu;

import com.lanvolor.b.render.SceneItem;

/**
 * Holds a row and column position with an optional effect item.
 */
class CubeSlot {
    int row;
    int column;
    SceneItem effect;
    final ArcadeGame game;
    CubeSlot(ArcadeGame game) { this.game = game; }
}
