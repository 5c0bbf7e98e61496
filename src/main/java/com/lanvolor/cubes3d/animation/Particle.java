package com.lanvolor.cubes3d.animation;

import javax.a.g;

/**
 * Holds the pooled per-frame step vector for one particle of a ParticleBurst.
 */
class Particle {
	final ParticleBurst owner;
	g position;
	
	Particle(ParticleBurst owner) {
		this.owner = owner;
	}
}
