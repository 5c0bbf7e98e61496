package com.lanvolor.cubes3d.menu;

import com.lanvolor.b.render.SceneItem;

/**
 * Holds an index, a state and a scene item for its level.
 */
class Slot {
	int index; 
	int state;
	SceneItem node;
	final CubeLevel game;
	
	Slot(CubeLevel cubeLevel){
		game = cubeLevel;
	}
}
