/*
 * Runs a timed sequence of stages. Nine textured pieces appear one by one in a row, then after a
 * pause they all slide in straight lines to a column beside node and burst into particles there.
 * The pieces are then removed, node is added to the surface and onFinish runs. The constructor
 * precomputes pooled start, target and path vectors; the first draw call builds a schedule of
 * thirteen timestamps, and each later draw call advances at most one stage, gated by its timestamp
 * and a stageDue flag set by the stage before it. releasePieces returns the pooled vectors and
 * dequeues the pieces, and is reached from collectItems, the last stage or any exception.
 */
package com.lanvolor.cubes3d.animation;

import android.graphics.Bitmap;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;

import java.util.List;

import javax.vecmath.Vector3f;

public class BombBarrageAnimation extends Group {
	
	/**
	 * Absolute times in milliseconds, filled on the first draw call; stage k may run only once the
	 * clock passes timestamps[k].
	 */
	long[] timestamps;
	/**
	 * One flag per stage; each stage clears its own flag and sets the next one, so at most one is
	 * true and stages fire in order, once each.
	 */
	boolean[] stageDue;
	MenuScreen spawner;
	SceneItem node;
	Runnable onFinish;
	float stepMs;
	float pauseMs;
	float dropMs;
	Vector3f[] starts;
	Vector3f[] paths;
	Vector3f[] targets;
	SceneItem[] pieces;
	/**
	 * Scratch vector reused on every draw call during the drop to hold start + path * progress.
	 */
	Vector3f fall;
	boolean launchSoundPending;
	
	public BombBarrageAnimation(MenuScreen spawner, SceneItem node, float stepMs, float pauseMs, float dropMs, Runnable onFinish) {
		super(null);
		this.spawner = spawner;
		this.node = node;
		this.onFinish = onFinish;
		this.stepMs = stepMs;
		this.pauseMs = pauseMs;
		this.dropMs = dropMs;
		ObjectPool pool = ObjectPool.getInstance();
		this.fall = pool.obtainVector();
		this.starts = new Vector3f[9];
		this.paths = new Vector3f[9];
		this.targets = new Vector3f[9];
		Vector3f nodePos = node.getPosition().getTranslation(pool.obtainVector());
		// Example: piece 0 starts at x = -14 and piece 7 at x = 14, while piece 8 is moved to x =
		// 16, y = -1.6. Targets stack downward 2.11 apart from node y + 7.6, so piece 7 lands at
		// node y - 7.17 and piece 8, nudged up 1.06, at node y - 8.22.
		for(int i = 0; i < 9; i++) {
			starts[i] = pool.obtainVector();
			starts[i].set(-14f + (4f*i), 0f, 15f);
			if(i == 8) {
				starts[i].x -= 2f;
				starts[i].y -= 1.6f;
			}
			targets[i] = pool.obtainVector();
			targets[i].set(nodePos.x + 1.2f, nodePos.y +  7.6f - (2.11f*i), 0f);
			if(i == 8) {
				targets[i].y += 1.06f;
			}
			paths[i] = pool.obtainVector();
			paths[i].set(targets[i]);
			// path = target - start, so start + path * t moves linearly from start at t = 0 to
			// target at t = 1.
			paths[i].sub(starts[i]);
		}
		this.pieces = new SceneItem[9];
		// Pending defers the schedule to the first draw call, so timing starts when the animation
		// is first drawn rather than when it is built.
		setPending(true);
		// nodePos is only used here to read node's position.
		pool.release(nodePos);
		launchSoundPending = true;
	}
	
