package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;

import javax.a.g;
import javax.a.h;

/**
 * Per-item path state for a cube drop, held in pooled objects until release.
 */
class CubeTrack {
	final CubeDropAnimation owner;
	g position;
	g velocity;
	h curve;
	
	CubeTrack(CubeDropAnimation owner) {
		this.owner = owner;
	}
	
	void release() {
		ObjectPool pool = ObjectPool.getInstance();
		pool.release(position);
		pool.release(velocity);
		pool.release(curve);
		// Nulls the fields so that pooled objects cannot be used once they are returned to the
		// pool.
		position = null;
		velocity = null;
		curve = null;
	}
}
