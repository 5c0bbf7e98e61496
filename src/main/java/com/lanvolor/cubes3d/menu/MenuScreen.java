/*
 * Runs the main menu scene. initialize aims the camera and creates the orbiting skybox and the
 * logo. It then either animates the logo into place, or places it at once and calls buildMenu to
 * lay out the boxes in menuNodes and the score, review and pointer imposters. handleEvent matches
 * a picked collision object to a box's rigid body and queues a PulseAnimator carrying an action
 * code. updateGroups advances or retires every entry in actors each frame and passes a finished
 * pulse to handleButton, which plays a click and runs the action. showExitConfirm replaces the
 * Play, Upgrade, More games and Arcade boxes with a yes/no dialog, toggled through the shared
 * exitPending flag.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.pulse.PulseAnimator;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.texture.BounceTexture;
import com.lanvolor.audio.Connectivity;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.BombBarrageAnimation;
import com.lanvolor.cubes3d.animation.MoveAndRunAnimation;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.ParticleBurst;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Menu scene: owns the skybox, logo, score, review and pointer overlays, the clickable boxes in
 * menuNodes and the animations in actors. Taps only queue a PulseAnimator; the matching action
 * runs later in updateGroups, once that pulse reports itself finished.
 */
public class MenuScreen implements SceneNode {

	/**
	 * These codes are passed to PulseAnimator in handleEvent and read back through getActionId in
	 * handleButton, so each must stay unique or two buttons would run the same action.
	 */
	private static int actionExitNo = 14;
	private static int actionExitYes = 15;
	private static int actionPlay = 20;
	private static int actionUpgrade = 21;
	private static int actionMoreGames = 22;
	private static int actionArcade = 23;
	/**
	 * The four codes from 1001 upward belong to the boxes in slots 2 to 5 of menuNodes: the three
	 * link boxes and the title box.
	 */
	private static int actionFacebook = 1001;
	private static int actionTwitter = 1002;
	private static int actionGooglePlay = 1003;
	private static int actionTitle = 1004;

	/**
	 * The skybox is drawn in draw and the other four in drawOverlay; none of these five is put
	 * into menuNodes, so none of them can be tapped.
	 */
	private SceneItem skyBox;
	private SceneItem logoNode;
	private SceneItem scoreNode;
	private SceneItem reviewNode;
	private SceneItem pointerNode;
	/**
	 * Ten slots indexed by role: 0 and 1 are the exit dialog's No and Yes cubes, 2 to 4 the link
	 * boxes, 5 the title, 6 Play, 7 More games, 8 Upgrade and 9 Arcade. Any slot can stay null,
	 * and the whole array is null after release, which handleEvent treats as nothing to hit.
	 */
	SceneItem[] menuNodes;
	/**
	 * Every animation and effect the scene runs. updateGroups draws the unfinished entries and
	 * removes the finished ones, and showExitConfirm scans this list to refuse while a
	 * MoveAndRunAnimation or BombBarrageAnimation is present.
	 */
	List<Group> actors = new ArrayList<Group>();
	/**
	 * Nodes that are shown but cannot be tapped, such as the exit dialog's text quad; they are
	 * kept here so clearMenu and release can queue their removal.
	 */
	private List<SceneItem> extraNodes = new ArrayList<SceneItem>();
	/**
	 * Set when the exit dialog is built; only showExitConfirm reads or clears it, and it does so
	 * under a lock on this scene.
	 */
	private boolean exitPending = false;