	private void spawnPiece(RenderSurface surface, int resId, int i) {
		// Does nothing once pieces has been set to null by stage 10 or by releasePieces.
		if(pieces != null) {
			ObjectPool pool = ObjectPool.getInstance();
			float[] ambient = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
			float[] diffuse = new float[] { 0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2] };
			float[] specular = new float[] { 0.5f, 0.5f, 0.5f };
			Transform transform = MatrixUtils.applyTransform( pool.obtainTransform() , starts[ i ], null);
			Bitmap[] b = new Bitmap[1];
			b[0] = TextureUtils.loadBitmap(resId);
			BitmapTexture t = new BitmapTexture( b, ambient, diffuse, specular, 1.0f, true );
			// The ninth piece uses a smaller 1.4 by 1.4 quad; the others are 2.0 by 2.0.
			if(i == 8) {
				pieces[i] = ShapeFactory.createImposter( transform , ShaderHelper.getProgram(ShaderType.DEFAULT), t, 1.4f, 1.4f, true);
			}else{
				pieces[i] = ShapeFactory.createImposter( transform , ShaderHelper.getProgram(ShaderType.DEFAULT), t, 2.0f, 2.0f, true);	
			}
			surface.enqueueAdd(pieces[i]);
			pool.release(transform);
		}
	}

	/**
	 * Each field is nulled after its vectors go back to the pool, so the repeated calls from draw,
	 * collectItems and the catch block never return a vector twice.
	 */
	private void releasePieces(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		if(starts != null) {
			for(int i = 0; i < 9; i++) {
				if(starts[i] != null) {
					pool.release(starts[i]);
					starts[i] = null;
				}
			}
			starts = null;
		}
		if(paths != null) {
			for(int i = 0; i < 9; i++) {
				if(paths[i] != null) {
					pool.release(paths[i]);
					paths[i] = null;
				}
			}
			paths = null;
		}
		if(targets != null) {
			for(int i = 0; i < 9; i++) {
				if(targets[i] != null) {
					pool.release(targets[i]);
					targets[i] = null;
				}
			}
			targets = null;
		}
		if(fall != null) {
			pool.release(fall);
			fall = null;
		}
		if(pieces != null) {
			for(int i = 0; i < 9; i++) {
				SceneItem p = pieces[i];
				if(p != null) {
					surface.enqueueRemove(p);
				}
			}
			pieces = null;
		}
	}
	
	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		// Ends the animation from outside: marking it finished makes later draw calls only
		// release, then the pooled vectors are freed and any pieces still shown are dequeued.
		setFinished(true);
		releasePieces(surface);
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		if(isFinished()) {
			releasePieces(surface);
		}else if(isPending()) {
			// Schedule with step s, pause p and drop d: stages 1 to 8 follow s apart, stage 9
			// (drop start) comes p after stage 8, stage 10 d later, stage 11 s later and stage 12
			// 1125 ms after that. With s = 100, p = 500 and d = 800, stages 8 to 12 fall at 800,
			// 1300, 2100, 2200 and 3325 ms after timestamps[0].
			this.timestamps = new long[13];
			this.timestamps[0] = System.currentTimeMillis();
			this.timestamps[1] = timestamps[0] + (long) stepMs;
			this.timestamps[2] = timestamps[1] + (long) stepMs;
			this.timestamps[3] = timestamps[2] + (long) stepMs;
			this.timestamps[4] = timestamps[3] + (long) stepMs;
			this.timestamps[5] = timestamps[4] + (long) stepMs;
			this.timestamps[6] = timestamps[5] + (long) stepMs;
			this.timestamps[7] = timestamps[6] + (long) stepMs;
			this.timestamps[8] = timestamps[7] + (long) stepMs;
			this.timestamps[9] = timestamps[8] + (long) pauseMs;
			this.timestamps[10] = timestamps[9] + (long) dropMs;
			this.timestamps[11] = timestamps[10] + (long) stepMs;
			this.timestamps[12] = timestamps[11] + 1125;
			this.stageDue = new boolean[13];
			this.stageDue[0] = true;
			setPending(false);
		}else{
			try {
				long now = System.currentTimeMillis();
				// The else-if chain runs at most one stage per draw call, so after a long frame
				// overdue stages catch up one call at a time rather than all at once.
				if(now > timestamps[0] && stageDue[0]) {
					spawnPiece(surface, R.raw.c, 0);
					stageDue[0] = false;
					stageDue[1] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[1] && stageDue[1]) {
					spawnPiece(surface, R.raw.u, 1);
					stageDue[1] = false;
					stageDue[2] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[2] && stageDue[2]) {
					spawnPiece(surface, R.raw.b, 2);
					stageDue[2] = false;
					stageDue[3] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[3] && stageDue[3]) {
					spawnPiece(surface, R.raw.e, 3);
					stageDue[3] = false;
					stageDue[4] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[4] && stageDue[4]) {
					spawnPiece(surface, R.raw.s, 4);
					stageDue[4] = false;
					stageDue[5] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[5] && stageDue[5]) {
					spawnPiece(surface, R.raw.c, 5);
					stageDue[5] = false;
					stageDue[6] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[6] && stageDue[6]) {
					spawnPiece(surface, R.raw.u, 6);
					stageDue[6] = false;
					stageDue[7] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[7] && stageDue[7]) {
					spawnPiece(surface, R.raw.d, 7);
					stageDue[7] = false;
					stageDue[8] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[8] && stageDue[8]) {
					spawnPiece(surface, R.raw.td, 8);
					stageDue[8] = false;
					stageDue[9] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[9] && stageDue[9]) {
					if(launchSoundPending) {
						SoundManager.getInstance().playSound(R.raw.shortmissile);
						launchSoundPending = false;
					}
					float elapsedTime = now - timestamps[9];
					// Progress along each path: 400 ms into an 800 ms drop gives 0.5, placing
					// every piece halfway between its start and its target.
					float time = elapsedTime / dropMs;
					// On arrival the particles are emitted at the targets rather than at the
					// pieces' last drawn positions, and stage 10 is armed.
					if(time >= 1.0f) {
						for(int i = 0; i < 9; i++) {
							spawner.emitParticles(surface, (byte) 2, targets[i], surface.getCamera().getForward(), 2.6f, 6.0f, 18.0f, 4, 1200, 1.1f, false);
						}
						stageDue[9] = false;
						stageDue[10] = true;
						SoundManager.getInstance().playSound(R.raw.explosion1);	
					}else if(pieces != null) {
						for(int i = 0; i < 9; i++) {
							SceneItem s = pieces[i];
							if(s != null) {
								fall.set(paths[i]);
								fall.scale(time);
								fall.add(starts[i]);
								s.getPosition().setTranslation(fall);
							}
						}
					}
				}else if(now > timestamps[10] && stageDue[10]) {
					// The pieces are dequeued here and the array is nulled, so the later
					// releasePieces finds nothing left to remove.
					if(pieces != null) {
						for(int i = 0; i < 9; i++) {
							SceneItem s = pieces[i];
							if(s != null) {
								surface.enqueueRemove(s);
							}
						}
						pieces = null;
					}
					stageDue[10] = false;
					stageDue[11] = true;
				}else if(now > timestamps[11] && stageDue[11]) {
					// node is shown only after the pieces have been dequeued.
					surface.enqueueAdd(node);
					stageDue[11] = false;
					stageDue[12] = true;
				}else if(now > timestamps[12] && stageDue[12]) {
					// onFinish runs before the animation is marked finished; if it throws, the
					// catch still finishes and releases.
					onFinish.run();
					setFinished(true);
					releasePieces(surface);
					stageDue[12] = false;
				}
			}catch(Exception e) {
				setFinished(true);
				releasePieces(surface);
			}
		}
	}

}
