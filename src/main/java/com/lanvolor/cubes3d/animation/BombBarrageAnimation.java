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

/**
 * Spawns nine pieces one stepMs apart along a row. After pauseMs they all fall together over
 * dropMs onto a column at node's position and explode there. The pieces are then removed, node is
 * added, and onFinish runs 1125 ms later.
 */
public class BombBarrageAnimation extends Group {
	
	long[] timestamps;
	boolean[] triggered;
	MenuScreen spawner;
	SceneItem node;
	Runnable onFinish;
	float stepMs;
	float pauseMs;
	float dropMs;
	Vector3f[] fromNodes;
	Vector3f[] endNodes;
	Vector3f[] toNodes;
	SceneItem[] pieces;
	Vector3f fall;
	boolean playFirst;
	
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
		// There are nine fixed slots. Index 8 uses a smaller piece, and its start and target
		// positions are shifted.
		this.fromNodes = new Vector3f[9];
		this.endNodes = new Vector3f[9];
		this.toNodes = new Vector3f[9];
		Vector3f swing = node.getPosition().getTranslation(pool.obtainVector());
		for(int i = 0; i < 9; i++) {
			fromNodes[i] = pool.obtainVector();
			// Example start x values: i = 0 gives -14, i = 8 gives 18 and is then moved to 16.
			fromNodes[i].set(-14f + (4f*i), 0f, 15f);
			if(i == 8) {
				fromNodes[i].x -= 2f;
				fromNodes[i].y -= 1.6f;
			}
			toNodes[i] = pool.obtainVector();
			// Target y drops by 2.11 per index from 7.6 above node. Index 8 is raised by 1.06.
			toNodes[i].set(swing.x + 1.2f, swing.y +  7.6f - (2.11f*i), 0f);
			if(i == 8) {
				toNodes[i].y += 1.06f;
			}
			endNodes[i] = pool.obtainVector();
			endNodes[i].set(toNodes[i]);
			endNodes[i].sub(fromNodes[i]);
		}
		this.pieces = new SceneItem[9];
		setPending(true);
		// swing is only used here to read node's position.
		pool.release(swing);
		playFirst = true;
	}
	
	/**
	 * Does nothing once pieces is null, so a late frame after cleanup cannot add pieces again.
	 */
	private void spawnPiece(RenderSurface surface, int resId, int i) {
		if(pieces != null) {
			ObjectPool pool = ObjectPool.getInstance();
			float[] c = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
			float[] s = new float[] { 0.5f * c[0], 0.5f * c[1], 0.5f * c[2] };
			float[] sr = new float[] { 0.5f, 0.5f, 0.5f };
			Transform ray = MatrixUtils.applyTransform( pool.obtainTransform() , fromNodes[ i ], null);
			Bitmap[] b = new Bitmap[1];
			b[0] = TextureUtils.loadBitmap(resId);
			BitmapTexture t = new BitmapTexture( b, c, s, sr, 1.0f, true );
			if(i == 8) {
				pieces[i] = ShapeFactory.createImposter( ray , ShaderHelper.getProgram(ShaderType.DEFAULT), t, 1.4f, 1.4f, true);
			}else{
				pieces[i] = ShapeFactory.createImposter( ray , ShaderHelper.getProgram(ShaderType.DEFAULT), t, 2.0f, 2.0f, true);	
			}
			surface.enqueueAdd(pieces[i]);
			pool.release(ray);
		}
	}

	/**
	 * Every field is nulled after release, so repeated calls are harmless. Only pieces still held
	 * are queued for removal.
	 */
	private void releasePieces(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		if(fromNodes != null) {
			for(int i = 0; i < 9; i++) {
				if(fromNodes[i] != null) {
					pool.release(fromNodes[i]);
					fromNodes[i] = null;
				}
			}
			fromNodes = null;
		}
		if(endNodes != null) {
			for(int i = 0; i < 9; i++) {
				if(endNodes[i] != null) {
					pool.release(endNodes[i]);
					endNodes[i] = null;
				}
			}
			endNodes = null;
		}
		if(toNodes != null) {
			for(int i = 0; i < 9; i++) {
				if(toNodes[i] != null) {
					pool.release(toNodes[i]);
					toNodes[i] = null;
				}
			}
			toNodes = null;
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
		setFinished(true);
		releasePieces(surface);
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		if(isFinished()) {
			releasePieces(surface);
		}else if(isPending()) {
			// The schedule is built on the first draw. Slots 0-8 spawn the pieces, 9 starts the
			// drop, 10 removes the pieces, 11 adds node and 12 finishes.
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
			this.triggered = new boolean[13];
			// A single true flag is passed from stage to stage. The else-if chain runs at most one
			// stage per frame, so a late frame catches up one stage at a time.
			this.triggered[0] = true;
			setPending(false);
		}else{
			try {
				long now = System.currentTimeMillis();
				if(now > timestamps[0] && triggered[0]) {
					spawnPiece(surface, R.raw.c, 0);
					triggered[0] = false;
					triggered[1] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[1] && triggered[1]) {
					spawnPiece(surface, R.raw.u, 1);
					triggered[1] = false;
					triggered[2] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[2] && triggered[2]) {
					spawnPiece(surface, R.raw.b, 2);
					triggered[2] = false;
					triggered[3] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[3] && triggered[3]) {
					spawnPiece(surface, R.raw.e, 3);
					triggered[3] = false;
					triggered[4] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[4] && triggered[4]) {
					spawnPiece(surface, R.raw.s, 4);
					triggered[4] = false;
					triggered[5] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[5] && triggered[5]) {
					spawnPiece(surface, R.raw.c, 5);
					triggered[5] = false;
					triggered[6] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[6] && triggered[6]) {
					spawnPiece(surface, R.raw.u, 6);
					triggered[6] = false;
					triggered[7] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[7] && triggered[7]) {
					spawnPiece(surface, R.raw.d, 7);
					triggered[7] = false;
					triggered[8] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[8] && triggered[8]) {
					spawnPiece(surface, R.raw.td, 8);
					triggered[8] = false;
					triggered[9] = true;
					SoundManager.getInstance().playSound(R.raw.tic);
				}else if(now > timestamps[9] && triggered[9]) {
					if(playFirst) {
						SoundManager.getInstance().playSound(R.raw.shortmissile);
						playFirst = false;
					}
					float elapsedTime = now - timestamps[9];
					float time = elapsedTime / dropMs;
					// Explosions are placed at the target positions, not at the last interpolated
					// ones.
					if(time >= 1.0f) {
						for(int i = 0; i < 9; i++) {
							spawner.emitParticles(surface, (byte) 2, toNodes[i], surface.getCamera().getForward(), 2.6f, 6.0f, 18.0f, 4, 1200, 1.1f, false);
						}
						triggered[9] = false;
						triggered[10] = true;
						SoundManager.getInstance().playSound(R.raw.explosion1);	
					}else if(pieces != null) {
						for(int i = 0; i < 9; i++) {
							SceneItem s = pieces[i];
							if(s != null) {
								fall.set(endNodes[i]);
								fall.scale(time);
								fall.add(fromNodes[i]);
								s.getPosition().setTranslation(fall);
							}
						}
					}
				}else if(now > timestamps[10] && triggered[10]) {
					if(pieces != null) {
						for(int i = 0; i < 9; i++) {
							SceneItem s = pieces[i];
							if(s != null) {
								surface.enqueueRemove(s);
							}
						}
						// Nulled so releasePieces does not queue the same removals again.
						pieces = null;
					}
					triggered[10] = false;
					triggered[11] = true;
				}else if(now > timestamps[11] && triggered[11]) {
					surface.enqueueAdd(node);
					triggered[11] = false;
					triggered[12] = true;
				}else if(now > timestamps[12] && triggered[12]) {
					// onFinish runs before the animation is marked finished; if it throws, the
					// catch still finishes and releases.
					onFinish.run();
					setFinished(true);
					releasePieces(surface);
					triggered[12] = false;
				}
			}catch(Exception e) {
				setFinished(true);
				releasePieces(surface);
			}
		}
	}

}
