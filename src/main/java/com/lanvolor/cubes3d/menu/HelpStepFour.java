/*
 * Builds the fourth help screen from seven flat textured imposters: a pointer, two one-line
 * captions, vertical and horizontal drag icons and two hand icons, each using the
 * CAMERA_INDIPENDENT shader program. initialize creates them and adds two FlipEffect entries and
 * one SpinEffect entry to the inherited effects list. drawOverlay renders every item that exists
 * and then the base overlay. reset unloads each model and fetches the shader again, and release
 * calls onEmpty, which frees the items and nulls their fields. Every method tests each field for
 * null, so drawing or resetting before initialize or after onEmpty skips the missing items.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;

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
import com.lanvolor.cubes3d.animation.FlipEffect;
import com.lanvolor.cubes3d.animation.SpinEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;

import javax.vecmath.Vector3f;

public class HelpStepFour extends CubeLevel{
	/**
	 * Each overlay field is null until initialize and is set back to null by onEmpty.
	 */
	private SceneItem pointer;
	private SceneItem helpText1;
	private SceneItem helpText2;
	private SceneItem verticalDrag;
	private SceneItem horizontalDrag;
	private SceneItem handTap1;
	private SceneItem handTap2;

	
	public HelpStepFour(int resourceId) {
		super(4, resourceId);
	}

	/**
	 * Runs the base reset first. Then, for each overlay that exists, it unloads the model and
	 * assigns the program ShaderHelper now returns for CAMERA_INDIPENDENT.
	 */
	@Override
	public void reset() {
		super.reset();
		if (pointer!=null) {
			pointer.getDrawable().getModel().onUnload();
			pointer.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (helpText1!=null) {
			helpText1.getDrawable().getModel().onUnload();
			helpText1.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (helpText2!=null) {
			helpText2.getDrawable().getModel().onUnload();
			helpText2.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (verticalDrag!=null) {
			verticalDrag.getDrawable().getModel().onUnload();
			verticalDrag.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (horizontalDrag!=null) {
			horizontalDrag.getDrawable().getModel().onUnload();
			horizontalDrag.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (handTap1!=null) {
			handTap1.getDrawable().getModel().onUnload();
			handTap1.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (handTap2!=null) {
			handTap2.getDrawable().getModel().onUnload();
			handTap2.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
	}
	@Override
	public void initialize(final RenderSurface surface) {
		super.initialize(surface);
		// The pooled vector is scratch space and is overwritten before each item is placed; tmpRay
		// is the input to the first applyTransform.
		final ObjectPool pool = ObjectPool.getInstance();
		final Vector3f worldPosition = pool.obtainVector();
		final Transform tmpRay = pool.obtainTransform();
		// This specular array is shared by all seven textures, while each texture gets its own
		// fresh diffuse and ambient arrays.
		final float[] specular = new float[]{0.5f,0.5f,0.5f};
		worldPosition.set(6.3f, -2.1f, -10.0f);
		final Bitmap b = TextureUtils.loadBitmap(R.raw.pointer);
		// Each applyTransform call takes the transform made for the previous item as its first
		// argument (tmpRay, then tmp2, tmp3 and so on up to tmp7), so the items must be built in
		// this order.
		final Transform tmp2 = MatrixUtils.applyTransform(
				tmpRay, worldPosition, null);
		float[] diffuse = {1f,1f,1f,0.95f};
		// Ambient is half the diffuse colour per channel, for example 0.5 * 1.0 = 0.5 for red,
		// green and blue; the 0.95 alpha exists only in the four-element diffuse array.
		float[] ambient = {0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};

		BitmapTexture t = new BitmapTexture(new Bitmap[]{b}, diffuse, ambient, specular, 1.0f, true);
		// The pointer is a 0.25 by 0.25 square placed from tmp2.
		pointer = ShapeFactory.createImposter(tmp2,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				0.25f, 0.25f,false);

		worldPosition.set(4.9f, -1.7f, -10.0f);

		// A 256 by 32 text bitmap has an 8:1 ratio, the same as the 2.0 by 0.25 imposter it is
		// mapped onto (2.0 / 0.25 = 8).
		Bitmap b2 = TextureUtils.createTextBitmap(
				ResourceUtil.getString2(R.string.help4_1),
				256,32,18);
		final Transform tmp3 = MatrixUtils.applyTransform(
				tmp2, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b2}, diffuse, ambient, specular, 1.0f, true);
		helpText1 = ShapeFactory.createImposter(tmp3,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				2.0f, 0.25f,false);
		



		// The second caption uses the same 256 by 32 bitmap and 2.0 by 0.25 imposter as the first,
		// but sits on the left at (-4.2, -0.1).
		worldPosition.set(-4.2f, -0.1f, -10.0f);

		b2 = TextureUtils.createTextBitmap(
				ResourceUtil.getString2(R.string.help4_2),
				256,32,18);
		final Transform tmp4 = MatrixUtils.applyTransform(
				tmp3, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b2}, diffuse, ambient, specular, 1.0f, true);
		helpText2 = ShapeFactory.createImposter(tmp4,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				2.0f, 0.25f,false);


		worldPosition.set(-4.0f, 1.4f, -10.0f);
		// The vertical drag icon gets a tall 0.4 by 0.8 imposter; the horizontal one below uses
		// the swapped 0.8 by 0.4.
		Bitmap b3 = TextureUtils.loadBitmap(R.raw.vdrag);
		final Transform tmp5 = MatrixUtils.applyTransform(
				tmp4, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b3}, diffuse, ambient, specular, 1.0f, true);
		verticalDrag = ShapeFactory.createImposter(tmp5,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				0.4f, 0.8f,false);


		// Both hands use z = -9.5, while the other items use z = -10.0.
		worldPosition.set(-4.0f, 0.7f, -9.5f);
		Bitmap b4 = TextureUtils.loadBitmap(R.raw.hand);
		final Transform tmp6 = MatrixUtils.applyTransform(
				tmp5, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b4}, diffuse, ambient, specular, 1.0f, true);
		handTap1 = ShapeFactory.createImposter(tmp6,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				0.5f, 0.65f,false);
		
		worldPosition.set(-4.2f, -1.1f, -10.0f);
		Bitmap b5 = TextureUtils.loadBitmap(R.raw.hdrag);
		final Transform tmp7 = MatrixUtils.applyTransform(
				tmp6, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b5}, diffuse, ambient, specular, 1.0f, true);
		horizontalDrag = ShapeFactory.createImposter(tmp7,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				0.8f, 0.4f,false);

		worldPosition.set(-4.1f, -1.7f, -9.5f);
		// The hand bitmap is loaded a second time, so each hand has its own bitmap and
		// BitmapTexture.
		Bitmap b6 = TextureUtils.loadBitmap(R.raw.hand);
		final Transform tmp8 = MatrixUtils.applyTransform(
				tmp7, worldPosition, null);
		diffuse = new float[]{1f,1f,1f,0.95f};
		ambient = new float[]{0.5f*diffuse[0],0.5f*diffuse[1],0.5f*diffuse[2]};
		t = new BitmapTexture(new Bitmap[]{b6}, diffuse, ambient, specular, 1.0f, true);
		handTap2 = ShapeFactory.createImposter(tmp8,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				t,
				0.5f, 0.65f,false);
		
		
		// Each flip position is 0.3 away from where its hand was placed: handTap1 moves in y from
		// 0.7 to 1.0, and handTap2 moves in x from -4.1 to -3.8.
		worldPosition.set(-4.0f, 1.0f, -9.5f);
		effects.add(new FlipEffect(handTap1, 0.3f, worldPosition, 1000.0f));
		worldPosition.set(-3.8f, -1.7f, -9.5f);
		effects.add(new FlipEffect(handTap2, 0.3f, worldPosition, 1000.0f));

		// The pointer was placed at (6.3, -2.1, -10) but is given (2.2, -3.4, -10) as its
		// SpinEffect position.
		worldPosition.set(2.2f, -3.4f, -10.0f);
		effects.add(new SpinEffect(pointer, 0.25f, worldPosition, 1000.0f));

		pool.release(tmp8);
		pool.release(worldPosition);
	}
	/**
	 * Base release runs first; then onEmpty frees the seven overlays against the same surface.
	 */
	@Override
	public void release(final RenderSurface surface) {
		super.release(surface);
		onEmpty(surface);
	}
	/**
	 * Overlays are drawn in field order, and super.drawOverlay is called last, so the base overlay
	 * is issued after all of them.
	 */
	@Override
	public void drawOverlay(final RenderSurface surface, final Camera camera) {
		if (pointer!=null) {
			pointer.drawWithShader(surface, camera, null);
		}
		if (helpText1!=null) {
			helpText1.drawWithShader(surface, camera, null);
		}
		if (helpText2!=null) {
			helpText2.drawWithShader(surface, camera, null);
		}
		if (verticalDrag!=null) {
			verticalDrag.drawWithShader(surface, camera, null);
		}
		if (horizontalDrag!=null) {
			horizontalDrag.drawWithShader(surface, camera, null);
		}
		if (handTap1!=null) {
			handTap1.drawWithShader(surface, camera, null);
		}
		if (handTap2!=null) {
			handTap2.drawWithShader(surface, camera, null);
		}
		super.drawOverlay(surface, camera);
	}
	/**
	 * Each item is released with the surface and its field is set to null, so a second call, a
	 * reset or a draw afterwards skips it.
	 */
	@Override
	protected void onEmpty(final RenderSurface surface) {
		if (pointer!=null) {
			pointer.release(surface);
			pointer = null;
		}
		if (helpText1!=null) {
			helpText1.release(surface);
			helpText1 = null;
		}
		if (helpText2!=null) {
			helpText2.release(surface);
			helpText2 = null;
		}
		if (verticalDrag!=null) {
			verticalDrag.release(surface);
			verticalDrag = null;
		}
		if (horizontalDrag!=null) {
			horizontalDrag.release(surface);
			horizontalDrag = null;
		}
		if (handTap1!=null) {
			handTap1.release(surface);
			handTap1 = null;
		}
		if (handTap2!=null) {
			handTap2.release(surface);
			handTap2 = null;
		}

	}
}
