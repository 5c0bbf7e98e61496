package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.menu.ArcadeGame;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.render.RenderSurface;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Moves each item toward a landing point beside the target, then plays a sound, runs the finish
 * callback and bursts particles at the impact.
 */
public class CubeDropAnimation extends TimedEffect {
	ArcadeGame world;
	CubeTrack[] tracks;
	SceneItem target;
	int soundId;
	Runnable onFinish;
	
	/**
	 * 
	 * @param c the render surface (not used)
	 * @param world an ArcadeGame whose spawnParticles method is called when the drop impacts 
	 * @param items the items dropping toward the target
	 * @param target the item the cubes drop toward
	 * @param drop the offset subtracted from the target's x coordinate to get the landing point
	 * @param soundId the sound played when the drop completes
	 * @param finish a Runnable to be executed when the animation completes
	 */
	public CubeDropAnimation(RenderSurface c, ArcadeGame world, SceneItem[] items, 
			SceneItem target, float drop, int soundId, Runnable finish) {
		
		this.world = world;
		this.target = target;
		this.soundId = soundId;
		this.onFinish = finish;
		tracks = new CubeTrack[items.length];
		ObjectPool pool = ObjectPool.getInstance();
		// Pooled scratch vectors, reused for every item and returned to the pool after the loop.
		Vector3f start = pool.obtainVector();
		Vector3f end = pool.obtainVector();
		Vector3f between = pool.obtainVector();
		
		for (int i = 0; i < items.length; i++) {
			SceneItem item = items[i];
			// items and tracks share indices; advance relies on this when it moves items.get(i)
			// with tracks[i].
			this.items.add(item);
			
			// Read the start and landing positions.
			item.getPosition().getTranslation(start);
			target.getPosition().getTranslation(end);
			end.x -= drop;
			between.set(end);
			between.sub(start);
			tracks[i] = new CubeTrack(this);
			tracks[i].yCoefficients = pool.obtainVector();
			tracks[i].zCoefficients = pool.obtainVector();
			tracks[i].timing = pool.obtainVector4();
			// The duration is the path length divided by 16, so a path 8 units long takes 0.5
			// seconds.
			tracks[i].timing.set(start.x, end.x, between.length() / 16.0f, 0);
			// Fit the path coefficients from the start and end points.
			start.x = 0;
			end.x = tracks[i].timing.z;
			MatrixUtils.solveQuadraticCoefficients(start, end, tracks[i].yCoefficients, tracks[i].zCoefficients);
		}
		pool.release(start);
		pool.release(end);
		pool.release(between);
		
		setPending(true);
	}
	
	/**
	 * Evaluates a track at its current progress: x is interpolated linearly between its end
	 * points, y and z follow quadratics in the elapsed time.
	 */
	private void evaluateCurve(Vector3f yCoefficients, Vector3f zCoefficients, Vector4f time, Vector3f result) {
		// result.x holds elapsed seconds for the quadratic terms until it is overwritten with the
		// interpolated x at the end.
		result.x = time.z * time.w;
		result.y = yCoefficients.x * result.x * result.x + yCoefficients.y * result.x + yCoefficients.z;
		result.z = zCoefficients.x * result.x * result.x + zCoefficients.y * result.x + zCoefficients.z;
		result.x = time.x + (time.y - time.x) * time.w;
	}
	
	@Override
	protected void advance(RenderSurface rs, long startTime) {
		// Seconds elapsed since the first draw.
		float t = 0.001f * (System.currentTimeMillis() - startTime);
		int complete = 0;
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f position = pool.obtainVector(); // interpolated position
		for (int i = 0; i < tracks.length; i++) {
			// This track has already finished.
			if (tracks[i].timing.w == 1.0f) {
				complete++;
				continue;
			}
			// Normalize the elapsed time by the track's duration.
			float tn = t / tracks[i].timing.z;
			// Clamp to the end once the duration has passed.
			if (tracks[i].timing.w < 1.0f && tn > 1.0f) {
				tracks[i].timing.w = 1.0f;
				evaluateCurve(tracks[i].yCoefficients, tracks[i].zCoefficients, tracks[i].timing, position);
				items.get(i).getPosition().setTranslation(position);
				complete++;
			} else {
				tracks[i].timing.w = tn;
				evaluateCurve(tracks[i].yCoefficients, tracks[i].zCoefficients, tracks[i].timing, position);
				// Update the translation portion of the matrix.
				items.get(i).getPosition().setTranslation(position);
			}
		}
		// Complete the animation process.
		if (complete == tracks.length) {
			// Runs only once: setSelected stops later draws from calling advance again.
			onFinish.run();
			setFinished(true);
			for (int i = 0; i < this.items.size(); i++) {
				SceneItem item = this.items.get(i);
				if (item != null) {
					item.release(rs);
				}
				// Releases each track's pooled vectors and matrix; this assumes items and tracks
				// still have the same length.
				tracks[i].release();
			}
			this.items.clear();
			SoundManager sm = SoundManager.getInstance();
			sm.playSound(soundId);
			
			// Cause debris to explode at the impact site
			target.getPosition().getTranslation(position);
			// Moves the debris origin to the same x offset along which the cubes land.
			position.x -= 0.7;
			Vector3f direction = pool.obtainVector();
			direction.set(0, 0, -1);
			world.spawnParticles(rs, (byte) 1, position, direction, 0.0f, 2.3f, 2.5f, 5, 1250, 0.1f, true);
			pool.release(direction);
		}
		pool.release(position);
	}
}
