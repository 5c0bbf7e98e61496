/*
 * Per-coin path state for CoinDropAnimation; release returns the three pooled vectors and clears
 * the references.
 */
package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

class CoinTrack {
	final CoinDropAnimation owner;
	Vector3f yCoefficients;
	Vector3f zCoefficients;
	/**
	 * Holds start x, end x, duration in seconds and progress from 0 to 1.
	 */
	Vector4f timing;
	
	CoinTrack(CoinDropAnimation owner) {
		this.owner = owner;
	}
	
	void release() {
		ObjectPool pool = ObjectPool.getInstance();
		pool.release(yCoefficients);
		pool.release(zCoefficients);
		pool.release(timing);
		yCoefficients = null;
		zCoefficients = null;
		timing = null;
	}
}
