/*
 * Builds and runs a 3D menu scene: a spinning skybox, overlay imposters for a logo, the total
 * score, a review line and a pointer, a spark effect, and box buttons for title, back,
 * leaderboards, score and each level slot. initialize must run first; it points the camera,
 * creates every item and hands the buttons to the renderer's add queue. A tap reaches handleEvent
 * as a collision object, which only queues a PulseAnimator carrying that button's id into
 * entities. updateGroups later removes finished groups, draws the others and passes a finished
 * pulse to handleButton, which plays a sound and fires the action. release queues everything for
 * removal and nulls the fields, so later draws and hits do nothing.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.pulse.PulseAnimator;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.texture.BounceTexture;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

/**
 * draw, drawOverlay, reset, release and handleEvent each check their fields for null first, so
 * they can run before initialize or after release without failing.
 */
public class MenuScreen3 implements SceneNode
{
	/**
	 * Action ids handed to PulseAnimator and matched again in handleButton; each must differ from
	 * all the others, because handleButton acts on the first id that compares equal.
	 */
	private static int ID_TITLE = 1004;
	private static int ID_BACK = 15;
	private static int ID_SCORE = 16;
	private static int ID_LEADERBOARDS = 17;
	
	/**
	 * Slot ids run from 20 to 28 for level slots 0 to 8; handleButton turns slot n into
	 * renderer.onEvent(n - 9), so slot 0 sends -9, slot 3 sends -6 and slot 8 sends -1.
	 */
	private static int ID_SLOT_0 = 20;
	
	private static int ID_SLOT_1 = 21;
	private static int ID_SLOT_2 = 22;
	private static int ID_SLOT_3 = 23;
	private static int ID_SLOT_4 = 24;
	private static int ID_SLOT_5 = 25;
	private static int ID_SLOT_6 = 26;
	private static int ID_SLOT_7 = 27;
	private static int ID_SLOT_8 = 28;

	/**
	 * handleEvent matches a hit against each entry by its rigid body, casting the entry's position
	 * to DynamicBody, so every entry must be built with that kind of position.
	 */
	private SceneItem[] buttons;	
	/**
	 * Drawn in the main pass by draw; logo, scoreLabel, reviewLabel and pointer are drawn in the
	 * overlay pass instead.
	 */
	private SceneItem background;
	private SceneItem logo;
	private SceneItem scoreLabel;
	private SceneItem reviewLabel;
	private SceneItem pointer;
	
	/**
	 * Holds the skybox orbit, the spark emitter and one PulseAnimator per tap; updateGroups draws
	 * unfinished entries and removes finished ones.
	 */
	private List<Group> entities = new ArrayList<Group>();
	/**
	 * release queues each item held here for removal from the renderer and empties the list.
	 */
	private List<SceneItem> pendingEntities = new ArrayList<SceneItem>();
	
	/**
	 * Creates nothing; every item is built in initialize.
	 */
	public MenuScreen3()
	{
	}
	
	/**
	 * Does nothing; the menu's effects are advanced and drawn in updateGroups.
	 */
	@Override
	public void advance(long dt)
	{
	}

