/*
 * Builds the third help screen: a pointer imposter that spins about a centre point, and a
 * four-line text panel, both moved as selections are made. handleEventAt forwards to the base
 * class and, when that reports a selection, passes the inherited attempts count to showStep. Steps
 * 1 and 2 remove the running SpinEffect entries, move the pointer and its spin centre, and shift
 * the panel vertically; step 2 also swaps in a two-line texture. setupCamera places the camera off
 * axis and then rotates it. The remaining methods follow a null-checked create, draw, reset and
 * free cycle over the two items.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.SpinEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class HelpStepThree extends CubeLevel{
	private SceneItem pointer;
	private SceneItem helpText;
	
	public HelpStepThree(int resourceId) {
		super(3, resourceId);
	}

	/**
	 * Step values other than 1 and 2 do nothing. The pointer keeps an offset of (2.0, 1.2) from
	 * its spin centre: at start it sits at (2.0, 1.2) around (0, 0); step 1 puts it at (2.0, -0.8)
	 * around (0, -2); step 2 puts it at (2.0, 0.2) around (0, -1).
	 */
	private void showStep(final RenderSurface surface, int step) {
		if (step==1) {
			// drop all running pointer animations before moving the pointer
			for (int i = effects.size()-1;i>-1;--i) {
				final Group g = effects.get(i);
				// The loop walks backwards, so remove(i) only shifts entries that have already
				// been visited. Each removed effect gets collectItems with the surface.
				if (g instanceof SpinEffect) {
					effects.remove(i);
					g.collectItems(surface);
				}
			}
			final ObjectPool pool = ObjectPool.getInstance();
			final Vector3f worldPosition = pool.obtainVector();
			worldPosition.set(2.0f, 1.2f+-2.0f, -10.0f);
			pointer.getPosition().setTranslation(worldPosition);
			worldPosition.set(0.0f, -2.0f, -10.0f);
			effects.add(new SpinEffect(pointer, 0.25f, worldPosition, 1000.0f));
			
			// Only y changes here: x and z are read back from the panel's current translation, and
			// step 1 lowers y to -0.75.
			helpText.getPosition().getTranslation(worldPosition);
			worldPosition.y = -1*0.75f;
			helpText.getPosition().setTranslation(worldPosition);

			pool.release(worldPosition);
			return;
		}
		if (step==2) {
			for (int i = effects.size()-1;i>-1;--i) {
				final Group g = effects.get(i);
				if (g instanceof SpinEffect) {
					effects.remove(i);
					g.collectItems(surface);
				}
			}
			final ObjectPool pool = ObjectPool.getInstance();
			final Vector3f worldPosition = pool.obtainVector();
			worldPosition.set(2.0f, 1.2f+-1.0f, -10.0f);
			pointer.getPosition().setTranslation(worldPosition);
			worldPosition.set(0.0f, -1.0f, -10.0f);
			effects.add(new SpinEffect(pointer, 0.25f, worldPosition, 1000.0f));
			
			helpText.getPosition().getTranslation(worldPosition);
			// Step 2 raises the panel to y = 0.15, keeping its x and z.
			worldPosition.y = 0.15f;
			helpText.getPosition().setTranslation(worldPosition);
			
			// replace the help text with the next two lines
			final Model oldText = helpText.getDrawable().getModel();
			
			// The replacement is built only when the current model is a BitmapTexture. It is a 256
			// by 128 bitmap with two lines at rows 44 and 70, which are 26 apart like the rows in
			// initialize.
			if (oldText!=null && oldText instanceof BitmapTexture) {
				final Bitmap b = TextureUtils.resizeBitmap(null, 256, 128);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_5), b, 8, 44, 18, Color.WHITE);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_6), b, 8, 70, 18, Color.WHITE);
				
				final float[] specular = new float[]{0.5f,0.5f,0.5f};
				final float[] diffuse = {1f,1f,1f,0.95f};
				final float[] ambient = {0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};

				BitmapTexture text = new BitmapTexture(new Bitmap[]{b}, diffuse, ambient, specular, 1.0f, true);
				helpText.getDrawable().setModel(text);
			}
			// onRelease runs after setModel, so the drawable already holds the new texture when
			// the old model is released.
			oldText.onRelease();
			pool.release(worldPosition);
			return;
		}
	}
	/**
	 * After the base reset, each existing item has its model unloaded and receives the program
	 * ShaderHelper now returns for CAMERA_INDIPENDENT.
	 */
	@Override
	public void reset() {
		super.reset();
		if (pointer!=null) {
			pointer.getDrawable().getModel().onUnload();
			pointer.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (helpText!=null) {
			helpText.getDrawable().getModel().onUnload();
			helpText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
	}
	@Override
	public void initialize(final RenderSurface surface) {
		super.initialize(surface);

		final ObjectPool pool = ObjectPool.getInstance();
		final Vector3f worldPosition = pool.obtainVector();
		final Transform tmpRay = pool.obtainTransform();
		final float[] specular = new float[]{0.5f,0.5f,0.5f};
		// The pointer starts at (2.0, 1.2, -10), and its spin centre, set further down, is (0, 0,
		// -10).
		worldPosition.set(2.0f, 1.2f, -10.0f);
		final Bitmap b = TextureUtils.loadBitmap(R.raw.pointer);
		final Transform tmp2 = MatrixUtils.applyTransform(
				tmpRay, worldPosition, null);
		float[] diffuse = {1f,1f,1f,0.95f};
		float[] ambient = {0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};

		BitmapTexture t = new BitmapTexture(new Bitmap[]{b}, diffuse, ambient, specular, 1.0f, true);
		pointer = ShapeFactory.createImposter(tmp2,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				0.25f, 0.25f,false);

		worldPosition.set(4.3f, 0.6f, -10.0f);
		// Four lines go into a 256 by 128 bitmap at x = 8 and rows 30, 56, 82 and 108, which are
		// 26 apart. The 2:1 bitmap matches the 2.0 by 1.0 imposter.
		Bitmap b2 = TextureUtils.resizeBitmap(null, 256, 128);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help3_1), b2, 8, 30, 18, Color.WHITE);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help3_2), b2, 8, 56, 18, Color.WHITE);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help3_3), b2, 8, 82, 18, Color.WHITE);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help3_4), b2, 8, 108, 18, Color.WHITE);
		
		final Transform tmp3 = MatrixUtils.applyTransform(
				tmp2, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b2}, diffuse, ambient, specular, 1.0f, true);
		helpText = ShapeFactory.createImposter(tmp3,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				2.0f, 1.0f,false);
	
		worldPosition.set(0.0f, 0.0f, -10.0f);
		effects.add(new SpinEffect(pointer, 0.25f, worldPosition, 1000.0f));

		pool.release(tmp3);
		pool.release(worldPosition);

	}
	/**
	 * The base result is returned unchanged. showStep runs only on a selection and reads attempts
	 * after the base call has handled the event.
	 */
	@Override
	public boolean handleEventAt(final RenderSurface surface, final  CollisionObject event,
			final  Vector3f fingerAt, final  Vector3f direction) {
		final boolean foundSelected = super.handleEventAt(surface,event, fingerAt, direction);
		if (foundSelected) {
			showStep(surface,attempts);
		}
		return foundSelected;
	}

	/**
	 * Base release first, then onEmpty frees the pointer and the panel.
	 */
	@Override
	public void release(final RenderSurface surface) {
		super.release(surface);
		onEmpty(surface);
	}
	/**
	 * Both items are drawn before the base overlay.
	 */
	@Override
	public void drawOverlay(final RenderSurface surface, final Camera camera) {
		if (pointer!=null) {
			pointer.drawWithShader(surface, camera, null);
		}
		if (helpText!=null) {
			helpText.drawWithShader(surface, camera, null);
		}
		super.drawOverlay(surface, camera);
	}
	/**
	 * Nulling each field after release makes later draw, reset or onEmpty calls skip that item.
	 */
	@Override
	protected void onEmpty(final RenderSurface surface) {
		if (pointer!=null) {
			pointer.release(surface);
			pointer = null;
		}
		if (helpText!=null) {
			helpText.release(surface);
			helpText = null;
		}

	}
	@Override
	protected void setupCamera(final RenderSurface surface) {
		final ObjectPool pool = ObjectPool.getInstance();
		final Vector3f eye = pool.obtainVector();
		eye.set(1.0f, -1.0f, 25.0f);
		final Vector3f up = pool.obtainVector();
		up.set(0f, 1.0f, 0f);
		Vector3f target = pool.obtainVector();
		target.set(0f, 0f, 0f);
		
		surface.getCamera().lookAt(eye, up, target);
		
		// rotate the view around the up axis
		Quat4f rotation = MatrixUtils.setFromAxisAngle(up,-0.6f,pool.obtainQuaternion());
		surface.getCamera().applyTransform(rotation);
		// The rotation comes from the pool and goes back once it has been applied.
		pool.release(rotation);
		
		pool.release(eye);
		pool.release(up);
		pool.release(target);
	}
}
