package com.lanvolor.cubes3d.menu;

import com.lanvolor.b.render.SceneItem;

/**
 * Holds a cell index and state with an optional effect item.
 */
class CubeSlot {
    int index;
    int state;
    SceneItem effect;
    final ArcadeGame game;
    CubeSlot(ArcadeGame game) { this.game = game; }
}
