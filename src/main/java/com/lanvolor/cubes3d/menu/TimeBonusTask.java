/*
 * Marks the arcade score as changed and decides how the level ends. When the current level's
 * progress byte is 3, it places a small time-bonus imposter beside the given cube and adds a
 * CubeDropAnimation built with the time text and a TimeBonusCollectTask to the game's actors.
 * Otherwise it calls nextLevel at once.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.CubeDropAnimation;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.MatrixUtils;

import javax.vecmath.Vector3f;

class TimeBonusTask implements Runnable {

	final ArcadeGame owner;
	private final SceneItem cube;
	private final RenderSurface scene;

	TimeBonusTask(ArcadeGame owner, SceneItem cube, RenderSurface scene) {
		this.owner = owner;
		this.cube = cube;
		this.scene = scene;
	}

	@Override
	public void run() {
		owner.scoreChanged = true;
		// Only a progress byte of exactly 3 earns the bonus; any other value takes the else branch
		// straight to nextLevel.
		if (owner.levelProgress[owner.levelIndex].getByte() == 3) {
			final ObjectPool pool = ObjectPool.getInstance();
			final Vector3f worldPosition = pool.obtainVector();
			final Transform transform = pool.obtainTransform();

			final SceneItem[] drops = new SceneItem[1];
			final Bitmap bitmap = TextureUtils.loadBitmap(R.raw.zeit);
			final float color[] = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
			final float albedo[] = new float[] { 0.5f, 0.5f, 0.5f };
			final float reflection[] = new float[] { 0.5f, 0.5f, 0.5f };
			final BitmapTexture texture = new BitmapTexture(new Bitmap[] { bitmap }, color, albedo, reflection, 1.5f, true);
			// Offset from the cube by +0.6 x, -0.8 y and +2.0 z, so a cube at the origin puts the
			// 0.3 by 0.3 imposter at (0.6, -0.8, 2.0).
			cube.getPosition().getTranslation(worldPosition);
			worldPosition.x += 0.6f;
			worldPosition.y += -0.8f;
			worldPosition.z += 2.0f;
			SceneItem imposter = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, worldPosition, null), 
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 0.3f, 0.3f, false);
			drops[0] = imposter;
			// This branch does not call nextLevel itself; the TimeBonusCollectTask passed here
			// adds the time and then calls nextLevel.
			owner.actors.add(new CubeDropAnimation(scene, owner, drops, owner.timeText, 0.9f, R.raw.timebonus, 
					new TimeBonusCollectTask(this, scene)));
			SoundManager.getInstance().playSound(R.raw.shortmissile);
			pool.release(transform);
			pool.release(worldPosition);
		} else {
			owner.nextLevel(scene);
		}
	}
}
