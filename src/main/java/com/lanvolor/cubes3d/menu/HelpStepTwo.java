/*
 * Builds the second help screen: a pointer imposter spinning about (0, 0, -10) and a one-line
 * caption. When the base handleEventAt reports a selection and the inherited attempts count is
 * exactly 1, the caption is released and replaced by a four-line panel. reset, drawOverlay,
 * release and onEmpty test each of the two fields for null, so they skip items not yet built or
 * already freed.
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
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.SpinEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;

import javax.vecmath.Vector3f;

public class HelpStepTwo extends CubeLevel{

	private SceneItem pointer;
	private SceneItem helpText;
	
	public HelpStepTwo(int resourceId) {
		super(2, resourceId);
	}
	// after the first attempt, the short hint is replaced by the longer explanation
	private void showNextHint(final RenderSurface surface) {
		// Only attempts == 1 triggers the swap, so later selections keep the four-line panel. The
		// old caption is released and nulled before the panel is built.
		if (attempts==1) {
			if (helpText!=null){
				helpText.release(surface);
				helpText = null;
			}
			final ObjectPool pool = ObjectPool.getInstance();
			final Vector3f worldPosition = pool.obtainVector();
			final Transform tmpRay = pool.obtainTransform();
			// A 256 by 128 bitmap with four lines at rows 30, 56, 82 and 108 has a 2:1 ratio,
			// matching the 2.0 by 1.0 imposter below.
			final Bitmap b = TextureUtils.resizeBitmap(null, 256, 128);
			TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help2_2), b, 8, 30, 18, Color.WHITE);
			TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help2_3), b, 8, 56, 18, Color.WHITE);
			TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help2_4), b, 8, 82, 18, Color.WHITE);
			TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help2_5), b, 8, 108, 18, Color.WHITE);

			final float[] specular = new float[]{0.5f,0.5f,0.5f};
			final float[] diffuse = {1f,1f,1f,0.95f};
			final float[] ambient = {0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
			// The panel sits at y = 0.0, which is 0.7 below the caption it replaces (y = 0.7).
			worldPosition.set(4.3f, 0.0f, -10.0f);
			final Transform tmp2 = MatrixUtils.applyTransform(
					tmpRay, worldPosition, null);
			BitmapTexture t = new BitmapTexture(new Bitmap[]{b}, diffuse, ambient, specular, 1.0f, true);
			helpText = ShapeFactory.createImposter(tmp2,
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
					t,
					2.0f, 1.0f,false);

			// tmp2, the transform produced from tmpRay, goes back to the pool together with the
			// scratch vector.
			pool.release(tmp2);
			pool.release(worldPosition);
		}
	}
	@Override
	public void reset() {
		// After the base reset, each existing item has its model unloaded and receives the program
		// ShaderHelper now returns for CAMERA_INDIPENDENT.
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
		// The pointer sits at (2.0, 0.6, -10), offset from the spin position (0, 0, -10) set
		// below.
		worldPosition.set(2.0f, 0.6f, -10.0f);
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

		worldPosition.set(4.3f, 0.7f, -10.0f);
		final Transform tmp3 = MatrixUtils.applyTransform(
				tmp2, worldPosition, null);
		// The 256 by 32 caption bitmap has an 8:1 ratio, matching its 2.0 by 0.25 imposter.
		Bitmap b2 = TextureUtils.createTextBitmap(
				ResourceUtil.getString2(R.string.help2_1),
				256,32,18);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b2}, diffuse, ambient, specular, 1.0f, true);
		helpText = ShapeFactory.createImposter(tmp3,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				2.0f, 0.25f,false);
	
		worldPosition.set(0.0f, 0.0f, -10.0f);
		// The effect is only built here and in showNextHint; worldPosition may be reused
		// after this, so SpinEffect is expected to copy its centre.
		effects.add(new SpinEffect(pointer, 0.25f, worldPosition, 1000.0f));

		pool.release(tmp3);
		pool.release(worldPosition);

	}
	@Override
	public boolean handleEventAt(final RenderSurface surface, final  CollisionObject event,
			final  Vector3f fingerAt, final  Vector3f direction) {
		// The base result is returned unchanged; the hint swap runs only when the base class
		// reports a selection.
		final boolean foundSelected = super.handleEventAt(surface,event, fingerAt, direction);
		if (foundSelected) {
			showNextHint(surface);
		}
		return foundSelected;
	}

	@Override
	public void release(final RenderSurface surface) {
		super.release(surface);
		onEmpty(surface);
	}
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
}
