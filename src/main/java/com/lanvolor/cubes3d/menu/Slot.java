package com.lanvolor.cubes3d.menu;

import com.lanvolor.b.render.SceneItem;

/**
 * Holds an index, a count and a scene item for its level.
 */
class Slot {
	int index; 
	int count;
	SceneItem body;
	final CubeLevel game;
	
	Slot(CubeLevel cubeLevel){
		game = cubeLevel;
	}
}
