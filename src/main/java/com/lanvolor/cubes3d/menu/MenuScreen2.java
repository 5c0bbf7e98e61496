/*
 * Builds and runs a 3D menu scene. It has a rotating skybox, a textured box that opens the rate
 * page, back, leaderboard and score boxes, overlay labels including the arcade best score, a spark
 * emitter and a help panel. initialize sets the camera, creates the buttons array and builds each
 * element, and buildButtons ends by asking the activity to start the game. A tap reaches
 * handleEvent, which queues a PulseAnimator for the hit button or a delayed BackKeyRunnable
 * otherwise. updateGroups steps these groups each frame and runs a button's action once its pulse
 * finishes, while release dequeues or frees everything the menu created.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.lanvolor.ObjectPool;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.pulse.PulseAnimator;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.DelayedAction;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;

import java.util.ArrayList;
import java.util.List;

public class MenuScreen2 implements SceneNode
{
	/**
	 * Action ids carried by each PulseAnimator and matched in onButtonPressed. handleEvent gives
	 * buttons[0] the title id, [1] back, [2] leaderboard and [3] score.
	 */
	private static int TITLE_BUTTON_ID = 1004;
	private static int BACK_BUTTON_ID = 15;
	private static int SCORE_BUTTON_ID = 16;
	private static int LEADERBOARD_BUTTON_ID = 17;
	
	/**
	 * Groups stepped by updateGroups: the skybox orbit, the spark emitter, button pulses and
	 * delayed actions. Finished ones are removed there, and release empties the rest and dequeues
	 * their items.
	 */
	private List<Group> sceneObjects = new ArrayList<Group>();
	/**
	 * Help panel items that buildHelpPanel queued on the surface; only release removes them.
	 */
	private List<SceneItem> ownedNodes = new ArrayList<SceneItem>();
	/**
	 * The skybox and the four labels below are never queued on the surface. draw and drawOverlay
	 * render them each frame, reset rebuilds their GPU state and release frees them directly.
	 */
	private SceneItem background;
	private SceneItem titleLabel;
	private SceneItem scoreLabel;
	private SceneItem reviewLabel;
	private SceneItem pointerIcon;
	/**
	 * Four boxes, index 0 from initialize and 1 to 3 from buildButtons, each queued on the
	 * surface; handleEvent matches a tap against each one's rigid body. release sets this to null.
	 */
	private SceneItem[] buttons;
	
	public MenuScreen2()
	{		
	}
	
	/**
	 * Called once per updateGroups pass with the last finished PulseAnimator; null means no button
	 * finished this pass and nothing happens.
	 */
	private void onButtonPressed(RenderSurface rs, PulseAnimator pa)
	{
		if(pa != null)
		{
			if(pa.getActionId() == TITLE_BUTTON_ID)
			{
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openRatePage();
			}
			else if(pa.getActionId() == BACK_BUTTON_ID)
			{
				// Unlike the other three actions, back plays no click sound here.
				rs.handleBack();
			}
			else if(pa.getActionId() == SCORE_BUTTON_ID)
			{
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().showAchievements();
			}
			else if(pa.getActionId() == LEADERBOARD_BUTTON_ID)
			{
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().showArcadeLeaderboard();
			}
		}
	}
	
	/**
	 * Adds buttons 1 to 3, the score, review and pointer labels, the spark emitter and the help
	 * panel, then starts the game. The buttons array must already exist, which initialize ensures
	 * before calling this.
	 */
	private void buildButtons(RenderSurface rs)
	{
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f temp = pool.obtainVector();
		
		/**
		 * Buttons
		 */
		float[] color = new float[]{ 1.0f, 1.0f, 1.0f, 1.0f };
		// Blend is half of each colour channel: 2 * 0.25 * 1.0 = 0.5 for white. The same formula
		// is rebuilt before each later element.
		float[] blend = new float[]
		{ 
			2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
		};
		Bitmap bm = null;
		BitmapTexture bt = null;
		float[] spec = new float[]{ 0.5f, 0.5f, 0.5f };
		// each element is placed relative to the transform of the previous one
		com.bulletphysics.linearmath.Transform ray;
		
		{
			// Offset y is -2.1 * 4 = -8.4. Each of the three boxes measures 2.6 by 2.6 by 0.3.
			temp.set(23, -2.1f * 4, 0);
			ray = MatrixUtils.applyTransform(pool.obtainTransform(), temp, null);
			
			bm = TextureUtils.loadBitmap(R.raw.back2);
			bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
			
			buttons[1] = ShapeFactory.createOffsetBox(ray, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
														bt, 1.3f * 2, 1.3f * 2, 0.15f * 2, false, 1);
			rs.enqueueAdd(buttons[1]);
		}
		
		{
			color = new float[]{ 1.0f, 1.0f, 1.0f, 1.0f };
			blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			// Offset y here is -0.5 * 4 = -2, and 1.1 * 4 = 4.4 for the score button below.
			temp.set(23, -0.5f * 4, 0);
			ray = MatrixUtils.applyTransform(ray, temp, null);
			
			bm = TextureUtils.loadBitmap(R.raw.leaderboards);
			bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
			
			buttons[2] = ShapeFactory.createOffsetBox(ray, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
														bt, 1.3f * 2, 1.3f * 2, 0.15f * 2, false, 1);
			rs.enqueueAdd(buttons[2]);
		}
		
		{
			color = new float[]{ 1.0f, 1.0f, 1.0f, 1.0f };
			blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			temp.set(23, 1.1f * 4, 0);
			ray = MatrixUtils.applyTransform(ray, temp, null);
			
			bm = TextureUtils.loadBitmap(R.raw.score);
			bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
			
			buttons[3] = ShapeFactory.createOffsetBox(ray, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
														bt, 1.3f * 2, 1.3f * 2, 0.15f * 2, false, 1);
			rs.enqueueAdd(buttons[3]);
		}
		
		{
			temp.set(2.6f * 2, 3 * 1, -10.0f);
			// The score label is a 128 by 128 copy of LevelManager.scoreLabel, with the best score
			// drawn onto it at y 88.
			bm = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128, 128);
			int score = LevelManager.arcadeBestScore;
			String s = Integer.toString(score);
			int x = 60;
			// A zero score, drawn as the single digit 0, starts further right at x 60; any other
			// score starts at x 44.
			if(score != 0)	x = 44;
			int len = s.length();
			// Text size is 22 below 6 digits, and 18 - (len - 6) * 2 from 6 on, so 6 digits give
			// 18 and 8 digits give 14.
			int ts = 22;
			if(len < 6)
				ts = 22;
			else
				ts = 18 -(len - 6) * 2;
			TextureUtils.drawTextOnto(s, bm, x, 88, ts, Color.rgb(255, 244, 191));
			ray = MatrixUtils.applyTransform(ray, temp, null);
			
			color = new float[]{ 1.0f, 1.0f, 1.0f, 0.95f };
			blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
			
			scoreLabel = ShapeFactory.createImposter(ray, 
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bt, 0.7f * 2, 0.35f * 2, false);
		}
		
		{
			temp.set(0, -1.65f * 2, -10.0f);
			// The review string is rendered into a 1024-wide bitmap and shown on a thin 11 by 0.2
			// strip.
			bm = TextureUtils.createTextBitmap(ResourceUtil.getString2(R.string.review), 1024, 16, 16);
			ray = MatrixUtils.applyTransform(ray, temp, null);
			
			color = new float[]{ 1.0f, 1.0f, 1.0f, 0.95f };
			blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
			
			reviewLabel = ShapeFactory.createImposter(ray, 
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bt, 5.5f * 2, 0.1f * 2, false);
		}
		
		{
			temp.set(-2.4f * 2, -1.45f * 2, -10.0f);
			bm = TextureUtils.loadBitmap(R.raw.pointer1);
			ray = MatrixUtils.applyTransform(ray, temp, null);
			
			color = new float[]{ 1.0f, 1.0f, 1.0f, 0.95f };
			blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
			
			pointerIcon = ShapeFactory.createImposter(ray, 
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bt, 0.1f * 2, 0.1f * 2, false);
		}
		
		// The emitter gets temp directly rather than a transform chained from ray. Keeping it in
		// sceneObjects lets updateGroups step it, reset refresh it and release dequeue its items.
		SparkEmitter se = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 
											0.05f * 2, 0.05f * 2, 0.015f * 2, 0.045f * 2, 3, 0.05f * 2);
		temp.set(2.15f * 2, 1.45f * 2, -10.0f);
		se.emit(rs, temp);
		sceneObjects.add(se);
		
		buildHelpPanel(rs);
		// Both pooled objects go back to the pool here; ray is whatever the last applyTransform in
		// the chain returned.
		pool.release(temp); pool.release(ray);
		GameActivity ga = GameActivity.getInstance();
		// Called only after every element above has been created or queued.
		ga.startGame();
	}
	
	private void buildHelpPanel(RenderSurface rs)
	{
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f temp = pool.obtainVector();
		// Each panel is placed from this ray with its own offset: (0, 0.4, -6) for the help label
		// and (0.5, -0.5, -5) for the small panel.
		com.bulletphysics.linearmath.Transform ray = pool.obtainTransform();
		{
			Bitmap bm = TextureUtils.loadBitmap(R.raw.rlabel10);
			Bitmap label = TextureUtils.resizeBitmap(bm, 512, 256);
			// resizeBitmap may return the same bitmap. The source is recycled only when a new one
			// was made, so the label drawn on below is never recycled.
			if(label != bm)	bm.recycle();
			
			String s = ResourceUtil.getString2(R.string.startarcade1);
			// Each line is centred on the 512-wide label with off = (512 - width) * 0.5, so a 300
			// px wide line starts at 106. If measureText returns null, that line is not drawn.
			Rect r = TextureUtils.measureText(s, 22.0f);
			if(r != null)
			{
				int off = (int)((512 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 60, 22, Color.WHITE);
			}
			s = ResourceUtil.getString2(R.string.startarcade2);
			r = TextureUtils.measureText(s, 16.0f);
			if(r != null)
			{
				int off = (int)((512 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 90, 16, Color.WHITE);
			}
			
			s = ResourceUtil.getString2(R.string.startarcade3);
			r = TextureUtils.measureText(s, 16.0f);
			if(r != null)
			{
				int off = (int)((512 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 105, 16, Color.WHITE);
			}
			
			s = ResourceUtil.getString2(R.string.startarcade4);
			r = TextureUtils.measureText(s, 16.0f);
			if(r != null)
			{
				int off = (int)((512 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 130, 16, Color.WHITE);
			}
			
			s = ResourceUtil.getString2(R.string.startarcade5);
			r = TextureUtils.measureText(s, 16.0f);
			if(r != null)
			{
				int off = (int)((512 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 145, 16, Color.WHITE);
			}
			
			s = ResourceUtil.getString2(R.string.startarcade6);
			r = TextureUtils.measureText(s, 16.0f);
			if(r != null)
			{
				int off = (int)((512 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 170, 16, Color.WHITE);
			}
			BitmapTexture bt = new BitmapTexture(new Bitmap[]{ label }, new float[]{ 1.0f, 1.0f, 1.0f, 1.0f },
										new float[]{ 0.5f, 0.5f, 0.5f }, new float[]{ 0.5f, 0.5f, 0.5f }, 2.5f, true);
			
			temp.set(0, 0.2f * 2, -6.0f);
			com.bulletphysics.linearmath.Transform rtmp = MatrixUtils.applyTransform(ray, temp, null);
			SceneItem helpLabel = ShapeFactory.createImposter(rtmp, 
							ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bt, 1.2f * 2, 0.65f * 2, true);
			
			// Recorded in ownedNodes so release can dequeue it.
			ownedNodes.add(helpLabel);
			rs.enqueueAdd(helpLabel);
		}
		{
			javax.vecmath.Quat4f q = pool.obtainQuaternion();
			temp.set(0, 0, 1);
			// Quaternion for a 0.1 turn about the z axis, applied to the panel's position after
			// creation to tilt it.
			MatrixUtils.setFromAxisAngle(temp, 0.1f, q);
			Bitmap bm = TextureUtils.loadBitmap(R.raw.rlabel6);
			Bitmap label = TextureUtils.resizeBitmap(bm, 256, 128);
			if(label != bm)	bm.recycle();
			
			String s = ResourceUtil.getString2(R.string.help7_5);
			Rect r = TextureUtils.measureText(s, 18.0f);
			if(r != null)
			{
				// Centred on the 256-wide label, so a 100 px wide line starts at 78.
				int off = (int)((256 - r.width()) * 0.5f);
				TextureUtils.drawTextOnto(s, label, off, 64, 18, Color.WHITE);
			}
			BitmapTexture bt = new BitmapTexture(new Bitmap[]{ label }, new float[]{ 1.0f, 1.0f, 1.0f, 0.96f },
					new float[]{ 0.5f, 0.5f, 0.5f }, new float[]{ 0.5f, 0.5f, 0.5f }, 2.5f, true);
			
			temp.set(0.5f, -0.25f * 2, -5.0f);
			com.bulletphysics.linearmath.Transform rtmp = MatrixUtils.applyTransform(ray, temp, null);
			SceneItem panel = ShapeFactory.createImposter(rtmp, 
									ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bt, 0.5f * 2, 0.2f * 2, true);
			panel.getPosition().rotate(q);
			
			ownedNodes.add(panel);
			rs.enqueueAdd(panel);
			// The quaternion goes back to the pool only after rotate has used it.
			pool.release(q);
		}
		pool.release(temp); pool.release(ray);
	}
	
	/**
	 * Places the camera 44 units along +z, looking at the origin with +y up, and returns the three
	 * vectors to the pool after lookAt.
	 */
	private void setupCamera(RenderSurface rs)
	{
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f from = pool.obtainVector(), up = pool.obtainVector(), to = pool.obtainVector();
		from.set(0, 0, 44); up.set(0, 1, 0); to.set(0, 0, 0);
		rs.getCamera().lookAt(from, up, to);
		pool.release(from); pool.release(up); pool.release(to);
	}
	
	/**
	 * Unloads each model and sets its shader again so the GPU resources are recreated. Only
	 * emitters not yet finished are refreshed.
	 */
	@Override
	public void reset()
	{
		if(background != null)
		{
			background.getDrawable().getModel().onUnload();
			
			background.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
		}
		if(titleLabel != null)
		{
			titleLabel.getDrawable().getModel().onUnload();
			
			titleLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if(scoreLabel != null)
		{
			scoreLabel.getDrawable().getModel().onUnload();
			
			scoreLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if(reviewLabel != null)
		{
			reviewLabel.getDrawable().getModel().onUnload();
			
			reviewLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if(pointerIcon != null)
		{
			pointerIcon.getDrawable().getModel().onUnload();
			
			pointerIcon.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		
		// Finished emitters are skipped because updateGroups removes them on its next pass.
		for(int i = sceneObjects.size() - 1; i > -1; i--)
		{
			Group e = sceneObjects.get(i);
			if(e.isFinished() == false && e instanceof SparkEmitter)
			{
				SparkEmitter effect = (SparkEmitter)e;
				effect.refreshSparks();
			}
		}
	}
	
	/**
	 * No time-based work happens here; animation runs in updateGroups.
	 */
	@Override
	public void advance(long timestamp){}
	
	/**
	 * Order matters here. The camera is set first, and buttons is sized 4 before index 0 is filled
	 * here and indices 1 to 3 in buildButtons.
	 */
	@Override
	public void initialize(RenderSurface rs)
	{
		setupCamera(rs);
		buttons = new SceneItem[4];
		background = ShapeFactory.createSkybox(rs, new float[]{ 0.7f, 0.7f, 1.0f, 1.0f });
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f axis = pool.obtainVector(); axis.set(1, 1, 0);
		// Rotates the skybox about the (1, 1, 0) axis. Kept in sceneObjects so updateGroups drives
		// it and release removes it.
		sceneObjects.add(new OrbitEffect(background, axis, 180.0f));
		javax.vecmath.Vector3f temp = pool.obtainVector();
		/**
		 * Logo label
		 */
		{
			float[] color = new float[]{ 1.0f, 1.0f, 1.0f, 1.0f };
			float[] blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			Bitmap bm = null;
			{
				// The logo label sits at (-5.2, 3, -10) and measures 1.4 by 0.7.
				temp.set(-5.2f, 3, -10.0f);
				Bitmap source = TextureUtils.loadBitmap(R.raw.rlabel5);
				bm = TextureUtils.resizeBitmap(source, 128, 128);
				if(bm != source)	source.recycle();
				com.bulletphysics.linearmath.Transform ray = MatrixUtils.applyTransform(pool.obtainTransform(), temp, null);
				String s = ResourceUtil.getString2(R.string.lanvolor);
				Rect r = TextureUtils.measureText(s, 28);
				int off = 0;
				if(r != null)
				{
					// Centred on 128 px, so an 80 px wide name starts at 24. When measureText
					// returns null, off stays 0 and the name is not drawn.
					off = (int)((128 - r.width()) * 0.5f);
					TextureUtils.drawTextOnto(s, bm, off, 74, 28, Color.rgb(220, 240, 255));
				}
				s = ResourceUtil.getString2(R.string.presents);
				r = TextureUtils.measureText(s, 12);
				if(r != null)
				{
					// The second line starts 40 px right of the first line's start, so it moves
					// whenever the first is items-centred.
					off += 40;
					TextureUtils.drawTextOnto(s, bm, off, 94, 12, Color.rgb(255, 244, 191));
				}
				float[] spec = new float[]{ 0.5f, 0.5f, 0.5f };
				
				BitmapTexture bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
				
				titleLabel = ShapeFactory.createImposter(ray, 
						ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bt, 0.7f * 2, 0.35f * 2, false);
				pool.release(ray);
			}
			
			/**
			 * Buttons
			 */
			color = new float[]{ 1.0f, 1.0f, 1.0f, 1.0f };
			blend = new float[]
			{ 
					2.0f * 0.25f * color[0], 2.0f * 0.25f * color[1], 2.0f * 0.25f * color[2]
			};
			BitmapTexture bt = null;
			float[] spec = new float[]{ 0.5f, 0.5f, 0.5f };
			
			{
				// Offset (-23, -2, 0); this box measures 3.6 by 9 by 0.4.
				temp.set(-23, -0.5f * 4, 0);
				com.bulletphysics.linearmath.Transform ray = MatrixUtils.applyTransform(pool.obtainTransform(), temp, null);
				
				bm = TextureUtils.loadBitmap(R.raw.title);
				bt = new BitmapTexture(new Bitmap[]{ bm }, color, blend, spec, 1.0f, true);
				
				buttons[0] = ShapeFactory.createOffsetBox(ray, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
														bt, 1.8f * 2, 4.5f * 2, 0.2f * 2, false, 1);
				rs.enqueueAdd(buttons[0]);
				// temp goes back to the pool here, so it must not be used after this block;
				// buildButtons obtains its own vector.
				pool.release(temp); pool.release(ray);
			}
		}
		buildButtons(rs);
	}
	
	/**
	 * Only the skybox is drawn in this pass; the labels and timed effects are drawn in
	 * drawOverlay.
	 */
	@Override
	public void draw(RenderSurface rs, Camera camera)
	{
		if(background != null)
			background.drawWithShader(rs, camera, null);
	}
	
	/**
	 * This menu does not use pick rays.
	 */
	@Override
	public void setPickRay(javax.vecmath.Vector3f from, javax.vecmath.Vector3f up){}
	
	/**
	 * Tests the hit body against each button's rigid body in order and queues a PulseAnimator with
	 * that button's id; the action runs when the pulse finishes. Any other tap, including a null
	 * target, queues a BackKeyRunnable with a delay of 100. The result is always true.
	 */
	@Override
	public boolean handleEvent(RenderSurface rs, com.bulletphysics.collision.dispatch.CollisionObject target)
	{
		boolean handled = false;
		{
			if(buttons != null && target != null)
			{
				// Each repeated tap on a button adds one more pulse; updateGroups acts on only one
				// finished pulse per pass.
				if(buttons[0] != null && target.equals(((DynamicBody)buttons[0].getPosition()).getRigidBody()) == true)
				{
					sceneObjects.add(new PulseAnimator(TITLE_BUTTON_ID, buttons[0]));
					handled = true;
				}
				else if(buttons[1] != null && 
						target.equals(((DynamicBody)buttons[1].getPosition()).getRigidBody()) == true)
				{
					sceneObjects.add(new PulseAnimator(BACK_BUTTON_ID, buttons[1]));
					handled = true;
				}
				else if(buttons[2] != null && 
						target.equals(((DynamicBody)buttons[2].getPosition()).getRigidBody()) == true)
				{
					sceneObjects.add(new PulseAnimator(LEADERBOARD_BUTTON_ID, buttons[2]));
					handled = true;
				}
				else if(buttons[3] != null && 
						target.equals(((DynamicBody)buttons[3].getPosition()).getRigidBody()) == true)
				{
					sceneObjects.add(new PulseAnimator(SCORE_BUTTON_ID, buttons[3]));
					handled = true;
				}
			}
		}
		if(handled == false)
		{
			sceneObjects.add(new DelayedAction(new BackKeyRunnable(MenuScreen2.this, rs), 100));
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Every positional event is reported as handled, with no action taken.
	 */
	@Override
	public boolean handleEventAt(RenderSurface rs, com.bulletphysics.collision.dispatch.CollisionObject target, javax.vecmath.Vector3f centerScreen, javax.vecmath.Vector3f dir)
	{
		return true;
	}
	
	/**
	 * Both lists are emptied from the end, so they are empty afterwards. Button boxes go through
	 * enqueueRemove, and the field labels are released directly.
	 */
	@Override
	public void release(RenderSurface rs)
	{
		for(int i = sceneObjects.size() - 1; i > -1; i--)
		{
			Group group = sceneObjects.remove(i);
			if(group != null)
			{
				// Uses collectItems here, whereas updateGroups uses getItems. The returned list is
				// cleared after its items are queued for removal.
				List<SceneItem> items = group.collectItems(rs);
				if(items != null)
				{
					for(int j = 0; j < items.size(); j++)
					{
						rs.enqueueRemove(items.get(j));
					}
					items.clear();
				}
			}
		}
		for(int i = ownedNodes.size() - 1; i > -1; i--)
		{
			SceneItem s = ownedNodes.remove(i);
			if(s != null)
				rs.enqueueRemove(s);
		}
		if(buttons != null)
		{
			for(int i = 0; i < buttons.length; i++)
			{
				if(buttons[i] != null)	rs.enqueueRemove(buttons[i]);
			}
			// With buttons null, handleEvent skips button matching and sends any later tap to
			// BackKeyRunnable.
			buttons = null;
		}
		if(titleLabel != null)
		{
			// The labels were never queued on the surface, so they are released directly instead
			// of through enqueueRemove.
			titleLabel.release(rs);
			titleLabel = null;
		}
		if(scoreLabel != null)
		{
			scoreLabel.release(rs);
			scoreLabel = null;
		}
		if(reviewLabel != null)
		{
			reviewLabel.release(rs);
			reviewLabel = null;
		}
		if(pointerIcon != null)
		{
			pointerIcon.release(rs);
			pointerIcon = null;
		}
		if(background != null)
		{
			background.release(rs);
			background = null;
		}
	}
	
	/**
	 * Draws the four labels, then any unfinished TimedEffect in sceneObjects from the newest to
	 * the oldest.
	 */
	@Override
	public void drawOverlay(RenderSurface rs, Camera camera)
	{
		if(titleLabel != null)
			titleLabel.drawWithShader(rs, camera, null);
		if(scoreLabel != null)
			scoreLabel.drawWithShader(rs, camera, null);
		if(reviewLabel != null)
			reviewLabel.drawWithShader(rs, camera, null);
		if(pointerIcon != null)
			pointerIcon.drawWithShader(rs, camera, null);
		for(int i = sceneObjects.size() - 1; i > -1; i--)
		{
			Group e = sceneObjects.get(i);
			// Skips effects already marked finished, since updateGroups removes those in the same
			// frame.
			if(e.isFinished() == false && e instanceof TimedEffect)
			{
				TimedEffect effect = (TimedEffect)e;
				effect.draw(rs, camera);
			}
		}
	}
	
	@Override
	public boolean acceptsInput(){ return false;}
	
	@Override
	public void onMissileLaunched() {}
	
	/**
	 * Runs each frame. Finished groups are removed, and their items are dequeued unless the group
	 * is a PulseAnimator. Others are stepped. Only the last finished pulse found in the reverse
	 * scan, so the earliest-added one, triggers its button.
	 */
	@Override
	public void updateGroups(RenderSurface rs)
	{
		PulseAnimator pa = null;
		for(int i = sceneObjects.size() - 1; i > -1; i--)
		{
			Group group = sceneObjects.get(i);
			if(group.isFinished() == true)
			{
				// Removing by object at index i only shifts entries that were already scanned, so
				// the reverse loop still visits each group once.
				if(sceneObjects.remove(group) == true)
				{
					// A pulse's items are left on the surface because the pulse was built around a
					// button, which stays until release.
					if(group instanceof PulseAnimator)
					{
						pa = (PulseAnimator)group;
					}
					else
					{
						List<SceneItem> items = group.getItems();
						if(items != null)
						{
							for(int j = 0; j < items.size(); j++)
							{
								rs.enqueueRemove(items.get(j));
							}
						}
					}
				}
			}
			else
			{
				// Unfinished groups are stepped by calling draw(rs) on each pass.
				group.draw(rs);
			}
		}
		// Runs after the loop so the action fires only once per pass; the back id leads to
		// rs.handleBack.
		onButtonPressed(rs, pa);
	}
}
