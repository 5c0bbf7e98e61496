/*
 * Builds the title block and stores it in slot 5 of the owner's menuNodes: a textured box at (-23,
 * -2, 0) with the title bitmap and the PHONG_TEXTURED program. It then adds a BombBarrageAnimation
 * built on that box to the owner's actors, passing a BackgroundStarter that builds the menu and
 * starts the background loop.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.BombBarrageAnimation;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.MatrixUtils;

import javax.vecmath.Vector3f;

class TitleLoader implements Runnable {

	final MenuScreen owner;
	private final RenderSurface scene;
	
	TitleLoader(final MenuScreen owner, final RenderSurface scene) {
		this.owner = owner;
		this.scene = scene;
	}
	
	@Override
	public void run() {
		final ObjectPool pool = ObjectPool.getInstance();
		final Vector3f worldPosition = pool.obtainVector();
		final Transform transform = pool.obtainTransform();
		worldPosition.set(-23.0f, -2.0f, 0.0f);
		final Transform matrix = MatrixUtils.applyTransform(transform, worldPosition, null);
		final float[] diffuse = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		final float[] ambient = new float[] { 0.5f * diffuse[0],
				0.5f * diffuse[1], 0.5f * diffuse[2] };
		final float[] specular = new float[] { 0.5f, 0.5f, 0.5f };
		final Bitmap bitmap = TextureUtils.loadBitmap(R.raw.title);
		final BitmapTexture mtrl = new BitmapTexture(new Bitmap[] { bitmap }, diffuse,
				ambient, specular, 1.0f, true);
		// A box sized 3.6, 9.0, 0.4 with flag false and count 1; slot 5 must be filled here
		// because it is read back as the animation's item right below.
		owner.menuNodes[5] = ShapeFactory.createOffsetBox(matrix, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED),
				mtrl, 3.6f, 9.0f, 0.4f, false, 1);

		// Initialize bombing animation
		final SceneItem target = owner.menuNodes[5];
		// The numbers 256, 512 and 512 go to the animation unchanged, and the BackgroundStarter
		// shares this loader's owner through its loader field.
		final BombBarrageAnimation bombing = new BombBarrageAnimation(owner, target, 
				256.0f, 512.0f, 512.0f, new BackgroundStarter(this, scene));
		owner.actors.add(bombing);
		pool.release(worldPosition);
		// matrix is what applyTransform returned for the pooled transform, and it is the object
		// released here.
		pool.release(matrix);
	}
}
