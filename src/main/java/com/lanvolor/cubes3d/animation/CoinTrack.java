package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;

import javax.a.g;
import javax.a.h;

/**
 * Per-coin pooled path state, returned to the pool through release.
 */
class CoinTrack {
	final CoinDropAnimation owner;
	g position;
	g velocity;
	h curve;
	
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
