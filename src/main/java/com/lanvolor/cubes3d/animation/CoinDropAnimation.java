package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.render.RenderSurface;

import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Same path logic as the cube drop, with a fixed 0.8 landing offset and a completion that updates
 * the level's time display.
 */
public class CoinDropAnimation extends TimedEffect {
	CubeLevel view;
	CoinTrack[] tracks;
	SceneItem target;
	
	/**
	 * 
	 * @param c the render surface (not used)
	 * @param view a CubeLevel whose markScoreDirty method is called when the drop impacts
	 * @param items the items dropping toward the target
	 * @param target the item the coins drop toward
	 */
	public CoinDropAnimation(RenderSurface c, CubeLevel view, SceneItem[] items, SceneItem target) {
		
		this.view = view;
		this.target = target;
		tracks = new CoinTrack[items.length];
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f start = pool.obtainVector();
		Vector3f end = pool.obtainVector();
		Vector3f between = pool.obtainVector();
		
		for (int i = 0; i < items.length; i++) {
			SceneItem item = items[i];
			this.items.add(item);
			
			// Read the start and landing positions.
			item.getPosition().getTranslation(start);
			target.getPosition().getTranslation(end);
			end.x -= 0.8;
			between.set(end);
			between.sub(start);
			tracks[i] = new CoinTrack(this);
			tracks[i].yCoefficients = pool.obtainVector();
			tracks[i].zCoefficients = pool.obtainVector();
			tracks[i].timing = pool.obtainVector4();
			// The duration is the path length divided by 16, in seconds.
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
		// result.x is reused as the time value for the y and z quadratics before x is written.
		result.x = time.z * time.w;
		result.y = yCoefficients.x * result.x * result.x + yCoefficients.y * result.x + yCoefficients.z;
		result.z = zCoefficients.x * result.x * result.x + zCoefficients.y * result.x + zCoefficients.z;
		result.x = time.x + (time.y - time.x) * time.w;
	}
	
	@Override
	protected void advance(RenderSurface rs, long startTime) {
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
			// Runs once, because setSelected below stops any further advance calls.
			view.markScoreDirty(rs);
			setFinished(true);
			for (int i = 0; i < this.items.size(); i++) {
				SceneItem item = this.items.get(i);
				if (item != null) {
					item.release(rs);
				}
				// Relies on items and tracks having the same index order and length.
				tracks[i].release();
			}
			this.items.clear();
			SoundManager sm = SoundManager.getInstance();
			sm.playSound(R.raw.coins1);
			
			// Cause debris to explode at the impact site
			target.getPosition().getTranslation(position);
			position.x -= 0.7;
			Vector3f direction = pool.obtainVector();
			direction.set(0, 0, -1);
			view.emitBurst(rs, (byte) 1, position, direction, 0.0f, 2.3f, 2.5f, 5, 1250, 0.1f, true);
			pool.release(direction);
		}
		pool.release(position);
	}
}
