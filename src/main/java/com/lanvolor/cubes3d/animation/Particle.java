/*
 * Pairs a burst particle with its pooled step vector.
 */
package com.lanvolor.cubes3d.animation;

import javax.vecmath.Vector3f;

class Particle {
	final ParticleBurst owner;
	Vector3f step;
	
	Particle(ParticleBurst owner) {
		this.owner = owner;
	}
}