	/**
	 * Called once per updateGroups, with null when no pulse finished in that pass. Slot 0 always
	 * plays the click and fires its event; slots 1 to 8 do so only when
	 * LevelManager.getCompletedCount for that slot is above -1, and otherwise play only the error
	 * sound. The back button plays no sound before handleBack.
	 */
	private void handleButton(RenderSurface renderer, PulseAnimator finishedPulse)
	{
		// finishedPulse.getActionId() holds the button id given to the PulseAnimator in
		// handleEvent.
		if (finishedPulse != null)
		{
			if (finishedPulse.getActionId() == ID_TITLE)
			{
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openRatePage();
			}
			else if (finishedPulse.getActionId() == ID_BACK)
			{
				renderer.handleBack();
			}
			else if (finishedPulse.getActionId() == ID_SCORE)			
			{
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().showAchievements();
			}
			else if (finishedPulse.getActionId() == ID_LEADERBOARDS)
			{
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().showLeaderboard();
			}
			else if (finishedPulse.getActionId() == ID_SLOT_0)
			{
				SoundManager.getInstance().playSound(R.raw.click);
				renderer.onEvent(-9);
			}
			else if (finishedPulse.getActionId() == ID_SLOT_1)
			{					
				// Any count of 0 or more opens the slot; -1 or lower only plays the error sound.
				if (LevelManager.getCompletedCount(1) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-8);
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_2)
			{					
				if (LevelManager.getCompletedCount(2) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-7);
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_3)
			{					
				if (LevelManager.getCompletedCount(3) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-6);			
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_4)
			{					
				if (LevelManager.getCompletedCount(4) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-5);
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_5)
			{					
				if (LevelManager.getCompletedCount(5) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-4);
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_6)
			{					
				if (LevelManager.getCompletedCount(6) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-3);					
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_7)
			{					
				if (LevelManager.getCompletedCount(7) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-2);
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}
			else if (finishedPulse.getActionId() == ID_SLOT_8)
			{					
				if (LevelManager.getCompletedCount(8) > -1)
				{
					SoundManager.getInstance().playSound(R.raw.click);
					renderer.onEvent(-1);
				}
				else
				{
					SoundManager.getInstance().playSound(R.raw.error);						
				}
			}			
		}
	}
	
	/**
	 * buttons is allocated here before buildButtons runs, because buildButtons writes indices 1
	 * upward; the camera is set up before anything else.
	 */
	@Override
	public void initialize(RenderSurface renderer)
	{
		setupCamera(renderer);
		
		// handleEvent reads buttons up to index 12, so this length must be at least 9 for its
		// checks to stay inside the array.
		int count = LevelManager.SBUTTON_RESIDS.length;
		// The first four entries are fixed buttons (centre, back and two side buttons); slot n of
		// LevelManager.SBUTTON_RESIDS lands at index n + 4, so the array is count + 4 long.
		buttons = new SceneItem[count + 4];
		
		background = ShapeFactory.createSkybox(renderer, new float[] {0.7f, 0.7f, 1.0f, 1.0f});

		ObjectPool pool = ObjectPool.getInstance();
		Vector3f axis = pool.obtainVector();
		axis.set(1.0f, 1.0f, 0.0f);
		// Spins the skybox around the (1, 1, 0) axis. The effect is kept in entities so
		// updateGroups() draws it each frame and release() removes it.
		entities.add(new OrbitEffect(background, axis, 180.0f));
		
		Vector3f center = pool.obtainVector();
		
		// lightFilter is half of lighting in each of the first three channels, 0.5 here; the same
		// derivation repeats for every texture built in this class.
		float[] lighting = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
		float[] lightFilter = new float[] {0.5f * lighting[0],
				  						   0.5f * lighting[1],
				  						   0.5f * lighting[2]};

		float[] specular = new float[] {0.5f, 0.5f, 0.5f};

		// The logo sits at z = -10, in front of the button plane at z = 0 as seen from the eye at
		// z = 44; the score label mirrors it at x = +5.2.
		center.set(-5.2f, 3.0f, -10.0f);
		Transform pose = pool.obtainTransform();
		// The same pooled vector is reused for each position by overwriting it with set(...). Both
		// pooled objects are given back at the end of the method.
		pose = MatrixUtils.applyTransform(pose, center, null);

		Bitmap logoBitmap = TextureUtils.loadBitmap(R.raw.rlabel5);
		Bitmap logoLabel = TextureUtils.resizeBitmap(logoBitmap, 128, 128);
		// resizeBitmap may return its input, so the source is recycled only when a different
		// bitmap came back; recycling logoLabel itself would leave nothing to draw the text onto.
		if (logoLabel != logoBitmap)
		{
			logoBitmap.recycle();
		}		
		
		String text = ResourceUtil.getString2(R.string.lanvolor);
		Rect rect = TextureUtils.measureText(text, 28);
		int left = 0;
		// When measureText returns null the title is not drawn and left stays 0.
		if (rect != null)
		{
			// Centres the title across the 128-pixel label: text 88 pixels wide gives left = 0.5 *
			// (128 - 88) = 20.
			left = (int)(0.5f * (128 - rect.width()));
			TextureUtils.drawTextOnto(text, logoLabel, left, 74, 28, Color.rgb(220, 240, 255));
		}			

		text = ResourceUtil.getString2(R.string.presents);
		rect = TextureUtils.measureText(text, 12);
		if (rect != null)
		{
			// The smaller line starts 40 pixels right of the title, at 60 when left is 20, or at
			// 40 when the title was skipped.
			left += 40;
			TextureUtils.drawTextOnto(text, logoLabel, left, 94, 12, Color.rgb(255, 244, 191));
		}			
		
		BitmapTexture texture = new BitmapTexture(new Bitmap[] {logoLabel}, lighting, lightFilter, specular, 1.0f, true);
		logo = ShapeFactory.createImposter(pose, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.4f, 0.7f, false);

		//build centre button		
		lighting = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
		lightFilter = new float[] {0.5f * lighting[0],
				  				   0.5f * lighting[1],
				  				   0.5f * lighting[2]};

		specular = new float[] {0.5f, 0.5f, 0.5f};

		// Places the centre button far left at x = -23, opposite the column of three side buttons
		// at x = +23 built in buildButtons.
		center.set(-23.0f, -2.0f, 0.0f);
		// The logo's pose goes back to the pool and a fresh one is taken for the button.
		pool.release(pose);
		pose = pool.obtainTransform();
		pose = MatrixUtils.applyTransform(pose, center, null);
		Bitmap centreImage = TextureUtils.loadBitmap(R.raw.title);
		texture = new BitmapTexture(new Bitmap[] {centreImage}, lighting, lightFilter, specular, 1.0f, true);
		buttons[0] = ShapeFactory.createOffsetBox(pose, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 3.6f, 9.0f, 0.4f, false, 1);
		// Buttons go to the renderer's add queue and are not drawn by draw or drawOverlay.
		renderer.enqueueAdd(buttons[0]);		

		pool.release(center);
		pool.release(pose);
		
		//build other buttons
		buildButtons(renderer);
	}

