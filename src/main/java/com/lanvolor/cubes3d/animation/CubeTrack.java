package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Per-item path state for a cube drop, held in pooled objects until release.
 */
class CubeTrack {
	final CubeDropAnimation owner;
	Vector3f position;
	Vector3f velocity;
	Vector4f curve;
	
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
