/*
 * Holds one spark's animation state. advance moves progress by speed in the current direction (+1
 * or -1), bouncing at 0 and 1, and SparkEmitter reads progress and position.
 */
package com.lanvolor.cubes3d.animation;

import javax.vecmath.Vector3f;

class Spark {

	int direction;
	float speed;
	float progress;
	Vector3f position;
	Vector3f origin;
	final SparkEmitter emitter;

	Spark(SparkEmitter emitter) {
		this.emitter = emitter;
	}

	void advance() {
		progress += speed * direction;
		if (progress > 1) {
			progress = 1f;
			direction *= -1;
		} else if (progress < 0) {
			// restart near the origin with a small random offset
			progress = 0f;
			direction *= -1;
			position.set(origin);
			position.x += (float) Math.random() * 0.2f;
			position.y += (float) Math.random() * 0.2f;
		}
	}
}