	/**
	 * Adds the back, leaderboards and score buttons, one box per level slot, the score and review
	 * labels, the pointer and the spark emitter, and calls startGame as the last step. One pooled
	 * vector and one pooled transform serve every position and are given back just before
	 * startGame.
	 */
	@SuppressWarnings("deprecation")
	private void buildButtons(RenderSurface renderer)
	{
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f center = pool.obtainVector();
		
		float[] lighting = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
		float[] lightFilter = new float[] {0.5f * lighting[0],
				  						   0.5f * lighting[1],
				  						   0.5f * lighting[2]};

		float[] specular = new float[] {0.5f, 0.5f, 0.5f};
		
		// The three side buttons stack at x = 23 with y = -8.4, -2.0 and 4.4, 6.4 units apart:
		// back lowest, leaderboards in the middle, score highest.
		center.set(23.0f, -8.4f, 0.0f);
		Transform pose = pool.obtainTransform();
		pose = MatrixUtils.applyTransform(pose, center, null);		

		Bitmap backImage = TextureUtils.loadBitmap(R.raw.back2);
		BitmapTexture texture = new BitmapTexture(new Bitmap[] {backImage}, lighting, lightFilter, specular, 1.0f, true);
		buttons[1] = ShapeFactory.createOffsetBox(pose, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 2.6f, 2.6f, 0.3f, false, 1);
		renderer.enqueueAdd(buttons[1]);

		
		lighting = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
		lightFilter = new float[] {0.5f * lighting[0],
				  				   0.5f * lighting[1],
				  				   0.5f * lighting[2]};

		specular = new float[] {0.5f, 0.5f, 0.5f};
		
		center.set(23.0f, -2.0f, 0.0f);
		pose = MatrixUtils.applyTransform(pose, center, null);		

		Bitmap leaderboardsImage = TextureUtils.loadBitmap(R.raw.leaderboards);
		texture = new BitmapTexture(new Bitmap[] {leaderboardsImage}, lighting, lightFilter, specular, 1.0f, true);
		buttons[2] = ShapeFactory.createOffsetBox(pose, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 2.6f, 2.6f, 0.3f, false, 1);
		renderer.enqueueAdd(buttons[2]);
				
		lighting = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
		lightFilter = new float[] {0.5f * lighting[0],
				  				   0.5f * lighting[1],
				  				   0.5f * lighting[2]};

		specular = new float[] {0.5f, 0.5f, 0.5f};

		center.set(23.0f, 4.4f, 0.0f);
		pose = MatrixUtils.applyTransform(pose, center, null);		

		Bitmap scoreImage = TextureUtils.loadBitmap(R.raw.score);
		texture = new BitmapTexture(new Bitmap[] {scoreImage}, lighting, lightFilter, specular, 1.0f, true);
		buttons[3] = ShapeFactory.createOffsetBox(pose, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 2.6f, 2.6f, 0.3f, false, 1);
		renderer.enqueueAdd(buttons[3]);

		// Both icons are shared by every slot label drawn in the loop below.
		Bitmap starBitmap = TextureUtils.loadBitmap(R.raw.sgstar);
		Bitmap lockBitmap = TextureUtils.loadBitmap(R.raw.lock);

		BounceTexture animatedTexture = null;
		
		Bitmap labelledBitmap, buttonBitmap;
		int x, y, completedCount;
		for (int n=0; n < LevelManager.SBUTTON_RESIDS.length; n++)
		{
			lighting = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
			lightFilter = new float[] {0.5f * lighting[0],
					   				   0.5f * lighting[1],
					   				   0.5f * lighting[2]};
			// Lays slots out in rows of three, 8 units apart, from the top row down: n = 0 gives
			// (-8, 8), n = 4 gives (0, 0), n = 5 gives (8, 0) and n = 8 gives (8, -8).
			x = -8 + ((n % 3) * 8);
			y = 8 + (-8 * (n / 3));
			center.set(x, y, 0.0f);
			// The same value decides in handleButton whether the slot opens, with above -1 meaning
			// open.
			completedCount = LevelManager.getCompletedCount(n);

			pose = MatrixUtils.applyTransform(pose, center, null);	
			buttonBitmap = TextureUtils.loadBitmap(LevelManager.SBUTTON_RESIDS[n]);
			// Label text counts from 1, so slot 0 reads CS1.
			labelledBitmap = TextureUtils.drawLabeledText("CS" + (n+1), completedCount, 16, 
					buttonBitmap, 64, 64, 18, true, Color.WHITE, Color.rgb(64, 64, 0), starBitmap, lockBitmap);
			// Same rule as for the logo: the loaded bitmap is recycled only when drawLabeledText
			// returned a different one.
			if (labelledBitmap != buttonBitmap)
			{
				buttonBitmap.recycle();
			}
		
			BounceTexture slotTexture = new BounceTexture(new Bitmap[] {labelledBitmap},
					lighting, new float[] {0,0,0,0.0333f}, lightFilter, specular, 1.0f, -1, true);

			buttons[n + 4] = ShapeFactory.createOffsetBox(pose, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), slotTexture, 2.6f, 2.6f, 0.6f, false, n%4);
			renderer.enqueueAdd(buttons[n + 4]);

			// only the last unlocked slot gets its texture reset below
			if (completedCount > -1)
			{
				animatedTexture = slotTexture;
			}
		}
		// Stays null when no slot has a count above -1, and then no texture is reset.
		if (animatedTexture != null)
		{
			animatedTexture.reset();
		}
		center.set(5.2f, 3.0f, -10.0f);
		Bitmap bitmap = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128, 128);
		int sc = LevelManager.getTotalScore();
		String label = Integer.toString(sc);
		// A score of zero is drawn at x = 60, any other score at x = 44. Text size is 22 for fewer
		// than six characters, then shrinks by 2 per extra character: 6 give 18, 7 give 16, 8 give
		// 14.
		TextureUtils.drawTextOnto(label, bitmap, sc == 0 ? 60 : 44, 88, label.length() < 6 ? 22 : 18 - 2 * (label.length() - 6), Color.rgb(255, 244, 191));
		
		pose = MatrixUtils.applyTransform(pose, center, null);	
		// Alpha is 0.95 for the score, review and pointer textures, against 1.0 for the logo and
		// buttons.
		lighting = new float[] {1.0f, 1.0f, 1.0f, 0.95f};
		lightFilter = new float[] {0.5f * lighting[0],
							       0.5f * lighting[1],
							       0.5f * lighting[2]};	
		texture = new BitmapTexture(new Bitmap[] {bitmap}, lighting, lightFilter, specular, 1.0f, true);
		scoreLabel = ShapeFactory.createImposter(pose, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.4f, 0.7f, false);
		
		center.set(0.0f, -3.3f, -10.0f);
		bitmap = TextureUtils.createTextBitmap(ResourceUtil.getString2(R.string.review), 1024, 16, 16);
		pose = MatrixUtils.applyTransform(pose, center, null);	
		lighting = new float[] {1.0f, 1.0f, 1.0f, 0.95f};
		lightFilter = new float[] {0.5f * lighting[0],
							       0.5f * lighting[1],
							       0.5f * lighting[2]};	
		texture = new BitmapTexture(new Bitmap[] {bitmap}, lighting, lightFilter, specular, 1.0f, true);
		// The review line is a wide thin strip, 11 by 0.2, centred at x = 0 in the overlay plane.
		reviewLabel = ShapeFactory.createImposter(pose, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 11.0f, 0.2f, false);

		center.set(-4.8f, -2.9f, -10.0f);
		bitmap = TextureUtils.loadBitmap(R.raw.pointer1);
		pose = MatrixUtils.applyTransform(pose, center, null);	
		lighting = new float[] {1.0f, 1.0f, 1.0f, 0.95f};
		lightFilter = new float[] {0.5f * lighting[0],
							       0.5f * lighting[1],
							       0.5f * lighting[2]};	
		texture = new BitmapTexture(new Bitmap[] {bitmap}, lighting, lightFilter, specular, 1.0f, true);
		pointer = ShapeFactory.createImposter(pose, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 0.2f, 0.2f, false);

		// Emits at (4.3, 2.9, -10), beside the score label at (5.2, 3.0, -10); kept in entities so
		// updateGroups draws it, reset refreshes its sparks and release removes its items.
		SparkEmitter emitter = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 0.1f, 0.1f, 0.03f, 0.09f, 3, 0.1f);
		center.set(4.3f, 2.9f, -10.0f);
		emitter.emit(renderer, center);
		entities.add(emitter);
		
		pool.release(center);
		pool.release(pose);
		
		// Runs only after every button, label and effect exists.
		GameActivity.getInstance().startGame();
	}
	
	@Override
	public void setPickRay(Vector3f pos, Vector3f vel)
	{
	}
	
	/**
	 * The main pass draws only the skybox.
	 */
	@Override
	public void draw(RenderSurface renderer, Camera camera)
	{
		if (background != null)
		{
			background.drawWithShader(renderer, camera, null);
		}		
	}

	@Override
	public void drawOverlay(RenderSurface renderer, Camera camera)
	{

		if (logo != null)
		{
			logo.drawWithShader(renderer, camera, null);
		}
		if (scoreLabel != null)
		{
			scoreLabel.drawWithShader(renderer, camera, null);
		}
		if (reviewLabel != null)
		{
			reviewLabel.drawWithShader(renderer, camera, null);
		}
		if (pointer != null)
		{
			pointer.drawWithShader(renderer, camera, null);
		}
		// Unfinished TimedEffect entries get this camera-based draw in addition to the group.draw
		// call every unfinished group gets in updateGroups.
		for (int i = entities.size() - 1; i > -1; i--)
		{
			Group group = entities.get(i);

			// Finished groups are skipped here, because updateGroups() is about to remove
			// them.
			if (!group.isFinished() && group instanceof TimedEffect)
			{
				((TimedEffect)group).draw(renderer, camera);
			}			
		}	
	}
	
	/**
	 * Returns true after queueing a pulse when the hit body belongs to one of the thirteen
	 * buttons; a null target, any other body, or a call before initialize or after release returns
	 * false. Each tap adds its own pulse, so repeated taps queue repeated actions.
	 */
	@Override
	public boolean handleEvent(RenderSurface renderer, CollisionObject target)
	{
		if (buttons != null && target != null)
		{			 
			// Fixed mapping from button index to action id: 0 title, 1 back, 2 leaderboards, 3
			// score, 4 slot 0, then 5..12 map to slots 1..8. The pulse animator only carries the
			// id; the action runs later in handleButton, once updateGroups() finds the animator
			// finished.
			if (buttons[0] != null && target.equals(((DynamicBody)buttons[0].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_TITLE, buttons[0]));
				return true;
			}
			else if (buttons[1] != null && target.equals(((DynamicBody)buttons[1].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_BACK, buttons[1]));
				return true;
			}
			else if (buttons[2] != null && target.equals(((DynamicBody)buttons[2].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_LEADERBOARDS, buttons[2]));
				return true;
			}
			else if (buttons[3] != null && target.equals(((DynamicBody)buttons[3].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SCORE, buttons[3]));
				return true;
			}
			else if (buttons[4] != null && target.equals(((DynamicBody)buttons[4].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_0, buttons[4]));
				return true;
			}
			else if (buttons[5] != null && target.equals(((DynamicBody)buttons[5].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_1, buttons[5]));
				return true;
			}
			else if (buttons[6] != null && target.equals(((DynamicBody)buttons[6].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_2, buttons[6]));
				return true;
			}
			else if (buttons[7] != null && target.equals(((DynamicBody)buttons[7].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_3, buttons[7]));
				return true;
			}
			else if (buttons[8] != null && target.equals(((DynamicBody)buttons[8].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_4, buttons[8]));
				return true;
			}	
			else if (buttons[9] != null && target.equals(((DynamicBody)buttons[9].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_5, buttons[9]));
				return true;
			}
			else if (buttons[10] != null && target.equals(((DynamicBody)buttons[10].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_6, buttons[10]));
				return true;
			}
			else if (buttons[11] != null && target.equals(((DynamicBody)buttons[11].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_7, buttons[11]));
				return true;
			}
			else if (buttons[12] != null && target.equals(((DynamicBody)buttons[12].getPosition()).getRigidBody()))
			{
				entities.add(new PulseAnimator(ID_SLOT_8, buttons[12]));
				return true;
			}				
		}		
		return false;
	}
	
	/**
	 * Reports every call as handled without acting on it.
	 */
	@Override
	public boolean handleEventAt(RenderSurface renderer, CollisionObject event, Vector3f target, Vector3f direction)
	{
		return true;
	}

	@Override
	public void onMissileLaunched()
	{
	}

	/**
	 * The skybox and each overlay item have their model unloaded and their shader set again from
	 * ShaderHelper; the buttons are not touched. Spark emitters still running refresh their
	 * sparks.
	 */
	@Override
	public void reset()
	{
		if (background != null)
		{
			background.getDrawable().getModel().onUnload();
			background.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
		}		
		if (logo != null)
		{
			logo.getDrawable().getModel().onUnload();
			logo.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (scoreLabel != null)
		{
			scoreLabel.getDrawable().getModel().onUnload();
			scoreLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (reviewLabel != null)
		{
			reviewLabel.getDrawable().getModel().onUnload();
			reviewLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (pointer != null)
		{
			pointer.getDrawable().getModel().onUnload();
			pointer.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		
		for (int i = entities.size() - 1; i > -1; i--)
		{
			Group group = entities.get(i);

			if (!group.isFinished() && group instanceof SparkEmitter)
			{
				((SparkEmitter)group).refreshSparks();
			}				
		}	
	}

	/**
	 * Queues every entity's items, every pending item and every button for removal, releases the
	 * overlay items and the skybox directly, and nulls those fields; with buttons null,
	 * handleEvent returns false from then on.
	 */
	@Override
	public void release(RenderSurface renderer)
	{		
		Group group;
		SceneItem item;
		for (int j = entities.size() - 1; j > -1; j--)
		{							
			group = entities.remove(j);
			if (group != null)
			{
				// collectItems is used here while updateGroups uses getItems; the returned list is
				// cleared once its items are queued.
				List<SceneItem> items = group.collectItems(renderer);
				if (items != null)
				{
					for (int k = 0; k < items.size(); k++)
					{
						renderer.enqueueRemove(items.get(k));
					}				
					items.clear();
				}
			}
		}	

		for (int j = pendingEntities.size() - 1; j > -1; j--)
		{							
			item = pendingEntities.remove(j);
			if (item != null)
			{
				renderer.enqueueRemove(item);
			}
		}
		
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				item = buttons[i];
				if (item != null)
				{
					renderer.enqueueRemove(item);
				}
			}
			buttons = null;
		}
		if (logo != null)
		{
			logo.release(renderer);
			logo = null;
		}
		if (scoreLabel != null)
		{
			scoreLabel.release(renderer);
			scoreLabel = null;
		}
		if (reviewLabel != null)
		{
			reviewLabel.release(renderer);
			reviewLabel = null;
		}
		if (pointer != null)
		{
			pointer.release(renderer);
			pointer = null;
		}		
		if (background != null)
		{
			background.release(renderer);
			background = null;
		}
	}
	
	@Override
	public boolean acceptsInput()
	{
		return false;
	}

	/**
	 * Removes finished groups, draws the rest, then calls handleButton, passing null when no pulse
	 * finished in this pass.
	 */
	@Override
	public void updateGroups(RenderSurface renderer)
	{
		Group group;
		List<SceneItem> items;
		PulseAnimator finishedPulse = null;

		// Walking backwards lets entities.remove() run without skipping the next element. Finished
		// groups are taken out of the list; the others are drawn.
		for (int i = entities.size() - 1; i > -1; i--)
		{							
			group = entities.get(i);
			if (group.isFinished())
			{
				// A finished PulseAnimator's items are not queued for removal, so its button stays
				// in the scene; other finished groups have their items queued.
				if (entities.remove(group))
				{
					if (group instanceof PulseAnimator)
					{
						// When several pulses finish in one pass each overwrites this variable, so
						// only the one nearest the front of the list, the earliest added, reaches
						// handleButton.
						finishedPulse = (PulseAnimator)group;
					}
					else
					{					
						items = group.getItems();
						if (items != null)
						{
							for (int j = 0; j < items.size(); j++)
							{
								renderer.enqueueRemove(items.get(j));
							}
						}
					}
				}
			}
			else
			{				
				group.draw(renderer);
			}
		}	
		
		handleButton(renderer, finishedPulse);
	}

	/**
	 * Puts the eye 44 units along +z looking at the origin with +y up, so the button plane at z =
	 * 0 and the overlay items at z = -10 both lie in front of it.
	 */
	private void setupCamera(RenderSurface renderer)
	{
		ObjectPool pool = ObjectPool.getInstance();
		
		//set eye position.
		Vector3f eye = pool.obtainVector();
		eye.set(0.0f, 0.0f, 44.0f);
		Vector3f up = pool.obtainVector();
		up.set(0.0f, 1.0f, 0.0f);
		Vector3f look = pool.obtainVector();
		look.set(0.0f, 0.0f, 0.0f);
		renderer.getCamera().lookAt(eye, up, look);		

		pool.release(eye);
		pool.release(up);
		pool.release(look);
	}
}
