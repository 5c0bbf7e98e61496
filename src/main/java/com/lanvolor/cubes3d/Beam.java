/*
 * Holds the state of one beam in flight for EffectManager: its hit data, curve coefficients,
 * timing and scene node, most of it in ObjectPool objects. release returns those objects to the
 * pool and nulls every field, so the hit data must be used before it.
 */
package com.lanvolor.cubes3d;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.lanvolor.ObjectPool;
import com.lanvolor.b.render.SceneItem;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

class Beam
{
	CollisionObject target;
	Vector3f hitPoint;
	Vector3f hitDirection;
	Quat4f rotation;
	/**
	 * Holds the start x, end x, duration in seconds and progress (0 to 1), in that order.
	 */
	Vector4f timing;
	SceneItem node;

	Vector3f yCoefficients;
	Vector3f zCoefficients;
	long startTime;
	float elapsed;
	final EffectManager owner;
	
	Beam(EffectManager owner)
	{
		this.owner = owner;
		elapsed = 0.0f;
	}

	void release()
	{
		ObjectPool pool = ObjectPool.getInstance();
		pool.release(hitPoint);
		pool.release(hitDirection);
		pool.release(rotation);
		pool.release(yCoefficients);
		pool.release(zCoefficients);
		pool.release(timing);

		yCoefficients = null;
		zCoefficients = null;
		timing = null;
		rotation = null;
		node = null;
		target = null;
		hitPoint = null;
		hitDirection = null;
	}
}
