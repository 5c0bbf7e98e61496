/*
 * Shows the level 1 tutorial: on top of the normal CubeLevel play it draws a text panel and a
 * pointer that spins, both drawn as overlays. The initialize method builds both items and starts
 * the pointer's spin effect. Each event the base class accepts calls showNextHint, which uses the
 * inherited attempts count to swap the panel text, mirror the panel to the other side, move and
 * re-texture the pointer and restart its spin. The reset, release and onEmpty methods unload or
 * free the two items; onEmpty sets them to null, which drawOverlay and reset check for.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.SpinEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import javax.vecmath.Vector3f;

public class HelpScene extends CubeLevel {

	public HelpScene(int resourceId) {
		// Passes level 1 and the resource id to CubeLevel.
		super(1, resourceId);
	}
	
	/**
	 * Created in initialize; null before that and after onEmpty, so every use outside showNextHint
	 * checks for null first.
	 */
	private SceneItem helpNode;
	private SceneItem pointerNode;
	
	// Replaces the help text and moves the pointer depending on the current attempt.
	private void showNextHint(RenderSurface gl){
		Bitmap helpBmp;
		float[] diffuse;
		float[] ambient;
		float[] specular = new float[]{0.5f,0.5f,0.5f};
		Model model;
		// Only attempts 1 and 2 change the scene; any other count leaves the panel and pointer as
		// they are.
		if(attempts == 1){
			model = helpNode.getDrawable().getModel();
			if(model != null && model instanceof BitmapTexture){
			
				// Text is drawn on a blank 256x128 bitmap at x 8 and size 18, with baselines 26 px
				// apart (44, 70, 96), which gives three lines here and two in the second hint.
				helpBmp = TextureUtils.resizeBitmap(null, 256, 128);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_1), helpBmp, 8, 44, 18, Color.WHITE);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_2), helpBmp, 8, 70, 18, Color.WHITE);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_4), helpBmp, 8, 96, 18, Color.WHITE);			
				diffuse = new float[]{ 1f, 1f, 1f, 0.95f };
				// Ambient is half the diffuse colour, giving 0.5, 0.5, 0.5, the same value as the
				// shared specular.
				ambient = new float[]{ diffuse[0] * 0.5f, diffuse[1] * 0.5f, diffuse[2] * 0.5f };
				
				helpNode.getDrawable().setModel(new BitmapTexture(new Bitmap[]{helpBmp}, diffuse, ambient, specular, 1f, true));
				
				// Runs backwards so that removing index i does not shift the entries still to be
				// visited; every SpinEffect is removed and its items collected, so only the new
				// spin added below remains.
				for(int i=effects.size() - 1; i > -1; i--){
					Group node = effects.get(i);
					if(node instanceof SpinEffect){
						effects.remove(i);
						node.collectItems(gl);
					}
				}
				
				ObjectPool pool = ObjectPool.getInstance();
				Vector3f offset = pool.obtainVector();
				helpNode.getPosition().getTranslation(offset);
				// Negating x mirrors the panel across x = 0, so each hint moves it to the side
				// opposite its last position.
				offset.x = offset.x * -1;
				helpNode.getPosition().setTranslation(offset);
				
				// The first hint moves the pointer left to x -1.5 and gives it the second pointer
				// bitmap.
				offset.set(-1.5f, 0.8f, -10);
				pointerNode.getPosition().setTranslation(offset);
				
				Bitmap arrow = TextureUtils.loadBitmap(R.raw.pointer2);
				
				diffuse = new float[]{ 1f, 1f, 1f, 0.95f };
				ambient = new float[]{ diffuse[0] * 0.5f, diffuse[1] * 0.5f, diffuse[2] * 0.5f };
				// The old pointer's texture goes, as the old help panel's does below.
				pointerNode.getDrawable().getModel().onRelease();
				pointerNode.getDrawable().setModel(new BitmapTexture(new Bitmap[]{arrow}, diffuse, ambient, specular, 1f, true));
				
				offset.set(0,0,-10);
				// Spins the new pointer about (0, 0, -10) with the same 0.25 and 1000 arguments
				// used in initialize.
				effects.add(new SpinEffect(pointerNode, 0.25f, offset, 1000));

				pool.release(offset);
				
			}
			// model still refers to the panel texture from before the swap, so it is the old one
			// that gets released.
			model.onRelease();
		}else if(attempts == 2){
			model = helpNode.getDrawable().getModel();
			if(model != null && model instanceof BitmapTexture){
			
				helpBmp = TextureUtils.resizeBitmap(null, 256, 128);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_5), helpBmp, 8, 44, 18, Color.WHITE);
				TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_6), helpBmp, 8, 70, 18, Color.WHITE);
								
				diffuse = new float[]{ 1f, 1f, 1f, 0.95f };
				ambient = new float[]{ diffuse[0] * 0.5f, diffuse[1] * 0.5f, diffuse[2] * 0.5f };
				
				helpNode.getDrawable().setModel(new BitmapTexture(new Bitmap[]{helpBmp}, diffuse, ambient, specular, 1f, true));
				
				for(int i=effects.size() - 1; i > -1; i--){
					Group node = effects.get(i);
					if(node instanceof SpinEffect){
						effects.remove(i);
						node.collectItems(gl);
					}
				}
				
				ObjectPool pool = ObjectPool.getInstance();
				Vector3f offset = pool.obtainVector();
				helpNode.getPosition().getTranslation(offset);
				offset.x = offset.x * -1;
				helpNode.getPosition().setTranslation(offset);
				
				// The second hint puts the pointer back at x 1.5 with the same bitmap initialize
				// uses, but with its text panel mirrored again.
				offset.set(1.5f, 0.8f, -10);
				pointerNode.getPosition().setTranslation(offset);
				
				Bitmap arrow = TextureUtils.loadBitmap(R.raw.pointer);
				
				diffuse = new float[]{ 1f, 1f, 1f, 0.95f };
				ambient = new float[]{ diffuse[0] * 0.5f, diffuse[1] * 0.5f, diffuse[2] * 0.5f };
				// The old pointer's texture goes, as the old help panel's does below.
				pointerNode.getDrawable().getModel().onRelease();
				pointerNode.getDrawable().setModel(new BitmapTexture(new Bitmap[]{arrow}, diffuse, ambient, specular, 1f, true));
				
				offset.set(0,0,-10);
				effects.add(new SpinEffect(pointerNode, 0.25f, offset, 1000));

				pool.release(offset);
				
			}			
			model.onRelease();
		}
	}

	@Override
	public void reset(){
		// After the base reset, both models are unloaded and the shaders are fetched again, so the
		// items use whatever program is now registered under CAMERA_INDIPENDENT.
		super.reset();
		if(this.pointerNode != null){
			this.pointerNode.getDrawable().getModel().onUnload();
			this.pointerNode.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if(this.helpNode != null ){
			this.helpNode.getDrawable().getModel().onUnload();
			this.helpNode.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
	}
	@Override
	public void initialize(RenderSurface gl){
		// Base setup runs first; the effects list used below belongs to CubeLevel.
		super.initialize(gl);

		ObjectPool pool = ObjectPool.getInstance();
		Vector3f offset = pool.obtainVector();
		Transform boundRay;
		BitmapTexture model;
		float[] diffuse;
		float[] ambient;
		float[] specular = new float[]{0.5f,0.5f,0.5f};
		boundRay = pool.obtainTransform();

		// The pointer starts at (1.5, 0.8, -10) as a 0.25 x 0.25 imposter drawn with the
		// camera-independent shader.
		offset.set((1.5f), 0.8f, -10);
		Bitmap arrow = TextureUtils.loadBitmap(R.raw.pointer);
		boundRay = MatrixUtils.applyTransform(boundRay, offset, null);
		diffuse = new float[]{ 1f, 1f, 1f, 0.95f };
		ambient = new float[]{ diffuse[0] * 0.5f, diffuse[1] * 0.5f, diffuse[2] * 0.5f };
		model = new BitmapTexture(new Bitmap[]{arrow}, diffuse, ambient, specular, 1f, true);
		pointerNode = ShapeFactory.createImposter(boundRay, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), model, 0.25f, 0.25f, false);
		
		// The help panel is placed with offset (3.8, 0.5, -10) applied through boundRay, and is 2
		// x 1 in size.
		offset.set((3.8f), 0.5f, -10);
		Bitmap help = TextureUtils.resizeBitmap(null, 256, 128);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_1), help, 8, 44, 18, Color.WHITE);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_2), help, 8, 70, 18, Color.WHITE);
		TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help1_3), help, 8, 96, 18, Color.WHITE);						
		Transform rect = MatrixUtils.applyTransform(boundRay, offset, null);
		diffuse = new float[]{ 1f, 1f, 1f, 0.95f };
		ambient = new float[]{ diffuse[0] * 0.5f, diffuse[1] * 0.5f, diffuse[2] * 0.5f };
		model = new BitmapTexture(new Bitmap[]{help}, diffuse, ambient, specular, 1f, true);
		helpNode = ShapeFactory.createImposter(rect, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), model, 2f, 1f, false);

		offset.set((0f), 0f, -10);
		// The pointer spins about (0, 0, -10); showNextHint replaces this effect with an identical
		// one after each accepted event.
		effects.add(new SpinEffect(pointerNode, 0.25f, offset, 1000));

		pool.release(rect);
		pool.release(offset);
	}
	@Override
	public boolean handleEventAt(RenderSurface gl, CollisionObject point, Vector3f begin,Vector3f end){
		// Hints advance only when the base class reports the event as handled.
		boolean result = super.handleEventAt(gl, point, begin, end);
		if(result){
			showNextHint(gl);
		}
		return result;
	}
	
	@Override
	public void release(RenderSurface gl){
		super.release(gl);
		// The overlay items are not freed by the base release, so onEmpty frees them here.
		this.onEmpty(gl);
	}
	
	@Override
	public void drawOverlay(RenderSurface gl, Camera cam){
		// The pointer is drawn first, then the panel, and both before the base overlay.
		if(pointerNode != null){
			this.pointerNode.drawWithShader(gl, cam, null);
		}
		if(this.helpNode != null){
			this.helpNode.drawWithShader(gl, cam, null);
		}
		super.drawOverlay(gl, cam);
	}
	
	@Override
	protected void onEmpty(RenderSurface gl){
		// Fields are set to null after release, so repeat calls, drawOverlay and reset skip them.
		if(this.pointerNode != null){
			this.pointerNode.release(gl);
			this.pointerNode = null;
		}
		if(this.helpNode != null){
			this.helpNode.release(gl);
			this.helpNode = null;
		}
	}
}
