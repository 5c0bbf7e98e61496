package com.lanvolor.texture;

import android.graphics.Bitmap;

/**
 * Animates each ambient value back and forth between its base value and a limit, one step per
 * getAmbient call.
 */
public class BounceTexture extends BitmapTexture {

	protected float[] values;
	private float[] steps;
	private float[] speeds;
	/** mode == 1: values stay between the base ambient and 1; otherwise between 0 and the base ambient */
	private int mode;
	private boolean animating;
	private int[] bounceCounts;

	public BounceTexture(Bitmap[] textures, float[] ambient, float[] speeds,
			float[] diffuse, float[] specular, float shininess, int mode,
			boolean ownsBitmaps) {

		super(textures, ambient, diffuse, specular, shininess, ownsBitmaps);
		this.speeds = speeds;
		this.mode = mode;
		this.values = new float[ambient.length];
		this.steps = new float[ambient.length];
		this.animating  = false;
		this.bounceCounts  = null;
	}

	/**
	 * Moves entry i by its speed in the current direction; entries with zero speed never move.
	 */
	private void advance(int i) {
		if ( speeds[i] != 0f ) {
			// Calculate the successive value for this entry.
			float newValue = values[i] + steps[i] * speeds[i];
			
			// Make sure we don't go beyond the limits for the item.
			if ( mode == 1 ) {
				if ( newValue > 1f ) {
					if ( bounceCounts == null ) {
						steps[i] *= -1f;
					} else {
						if ( bounceCounts[i] > 0 ) {
							bounceCounts[i]--;
							steps[i] *= -1f;
						}
					}
					// Clamp to the limit so an overshoot never leaks into the returned values.
					newValue = 1f;
				} else if ( newValue < ambient[i] ) {
					if ( bounceCounts == null ) {
						steps[i] *= -1f;
					} else {
						if ( bounceCounts[i] > 0 ) {
							bounceCounts[i]--;
							steps[i] *= -1f;
						}
					}
					newValue = ambient[i];
				}
			} else {
				if ( newValue < 0f ) {
					if ( bounceCounts == null ) {
						steps[i] *= -1f;
					} else {
						if ( bounceCounts[i] > 0 ) {
							bounceCounts[i]--;
							steps[i] *= -1f;
						}
					}
					newValue = 0f;
				} else if ( newValue > ambient[i] ) {
					if ( bounceCounts == null ) {
						steps[i] *= -1f;
					} else {
						if ( bounceCounts[i] > 0 ) {
							bounceCounts[i]--;
							steps[i] *= -1f;
						}
					}
					newValue = ambient[i];
				}
			}
			
			values[i] = newValue;
		}
	}
	
	/**
	 * Restarts from the base ambient moving upward; with mode 1 and base 0.5 at speed 0.1, values
	 * run 0.5, 0.6, and so on up to 1, then back.
	 */
	public synchronized void reset() {
		for (int i=0; i<ambient.length; i++) {
			values[i] = ambient[i];
			steps[i] = 1f;
		}
		this.animating = true;
	}

	public float[] getSpeeds() {
		return speeds;
	}

	@Override
	public synchronized float[] getAmbient() {
		// Each call advances the animation, so the speed is per call rather than per unit of time.
		if ( animating ) {
			for (int i=0; i<ambient.length; i++) {
				this.advance(i);
			}
			// Returns the internal array, which the next call overwrites.
			return values;
		} else {
			return ambient;
		}
	}

	public synchronized boolean isAnimating() {
		return animating;
	}

	public synchronized void stop() {
		this.animating = false;
	}

}
