package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Per-coin pooled path state, returned to the pool through release.
 */
class CoinTrack {
	final CoinDropAnimation owner;
	Vector3f position;
	Vector3f velocity;
	Vector4f curve;
	
	CoinTrack(CoinDropAnimation owner) {
		this.owner = owner;
	}
	
	void release() {
		ObjectPool pool = ObjectPool.getInstance();
		pool.release(position);
		pool.release(velocity);
		pool.release(curve);
		// Nulled after release so the pooled objects are not touched again.
		position = null;
		velocity = null;
		curve = null;
	}
}
