package com.lanvolor.cubes3d.menu;

import java.util.ArrayList;

/**
 * The data array's length equals size, fixed at construction.
 */
class Bucket {
	byte kind;
	byte size;
	byte[] data;
	ArrayList<FiveByteKey> items;
	final CubeLevel game;
	
	Bucket(CubeLevel cubeLevel, byte kind, byte size){
		game = cubeLevel;
		this.kind = kind;
		this.size = size;
		this.data = new byte[size];
		this.items = new ArrayList<FiveByteKey>();
	}
}