	/**
	 * Does nothing on null, which is the case whenever no pulse ended this frame. The pulse's
	 * action code picks at most one branch; an unknown code fails every test and runs nothing, not
	 * even the click sound.
	 */
	private void handleButton(RenderSurface drawable, PulseAnimator finishedPulse) {
		if (finishedPulse != null) {
			if (finishedPulse.getActionId() == actionExitNo) {
				SoundManager.getInstance().playSound(R.raw.click);
				// Sends event 0 to the surface; the dialog nodes are not removed here.
				drawable.onEvent(0);
			} else if (finishedPulse.getActionId() == actionExitYes) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().exitGame();
			} else if (finishedPulse.getActionId() == actionFacebook) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openFacebookPage();
			} else if (finishedPulse.getActionId() == actionTwitter) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openTwitterPage();
			} else if (finishedPulse.getActionId() == actionGooglePlay) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openGooglePlusPage();
			} else if (finishedPulse.getActionId() == actionTitle) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openRatePage();
			} else if (finishedPulse.getActionId() == actionPlay) {
				SoundManager.getInstance().playSound(R.raw.click);
				drawable.onEvent(-10);
			} else if (finishedPulse.getActionId() == actionUpgrade) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().onLevelComplete();
			} else if (finishedPulse.getActionId() == actionMoreGames) {
				SoundManager.getInstance().playSound(R.raw.click);
				GameActivity.getInstance().openMoreGames();
			} else if (finishedPulse.getActionId() == actionArcade) {
				SoundManager.getInstance().playSound(R.raw.click);
				// Arcade opens only when the next level is above 6. When offline, showMainMenuScene
				// is called instead of sending event -12. Below that level the three noarcade
				// strings are shown.
				if (LevelManager.getNextLevel() > 6) {
					if (Connectivity.isOnline())
						drawable.onEvent(-12);
					else drawable.showMainMenuScene();
				} else
					drawable.showIntroScene(
							0,
							new int[] { R.string.noarcade1, R.string.noarcade2,
									R.string.noarcade3 });
			}
		}
	}

	/**
	 * Lays out the clickable boxes and the score, review and pointer overlays, then starts the
	 * spark emitter. One pooled vector and one pooled transform are reused for every item:
	 * translation is set anew before each applyTransform call, and the transform returned there is
	 * passed into the next call. Boxes reach the surface through enqueueAdd; the three overlay
	 * imposters are never queued and are drawn only by drawOverlay.
	 */
	final void buildMenu(RenderSurface drawable) {
		ObjectPool objectPool = ObjectPool.getInstance();
		Vector3f translation = objectPool.obtainVector();
		// Opaque white; rahb below takes half of each of its first three channels, giving 0.5,
		// 0.5, 0.5.
		float[] rgba = new float[] { 1f, 1f, 1f, 1f };
		Transform project = objectPool.obtainTransform();

		// Facebook
		float[] rahb = new float[] { 0.5f * rgba[0], 0.5f * rgba[1],
				0.5f * rgba[2] };
		// One array shared by every texture built in this method, the score, review and pointer
		// textures included.
		float[] spechb = new float[] { 0.5f, 0.5f, 0.5f };
		translation.set(23.0f, -8.4f, 0);
		project = MatrixUtils.applyTransform(project, translation, null);
		Bitmap bitmap = TextureUtils.loadBitmap(R.raw.fb);
		Bitmap[] bitmaps = new Bitmap[] { bitmap };
		BitmapTexture texture = new BitmapTexture(bitmaps, rgba, rahb, spechb,
				1f, true);
		// The link boxes are 2.6 by 2.6 with a depth of 0.3; the wide menu buttons below are 9.8
		// by 2.6.
		menuNodes[2] = ShapeFactory.createOffsetBox(project,
				ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture,
				2.6f, 2.6f, 0.3f, false, 1);
		drawable.enqueueAdd(menuNodes[2]);

		// Twitter
		float[] rahTw = new float[] { 1f, 1f, 1f, 1f };
		float[] spechTw = new float[] { 0.5f * rahTw[0], 0.5f * rahTw[1],
				0.5f * rahTw[2] };
		translation.set(23f, -2f, 0);
		project = MatrixUtils.applyTransform(project, translation, null);
		bitmap = TextureUtils.loadBitmap(R.raw.tw);
		bitmaps = new Bitmap[] { bitmap };
		texture = new BitmapTexture(bitmaps, rahTw, spechTw, spechb, 1f, true);
		menuNodes[3] = ShapeFactory.createOffsetBox(project,
				ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture,
				2.6f, 2.6f, 0.3f, false, 1);
		drawable.enqueueAdd(menuNodes[3]);

		// Google Play
		float[] rahGp = new float[] { 1f, 1f, 1f, 1f };
		float[] spechGp = new float[] { 0.5f * rahGp[0], 0.5f * rahGp[1],
				0.5f * rahGp[2] };
		translation.set(23f, 4.4f, 0);
		project = MatrixUtils.applyTransform(project, translation, null);
		bitmap = TextureUtils.loadBitmap(R.raw.gp);
		bitmaps = new Bitmap[] { bitmap };
		texture = new BitmapTexture(bitmaps, rahGp, spechGp, spechb, 1f, true);
		menuNodes[4] = ShapeFactory.createOffsetBox(project,
				ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture,
				2.6f, 2.6f, 0.3f, false, 1);
		drawable.enqueueAdd(menuNodes[4]);

		// Play
		float[] rahPlay = new float[] { 1f, 1f, 1f, 1f };
		float[] spechPlay = new float[] { 0.5f * rahPlay[0],
				0.5f * rahPlay[1], 0.5f * rahPlay[2] };
		translation.set(0.0f, 10.0f, 0.0f);

		Bitmap playIcon = TextureUtils.loadBitmap(R.raw.play);
		// drawText renders the label onto the icon at 256 by 128 with size 32 and may return the
		// same bitmap. The icon is recycled only when a different bitmap came back, since
		// recycling the returned one would leave the texture holding a dead bitmap.
		Bitmap playLabel = TextureUtils.drawText(ResourceUtil.getString2(
				R.string.play), playIcon, 256, 128, 16 * 2, true,
				Color.WHITE);
		if (playIcon != playLabel) {
			playIcon.recycle();
		}

		bitmaps = new Bitmap[] { playLabel };
		// Play, unlike the plain BitmapTexture boxes, gets a BounceTexture, so the end of this
		// method can cast it back and call reset on it.
		BounceTexture playTexture = new BounceTexture(bitmaps, rahPlay, new float[] { 0,
				0, 0f, 0.0333f }, spechPlay, spechb, 1f, -1, true);
		project = MatrixUtils.applyTransform(project, translation, null);
		menuNodes[6] = ShapeFactory.createOffsetBox(project,
				ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), playTexture, 9.8f,
				2.6f, 0.3f, false, 1);
		drawable.enqueueAdd(menuNodes[6]);

		// More games, preceded by Upgrade when the game is not yet started
		if (GameActivity.getInstance().isGameStarted()) {
			// A started game gets only More games, at y -2 in slot 7; slot 8 stays null, so no
			// Upgrade pulse can be queued.
			float[] rahUpgrade = new float[] { 1f, 1f, 1f, 1f };
			float[] spechUpgrade = new float[] { 0.5f * rahUpgrade[0],
					0.5f * rahUpgrade[1], 0.5f * rahUpgrade[2] };
			translation.set(0.0f, -2.0f, 0.0f);

			Bitmap bitmapp1 = TextureUtils.loadBitmap(R.raw.othergames);
			Bitmap bitmapp2 = TextureUtils.drawText(ResourceUtil.getString2(
					R.string.moregames), bitmapp1, 256, 128, 16 * 2,
					true, Color.WHITE);
			if (bitmapp1 != bitmapp2) {
				bitmapp1.recycle();
			}
			bitmaps = new Bitmap[] { bitmapp2 };
			texture = new BitmapTexture(bitmaps, rahUpgrade, spechUpgrade,
					spechb, 1f, true);
			project = MatrixUtils.applyTransform(project, translation, null);
			menuNodes[7] = ShapeFactory.createOffsetBox(project,
					ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED),
					texture, 9.8f, 2.6f, 0.3f, false, 1);
			drawable.enqueueAdd(menuNodes[7]);
		}
		else {
			// Not started: Upgrade takes y -2 in slot 8, and More games moves down to y -8 in slot
			// 7.
			float[] rahUpgrade = new float[] { 1f, 1f, 1f, 1f };
			float[] spechUpgrade = new float[] { 0.5f * rahUpgrade[0],
					0.5f * rahUpgrade[1], 0.5f * rahUpgrade[2] };
			translation.set(0.0f, -2.0f, 0.0f);

			Bitmap bitmapp1 = TextureUtils.loadBitmap(R.raw.upgrade);
			Bitmap bitmapp2 = TextureUtils.drawText(ResourceUtil.getString2(
					R.string.upgrade), bitmapp1, 256, 128, 16 * 2,
					true,
					Color.WHITE);
			if (bitmapp1 != bitmapp2) {
				bitmapp1.recycle();
			}
			bitmaps = new Bitmap[] { bitmapp2 };
			texture = new BitmapTexture(bitmaps, rahUpgrade, spechUpgrade,
					spechb, 1f, true);
			project = MatrixUtils.applyTransform(project, translation, null);
			menuNodes[8] = ShapeFactory.createOffsetBox(project,
					ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED),
					texture, 9.8f, 2.6f, 0.3f, false, 1);
			drawable.enqueueAdd(menuNodes[8]);

			float[] rahGames = new float[] { 1f, 1f, 1f, 1f };
			float[] spechGames = new float[] { 0.5f * rahGames[0],
					0.5f * rahGames[1], 0.5f * rahGames[2] };
			translation.set(0.0f, -8.0f, 0.0f);

			Bitmap bitmappp1 = TextureUtils.loadBitmap(R.raw.othergames);
			Bitmap bitmappp2 = TextureUtils.drawText(ResourceUtil.getString2(
					R.string.moregames), bitmappp1, 256, 128, 16 * 2,
					true, Color.WHITE);
			if (bitmappp1 != bitmappp2) {
				bitmappp1.recycle();
			}
			bitmaps = new Bitmap[] { bitmappp2 };
			texture = new BitmapTexture(bitmaps, rahGames, spechGames, spechb,
					1f, true);
			project = MatrixUtils.applyTransform(project, translation, null);
			menuNodes[7] = ShapeFactory.createOffsetBox(project,
					ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED),
					texture, 9.8f, 2.6f, 0.3f, false, 1);
			drawable.enqueueAdd(menuNodes[7]);
		}

		// Arcade
		float[] rahArcade = new float[] { 1f, 1f, 1f, 1f };
		float[] spechArcade = new float[] { 0.5f * rahArcade[0],
				0.5f * rahArcade[1], 0.5f * rahArcade[2] };
		// Arcade sits at y 4, between Play at 10 and the box at -2, and like Play it uses a
		// BounceTexture that may be reset at the end.
		translation.set(0.0f, 4.0f, 0.0f);
		Bitmap arcadeIcon = TextureUtils.loadBitmap(R.raw.arcade);
		Bitmap arcadeLabel = TextureUtils.drawText(
				ResourceUtil.getString2(R.string.arcade),
				arcadeIcon, 256, 128, 16 * 2, true, Color.WHITE);
		if (arcadeIcon != arcadeLabel) {
			arcadeIcon.recycle();
		}

		bitmaps = new Bitmap[] { arcadeLabel };
		BounceTexture arcadeTexture = new BounceTexture(bitmaps, rahArcade, new float[] { 0,
				0, 0f, 0.0333f }, spechArcade, spechb, 1f, -1, true);
		project = MatrixUtils.applyTransform(project, translation, null);
		menuNodes[9] = ShapeFactory.createOffsetBox(project,
				ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), arcadeTexture, 9.8f,
				2.6f, 0.3f, false, 1);
		drawable.enqueueAdd(menuNodes[9]);

		// Score
		translation.set(5.2f, 3f, -10f);
		// The score label is resized to 128 by 128, and the digits are drawn onto the result.
		Bitmap sbit = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128,
				128);
		float[] rgbaImposterAlpha = new float[] { 1f, 1f, 1f, 0.95f };
		float[] rahImposter = new float[] { 0.5f * rgbaImposterAlpha[0],
				0.5f * rgbaImposterAlpha[1], 0.5f * rgbaImposterAlpha[2] };
		int score = LevelManager.getTotalScore();
		// The shown number is the larger of the total score and the arcade best score.
		if (LevelManager.arcadeBestScore > score) {
			score = LevelManager.arcadeBestScore;
		}
		String scoreString = Integer.toString(score);
		// A score of zero starts at x 60; any other score starts at x 44.
		int scorePosition = score == 0 ? 60 : 44;
		// The font size is 22 for up to five digits, and from six digits it shrinks by 2 per extra
		// digit: length 6 gives 18, length 7 gives 16 and length 8 gives 14.
		TextureUtils.drawTextOnto(scoreString, sbit, scorePosition, 88,
				scoreString.length() < 6 ? 11 * 2 : (9 * 2)
						- ((scoreString.length() - 6) * 2), Color.rgb(255,
						244, 191));
		project = MatrixUtils.applyTransform(project, translation, null);
		BitmapTexture texture2 = new BitmapTexture(new Bitmap[] { sbit },
				rgbaImposterAlpha, rahImposter, spechb, 1f, true);
		// Score, review and pointer all use the CAMERA_INDIPENDENT program with translations at z
		// -10, like the logo, and stay out of menuNodes.
		scoreNode = ShapeFactory.createImposter(project,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				texture2, 1.4f, 0.7f, false);

		// Review rate
		translation.set(0f, -3.3f, -10f);
		Bitmap reviewBitmap;
		// The review line gets a bitmap of its own from createTextBitmap and is shown on a long,
		// thin imposter of 11 by 0.2.
		reviewBitmap = TextureUtils.createTextBitmap(
				ResourceUtil.getString2(R.string.review),
				1024, 16, 16);
		rgbaImposterAlpha = new float[] { 1f, 1f, 1f, 0.95f };
		rahImposter = new float[] { 0.5f * rgbaImposterAlpha[0],
				0.5f * rgbaImposterAlpha[1], 0.5f * rgbaImposterAlpha[2] };
				BounceTexture reviewTexture = new BounceTexture(new Bitmap[]{ reviewBitmap}, rgbaImposterAlpha, new float[] { 0, 0,
						0, 0.0333f }, rahImposter, spechb, 1f, -1, true);

		project = MatrixUtils.applyTransform(project, translation, null);
		reviewNode = ShapeFactory.createImposter(project,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), reviewTexture, 11f,
				0.2f, false);

		// Pointer
		translation.set(-4.8f, -2.9f, -10f);
		Bitmap point = TextureUtils.loadBitmap(R.raw.pointer1);
		project = MatrixUtils.applyTransform(project, translation, null);

		float[] rgbaPointer = new float[] { 1f, 1f, 1f, 0.95f };
		float[] rahPointer = new float[] { 0.5f * rgbaPointer[0],
				0.5f * rgbaPointer[1], 0.5f * rgbaPointer[2] };
		BounceTexture pointerTexture = new BounceTexture(new Bitmap[] { point }, rgbaPointer, new float[] { 0,
				0, 0f, 0.0333f }, rahPointer, spechb, 1f, -1, true);
		pointerNode = ShapeFactory.createImposter(project,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), pointerTexture,
				0.2f, 0.2f, false);

		// The single spark emitter starts at 4.3, 2.9, -10. clearMenu keeps it, and it leaves
		// actors only when it finishes or on release.
		SparkEmitter sparkEmitter = new SparkEmitter(
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				0.1f, 0.1f, 0.03f, 0.09f, 3, 0.1f);
		translation.set(4.3f, 2.9f, -10);
		sparkEmitter.emit(drawable, translation);
		actors.add(sparkEmitter);

		// Both pooled objects go back only after their last use; project here is the transform
		// returned by the last applyTransform call.
		objectPool.release(translation);
		objectPool.release(project);

		// On an active surface the flag is cleared and only one button's bounce is restarted:
		// Arcade once the next level is above 6, Play otherwise. On an inactive surface the
		// pointer and review bounce again and startGame is called.
		if (drawable.isActive()) {
			drawable.setActive(false);
			if (LevelManager.getNextLevel() > 6) {
				if (menuNodes[9] != null)
					((BounceTexture) menuNodes[9].getDrawable().getModel())
							.reset();
			} else if (menuNodes[6] != null)
				((BounceTexture) menuNodes[6].getDrawable().getModel()).reset();
		}

		else {
			if (pointerNode != null)
				((BounceTexture) pointerNode.getDrawable().getModel()).reset();
			if (reviewNode != null)
				((BounceTexture) reviewNode.getDrawable().getModel()).reset();
			GameActivity.getInstance().startGame();
		}
	}

	/**
	 * Clears the menu for the exit dialog. Every actor except spark emitters and the skybox
	 * OrbitEffect is removed, with its items queued for removal; every extra node is queued; and
	 * slots 6 to 9 are queued and nulled. Slots 0 to 5 and the overlays stay in the scene, so the
	 * link boxes and title can still be tapped behind the dialog.
	 */
	private void clearMenu(RenderSurface drawable) {
		Group removable;
		// Walks backwards so that remove(i) never shifts an index still to be visited.
		for (int i = actors.size() - 1; i > -1; i--) {
			removable = actors.get(i);
			if ((removable != null) && (!(removable instanceof SparkEmitter))
					&& !(removable instanceof OrbitEffect)) {
				removable = actors.remove(i);
				List<SceneItem> pendingDelete = removable
						.collectItems(drawable);
				if (pendingDelete != null) {
					int sz = pendingDelete.size();
					for (int j = 0; j < sz; j++) {
						drawable.enqueueRemove(pendingDelete.get(j));
					}
					pendingDelete.clear();
				}
			}
		}

		SceneItem e;
		for (int i = extraNodes.size() - 1; i > -1; i--) {
			e = extraNodes.remove(i);
			if (e != null)
				drawable.enqueueRemove(e);
		}

		if (menuNodes != null) {
			// Starting at 6 leaves the dialog cubes, link boxes and title in place. Nulling the
			// slots matters because handleEvent tests each slot for null before matching it.
			for (int i = 6; i < menuNodes.length; i++) {
				if (menuNodes[i] != null)
					drawable.enqueueRemove(menuNodes[i]);
				menuNodes[i] = null;
			}
		}

	}

	/**
	 * Places the eye 44 units along +z, looking at the origin with +y up; the three pooled vectors
	 * go back as soon as lookAt has used them.
	 */
	private void setupCamera(RenderSurface drawable) {
		ObjectPool objectPool = ObjectPool.getInstance();
		
		Vector3f eyePosition;
		Vector3f target;
		Vector3f up;

		eyePosition = objectPool.obtainVector();
		eyePosition.set(0.0f, 0.0f, 44.0f);

		up = objectPool.obtainVector();
		up.set(0.0f, 1.0f, 0.0f);

		target = objectPool.obtainVector();
		target.set(0.0f, 0.0f, 0.0f);

		drawable.getCamera().lookAt(eyePosition, up, target);

		objectPool.release(eyePosition);
		objectPool.release(up);
		objectPool.release(target);
	}

	/**
	 * Called when textures must be reloaded and shaders fetched again, as after graphics context
	 * loss. Skipped spark emitters are ones already finished.
	 */
	@Override
	public void reset() {
		// Each overlay's model is unloaded first, and then its drawable gets a freshly fetched
		// program: SKYBOX for the skybox, CAMERA_INDIPENDENT for the four imposters. The boxes in
		// menuNodes and the dialog's extra nodes are not touched here.
		if (skyBox != null) {
			skyBox.getDrawable().getModel().onUnload();
			skyBox
					.getDrawable()
					.setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));

		}
		if (logoNode != null) {
			logoNode.getDrawable().getModel().onUnload();
			logoNode
					.getDrawable()
					.setShader(ShaderHelper.getProgram(
							ShaderType.CAMERA_INDIPENDENT));

		}
		if ((scoreNode != null)) {
			scoreNode.getDrawable().getModel().onUnload();
			scoreNode
					.getDrawable()
					.setShader(ShaderHelper.getProgram(
							ShaderType.CAMERA_INDIPENDENT));

		}
		if ((reviewNode != null)) {
			reviewNode.getDrawable().getModel().onUnload();
			reviewNode
					.getDrawable()
					.setShader(ShaderHelper.getProgram(
							ShaderType.CAMERA_INDIPENDENT));

		}
		if ((pointerNode != null)) {
			pointerNode.getDrawable().getModel().onUnload();
			pointerNode
					.getDrawable()
					.setShader(ShaderHelper.getProgram(
							ShaderType.CAMERA_INDIPENDENT));

		}
		Group actor;
		// Only unfinished SparkEmitter entries get refreshSparks; other actors, such as particle
		// bursts or the orbit effect, are left alone.
		for (int i = actors.size() - 1; i > -1; i--) {
			actor = actors.get(i);
			if (actor.isFinished()) {
				continue;
			}
			if (actor instanceof SparkEmitter) {
				SparkEmitter se = (SparkEmitter) actor;
				se.refreshSparks();
			}
		}
	}

	@Override
	public void advance(long elapsed) {
	}

	/**
	 * Sets up the camera, skybox and logo, then takes one of two paths on drawable.isActive().
	 * Active: a large logo moves from z -5 to its corner and a TitleLoader is handed on. Inactive:
	 * a small logo is placed at the corner at once, the title box is added and buildMenu is
	 * called.
	 */
	@Override
	public void initialize(RenderSurface drawable) {

		setupCamera(drawable);
		// Allocated before anything can fill a slot; handleEvent treats a null array as no menu.
		menuNodes = new SceneItem[10];

		skyBox = ShapeFactory.createSkybox(drawable, new float[] { 0.7f, 0.7f,
				1f, 1f });

		ObjectPool objectPool = ObjectPool.getInstance();
		Vector3f orbitAxis;
		orbitAxis = objectPool.obtainVector();
		orbitAxis.set(1.0f, 1.0f, 0.0f);
		// The skybox turns through an OrbitEffect about the (1, 1, 0) axis; clearMenu keeps this
		// actor.
		actors.add(new OrbitEffect(skyBox, orbitAxis, 180));

		if (drawable.isActive()) {
			Vector3f logoTranslation = objectPool.obtainVector();
			logoTranslation.set(0.0f, 0.0f, -5.0f);
			Transform logoProject = objectPool.obtainTransform();
			logoProject = MatrixUtils.applyTransform(logoProject,
					logoTranslation, null);
			float[] rgbaWorld = new float[] { 1f, 1f, 1f, 1f };
			float[] rahWorld = new float[] { 0.5f * rgbaWorld[0],
					0.5f * rgbaWorld[1], 0.5f * rgbaWorld[2] };
			float[] spechb = new float[] { 0.5f, 0.5f, 0.5f };

			// The logo starts from rlabel5 resized to 256 by 256 here, and to 128 by 128 on the
			// inactive path, where the font sizes and the presents offset are halved to match.
			Bitmap src0 = TextureUtils.loadBitmap(R.raw.rlabel5);
			Bitmap src = TextureUtils.resizeBitmap(src0, 256, 256);
			if (src != src0) {
				src0.recycle();
			}

			String product = ResourceUtil.getString2(R.string.lanvolor);
			Rect rect = TextureUtils.measureText(product, 14 * 4);
			// Centres the product name: with a measured width of 156, pos is (256 - 156) / 2 = 50.
			// If measureText returns null, the name is skipped and pos stays 0.
			int pos = 0;
			if (rect != null) {
				pos = (int) (0.5f * ((256) - rect.width()));
				TextureUtils.drawTextOnto(product, src, pos, 138, 14 * 4,
						Color.rgb(170, 219, 255));
			}

			String presents = ResourceUtil.getString2(R.string.presents);
			rect = TextureUtils.measureText(presents, 6 * 4);
			if (rect != null) {
					// pos += 80 both places presents 80 pixels right of where the name starts and
					// updates pos; the line sits 40 lower, at y 178. If the name was skipped,
					// presents starts at x 80.
					TextureUtils.drawTextOnto(presents, src, pos += (80), 138 + 40, 6 * 4,
						Color.rgb(255, 244, 191));
			}

			BitmapTexture t = new BitmapTexture(
					new Bitmap[] { src }, rgbaWorld, rahWorld, spechb, 1f, true);

			logoNode = ShapeFactory.createImposter(logoProject,
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
					t, 1.4f, 0.7f, false);
			logoTranslation.set(-5.2f, 3.0f, -10.0f);
			// The logo moves to the same corner the inactive path uses, with timings of 1000 and
			// 500, and gets a TitleLoader built from this scene and the surface. While this
			// MoveAndRunAnimation stays in actors, showExitConfirm does nothing.
			actors.add(new MoveAndRunAnimation(logoNode, logoTranslation,
					1000.0f, 500.0f, new TitleLoader(
							this, drawable)));
			objectPool.release(logoTranslation);
			objectPool.release(logoProject);
		}
		else {
			Vector3f logoTranslation = objectPool.obtainVector();
			float[] rgbaWorld = new float[] { 1f, 1f, 1f, 1f };
			float[] rahWorld = new float[] { 0.5f * rgbaWorld[0],
					0.5f * rgbaWorld[1], 0.5f * rgbaWorld[2] };
			float[] spechb = new float[] { 0.5f, 0.5f, 0.5f };
			logoTranslation.set(-5.2f, 3.0f, -10.0f);
			Transform logoProject = objectPool.obtainTransform();
			logoProject = MatrixUtils.applyTransform(logoProject,
					logoTranslation, null);

			Bitmap src0 = TextureUtils.loadBitmap(R.raw.rlabel5);
			Bitmap src = TextureUtils.resizeBitmap(src0, 128, 128);
			if (src != src0) {
				src0.recycle();
			}

			String product = ResourceUtil.getString2(R.string.lanvolor);
			Rect rect = TextureUtils.measureText(product, 14 * 2);
			int pos = 0;
			if (rect != null) {
				pos = (int) (0.5f * ((128) - rect.width()));
					TextureUtils.drawTextOnto(product, src, pos, 74, 14 * 2,
						Color.rgb(220, 240, 255));
			}

			String presents = ResourceUtil.getString2(R.string.presents);
			rect = TextureUtils.measureText(presents, 6 * 2);
			if (rect != null) {
					TextureUtils.drawTextOnto(presents, src, pos += (40), 94, 6 * 2,
						Color.rgb(255, 244, 191));
			}

			BitmapTexture t = new BitmapTexture(new Bitmap[] { src}, rgbaWorld,
					rahWorld, spechb, 1f, true);
			logoNode = ShapeFactory.createImposter(logoProject,
					ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
					t, 1.4f, 0.7f, false);

			// Title
			rgbaWorld = new float[] { 1f, 1f, 1f, 1f };
			rahWorld = new float[] { 0.5f * rgbaWorld[0],
					0.5f * rgbaWorld[1], 0.5f * rgbaWorld[2] };
			logoTranslation.set(-23.0f, -2.0f, 0.0f);
			logoProject = MatrixUtils.applyTransform(logoProject,
					logoTranslation, null);
			// The title bitmap is used as loaded, with no text drawn on it.
			src = TextureUtils.loadBitmap(R.raw.title);

			BounceTexture titleTexture = new BounceTexture(new Bitmap[] { src }, rgbaWorld,
					new float[] { 0, 0, 0f, 0.0333f }, rahWorld, spechb, 1f,
					-1, true);

			// The title is the tall 3.6 by 9 box in slot 5, tapped for actionTitle; it exists only
			// on this inactive path.
			menuNodes[5] = ShapeFactory.createOffsetBox(logoProject,
					ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED),
					titleTexture, 3.6f, 9f, 0.4f, false, 1);

			drawable.enqueueAdd(menuNodes[5]);

			objectPool.release(logoTranslation);
			objectPool.release(logoProject);

			// Called after the title box is queued. With the surface reported inactive,
			// buildMenu's final branch is the one that calls startGame.
			buildMenu(drawable);
		}
	}

	/**
	 * Offsets position back along eye by length, in place, so the caller's vector is changed:
	 * position (0, 0, 0), eye (0, 0, 1) and length 2 give (0, 0, -2). The burst is emitted there
	 * and added to actors, where updateGroups advances it and retires it once it finishes;
	 * independent is passed to setAnchored.
	 */
	public void emitParticles(RenderSurface drawable, byte shape, Vector3f position,
			Vector3f eye, float length, float particleSize, float minDistance,
			int amount, int duration, float alpha, boolean independent) {

		position.x -= length * eye.x;
		position.y -= length * eye.y;
		position.z -= length * eye.z;

		ParticleBurst burst = new ParticleBurst(
				ShaderHelper.getProgram(ShaderType.PARTICLES),
				shape, particleSize, minDistance, amount, duration, alpha);
		burst.setAnchored(independent);
		burst.emit(drawable, position);
		actors.add(burst);
	}

	/**
	 * Only the skybox is drawn here; the overlays and timed effects are drawn in drawOverlay.
	 */
	@Override
	public void draw(RenderSurface drawable, Camera camera) {
		if (skyBox != null)
			skyBox.drawWithShader(drawable, camera, null);
	}

	@Override
	public void setPickRay(Vector3f translation, Vector3f rotation) {
	}

	/**
	 * Matches the picked object against each slot's rigid body in order 0 to 9, reading it through
	 * the DynamicBody cast of getPosition. The first match queues a PulseAnimator with that slot's
	 * code and returns true. The action waits until updateGroups sees the pulse finish, so
	 * repeated taps queue repeated pulses. Returns false for a null object, a released scene or a
	 * miss.
	 */
	@Override
	public boolean handleEvent(RenderSurface drawable, CollisionObject e) {

		if (menuNodes != null) {
			if ((e != null)) {
				if ((menuNodes[0] != null)
						&& e.equals(((DynamicBody) menuNodes[0].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionExitNo, menuNodes[0]));
					return true;
				} else if ((menuNodes[1] != null)
						&& e.equals(((DynamicBody) menuNodes[1].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionExitYes, menuNodes[1]));
					return true;
				} else if ((menuNodes[2] != null)
						&& e.equals(((DynamicBody) menuNodes[2].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionFacebook, menuNodes[2]));
					return true;
				} else if ((menuNodes[3] != null)
						&& e.equals(((DynamicBody) menuNodes[3].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionTwitter, menuNodes[3]));
					return true;
				} else if ((menuNodes[4] != null)
						&& e.equals(((DynamicBody) menuNodes[4].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionGooglePlay,
							menuNodes[4]));
					return true;
				} else if ((menuNodes[5] != null)
						&& e.equals(((DynamicBody) menuNodes[5].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionTitle, menuNodes[5]));
					return true;
				} else if ((menuNodes[6] != null)
						&& e.equals(((DynamicBody) menuNodes[6].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionPlay, menuNodes[6]));
					return true;
				} else if ((menuNodes[7] != null)
						&& e.equals(((DynamicBody) menuNodes[7].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionMoreGames,
							menuNodes[7]));
					return true;
				} else if ((menuNodes[8] != null)
						&& e.equals(((DynamicBody) menuNodes[8].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionUpgrade, menuNodes[8]));
					return true;
				} else if ((menuNodes[9] != null)
						&& e.equals(((DynamicBody) menuNodes[9].getPosition())
								.getRigidBody())) {
					actors.add(new PulseAnimator(actionArcade, menuNodes[9]));
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Reports every positioned hit as consumed without acting on it; menu taps are matched in
	 * handleEvent.
	 */
	@Override
	public boolean handleEventAt(RenderSurface drawable, CollisionObject e, Vector3f translation,
			Vector3f rotation) {
		return true;
	}

	/**
	 * Unlike clearMenu, removes every actor, spark emitter and orbit included, queues every slot
	 * and sets menuNodes to null, after which handleEvent always returns false. The logo, score,
	 * review, pointer and skybox are released directly and nulled, so later draw, drawOverlay and
	 * reset calls skip them.
	 */
	@Override
	public void release(RenderSurface drawable) {
		Group removable;
		for (int i = actors.size() - 1; i > -1; i--) {
			removable = actors.remove(i);
			if (removable != null) {
				List<SceneItem> pendingDelete = removable
						.collectItems(drawable);
				if (pendingDelete != null) {
					int sz = pendingDelete.size();
					for (int j = 0; j < sz; j++) {
						drawable.enqueueRemove(pendingDelete.get(j));
					}
					pendingDelete.clear();
				}
			}
		}

		SceneItem e;
		for (int i = extraNodes.size() - 1; i > -1; i--) {
			e = extraNodes.remove(i);
			if (e != null)
				drawable.enqueueRemove(e);
		}

		if (menuNodes != null) {
			for (int i = 0; i < menuNodes.length; i++) {
				if (menuNodes[i] != null)
					drawable.enqueueRemove(menuNodes[i]);
			}
			menuNodes = null;
		}

		if (logoNode != null) {
			logoNode.release(drawable);
			logoNode = null;
		}

		if ((scoreNode != null)) {
			scoreNode.release(drawable);
			scoreNode = null;
		}

		if (reviewNode != null) {
			reviewNode.release(drawable);
			reviewNode = null;
		}
		if (pointerNode != null) {
			pointerNode.release(drawable);
			pointerNode = null;
		}
		if (skyBox != null) {
			skyBox.release(drawable);
			skyBox = null;
		}
	}

	@Override
	public void drawOverlay(RenderSurface drawable, Camera camera) {
		// Draws the four imposters in a fixed order, then every unfinished TimedEffect in actors
		// from the newest back to the oldest; finished effects wait for updateGroups to remove
		// them.
		if (logoNode != null) {
			logoNode.drawWithShader(drawable, camera, null);
		}

		if ((scoreNode != null)) {
			scoreNode.drawWithShader(drawable, camera, null);
		}

		if (reviewNode != null) {
			reviewNode.drawWithShader(drawable, camera, null);
		}
		if (pointerNode != null) {
			pointerNode.drawWithShader(drawable, camera, null);
		}

		TimedEffect effect;
		for (int i = actors.size() - 1; i > -1; i--) {
			Group group = actors.get(i);
			if (group.isFinished()) {
				continue;
			}
			if (group instanceof TimedEffect) {
				effect = (TimedEffect) group;
				effect.draw(drawable, camera);
			}
		}
	}

	@Override
	public boolean acceptsInput() {
		return false;
	}

	@Override
	public void onMissileLaunched() {
	}

	/**
	 * Runs from the back of actors: finished entries are removed, unfinished ones draw. A finished
	 * pulse's items are not queued for removal, so the pulsed box stays, and the pulse is kept in
	 * finishedPulse. Each later find overwrites it, so when two pulses finish in one frame only
	 * the one nearest the front of actors reaches handleButton, and the other's action is dropped.
	 */
	@Override
	public void updateGroups(RenderSurface drawable) {
		PulseAnimator finishedPulse = null;
		Group group;
		for (int i = actors.size() - 1; i > -1; i--) {
			group = actors.get(i);
			if (group.isFinished()) {
				// remove(Object) returns false if the group has already gone, and then nothing
				// more is done with it.
				if (actors.remove(group)) {
					if (group instanceof PulseAnimator) {
						finishedPulse = (PulseAnimator) group;
					} else {
						List<SceneItem> items = group.getItems();
						if (items != null) {
							int sz = items.size();
							for (int j = 0; j < sz; j++) {
								drawable.enqueueRemove(items.get(j));
							}
						}
					}
				}
			} else {
				group.draw(drawable);
			}
		}

		// Called after the walk, so an action that changes actors cannot shift the indices being
		// visited.
		handleButton(drawable, finishedPulse);
	}

	/**
	 * Refuses while a MoveAndRunAnimation or BombBarrageAnimation is in actors. Otherwise the
	 * first call sets exitPending, runs clearMenu and builds a dialog quad plus No and Yes cubes
	 * in slots 0 and 1.
	 */
	public void showExitConfirm(RenderSurface drawable) {
		Group group;
		boolean animating = false;
		for (int i = actors.size() - 1; i > -1; i--) {
			group = actors.get(i);

			if ((group != null)
					&& ((group instanceof MoveAndRunAnimation) || (group instanceof BombBarrageAnimation))) {
				animating = true;
				break;
			}
		}
		if (!animating) {
			// A second request while the confirmation is shown goes back
			synchronized (MenuScreen.this) {
				if (exitPending == true) {
					drawable.onEvent(0);
					exitPending = false;
					return;
				}
				exitPending = true;
			}

			clearMenu(drawable);

			ObjectPool pool = ObjectPool.getInstance();
			Vector3f translation = pool.obtainVector();
			float[] rgba = new float[] { 1f, 1f, 1f, 1f };
			float[] rah = new float[] { 0.5f * rgba[0], 0.5f * rgba[1],
					0.5f * rgba[2] };
			float[] specular = new float[] { 0.5f, 0.5f, 0.5f };
			Shader program = ShaderHelper
					.getProgram(ShaderType.PHONG_TEXTURED);

			// Dialog
			translation.set(0f, 6, -20.0f);
			Bitmap bitmap = TextureUtils.loadBitmap(R.raw.rlabel8);
			// Every # in the confirmation string is replaced with the app name before the text is
			// drawn onto the 512 by 256 dialog image.
			Bitmap dialogBitmap = TextureUtils.drawText(ResourceUtil.getString2(
					R.string.confirmation).replace("#",
					ResourceUtil.getString2(R.string.app_name)), bitmap, 512, 256,
					12 * 2, true, Color.WHITE);
			if (dialogBitmap != bitmap)
				bitmap.recycle();
			Transform project = MatrixUtils.applyTransform(pool.obtainTransform(),
					translation, null);
			BitmapTexture texture0 = new BitmapTexture(new Bitmap[] { dialogBitmap },
					rgba, rah, specular, 1f, true);
			// The dialog quad cannot be tapped: it goes to extraNodes, not menuNodes, and uses the
			// DEFAULT program.
			SceneItem quad = ShapeFactory.createImposter(project, ShaderHelper
					.getProgram(ShaderType.DEFAULT), texture0, 26f, 13.0f,
					false);
			extraNodes.add(quad);
			drawable.enqueueAdd(quad);

			// Cancel
			float[] rgbaCan = new float[] { 0.5f, 0.5f, 0.5f, 1f };
			// No sits at x 7 and Yes at x -7, both at y -14 and z -30. Both cubes have size 4, are
			// greyed by the 0.5 channels of rgbaCan and share the PHONG_TEXTURED program fetched
			// once above.
			translation.set(7f, -14f, -30.0f);
			project = MatrixUtils.applyTransform(project, translation, null);
			Bitmap bp0 = TextureUtils.loadBitmap(R.raw.cancel);
			Bitmap bp = TextureUtils.drawText(ResourceUtil.getString2(
					R.string.no), bp0, 128, 128, 32,
					true, Color.WHITE);
			if (bp0 != bp)
				bp0.recycle();

			texture0 = new BitmapTexture(new Bitmap[] { bp }, rgbaCan, rah,
					specular, 1f, true);
			menuNodes[0] = ShapeFactory.createCube(project, program,
					texture0, 4f, false, 1);
			drawable.enqueueAdd(menuNodes[0]);

			// Accept
			translation.set(-7f, -14f, -30.0f);
			project = MatrixUtils.applyTransform(project, translation, null);
			bitmap = TextureUtils.loadBitmap(R.raw.ok);
			bp = TextureUtils.drawText(ResourceUtil.getString2(R.string.yes),
					bitmap, 128, 128, 32, true,
					Color.WHITE);
			if (bitmap != bp)
				bitmap.recycle();

			texture0 = new BitmapTexture(new Bitmap[] { bp }, rgbaCan, rah,
					specular, 1f, true);
			menuNodes[1] = ShapeFactory.createCube(project, program, texture0,
					4f, false, 1);
			drawable.enqueueAdd(menuNodes[1]);

			// project came from the pool through the first applyTransform call and goes back here
			// together with translation.
			pool.release(project);
			pool.release(translation);
		}
	}

}
