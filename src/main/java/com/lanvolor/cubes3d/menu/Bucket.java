package com.lanvolor.cubes3d.menu;

import java.util.ArrayList;

/**
 * The targets array's length equals size, fixed at construction.
 */
class Bucket {
	byte kind;
	byte size;
	byte[] targets;
	ArrayList<FiveByteKey> items;
	final CubeLevel game;
	
	Bucket(CubeLevel cubeLevel, byte kind, byte size){
		game = cubeLevel;
		this.kind = kind;
		this.size = size;
		this.targets = new byte[size];
		this.items = new ArrayList<FiveByteKey>();
	}
}
