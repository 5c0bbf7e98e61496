/*
 * Runs an intro scene: initialize points the camera at the origin from z=44 and builds a spinning
 * skybox, a title card, a total-score card, a spark effect and two text panels. The two panels are
 * queued onto the render surface. The skybox, title and score are drawn by hand in draw and
 * drawOverlay. Animated groups sit in entities, where updateGroups draws live ones and drops
 * finished ones. Any event plays a click and switches to the screen id given at construction, and
 * release queues removal of everything built and releases the three held items.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.texture.BitmapTexture;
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
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class IntroScene implements SceneNode {
	/**
	 * String resource ids for the three centred text lines; initialize reads indices 0, 1 and 2,
	 * so the array needs at least three entries.
	 */
	private int[] lineIds;
	/**
	 * Screen id handed to game.onEvent whenever an event arrives.
	 */
	private int nextScreen;
	/**
	 * Animated groups (orbit and spark effects); updateGroups removes each one once it reports
	 * finished.
	 */
	private List<Group> entities;
	/**
	 * Panels queued with enqueueAdd, kept here only so release can queue their removal.
	 */
	private List<SceneItem> overlays;
	private SceneItem skybox;
	private SceneItem titleEntity;
	private SceneItem scoreEntity;
	
	
	public IntroScene(int screen, int[] lines) {
		nextScreen = screen;
		lineIds = lines;
		entities = new ArrayList<Group>();
		overlays = new ArrayList<SceneItem>();
	}
	
	/**
	 * The three pooled vectors are released right after lookAt, so the camera must not rely on
	 * keeping them.
	 */
	private void setupCamera(RenderSurface game) {
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f eye = pool.obtainVector();
		eye.set(0, 0, 44);
		Vector3f up = pool.obtainVector();
		up.set(0, 1, 0);
		Vector3f center = pool.obtainVector();
		center.set(0, 0, 0);
		game.getCamera().lookAt(eye, up, center);
		pool.release(eye);
		pool.release(up);
		pool.release(center);
	}
	
	
	@Override
	public void reset() {
		// Each held item has its model unloaded and its shader program fetched again from
		// ShaderHelper, then unfinished spark emitters refresh their sparks.
		if (skybox != null) {
			skybox.getDrawable().getModel().onUnload();
			skybox.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
		}
		if (titleEntity != null) {
			titleEntity.getDrawable().getModel().onUnload();
			titleEntity.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (scoreEntity != null) {
			scoreEntity.getDrawable().getModel().onUnload();
			scoreEntity.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		for (int i = entities.size() - 1; i > -1; --i) {
			Group entity = entities.get(i);
			if (!entity.isFinished()) {
				if (entity instanceof SparkEmitter)
					((SparkEmitter) entity).refreshSparks();
			}
		}
	}
	/**
	 * Does nothing; per-frame animation runs through updateGroups instead.
	 */
	@Override
	public void advance(long frameTime) {}

	@Override
	public void initialize(RenderSurface game) {
		setupCamera(game);
		//-- skybox
		skybox = ShapeFactory.createSkybox(game, new float[] { .7f, .7f, 1f, 1f });
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f axis = pool.obtainVector();
		axis.set(1, 1, 0);
		// The orbit effect spins the skybox about the (1,1,0) axis; it lives in entities, so
		// updateGroups drives it and release detaches it.
		entities.add(new OrbitEffect(skybox, axis, 180));
		//-- go on
		Vector3f point = pool.obtainVector();
		float[] lightColor = { 1f, 1f, 1f, 1f };
		// Ambient is half the light colour, here (.5, .5, .5).
		float[] ambient = new float[] { .5f * lightColor[0], .5f * lightColor[1], .5f * lightColor[2] };
		float[] specular = new float[] { .5f, .5f, .5f };
		
		point.set(-5.2f, 3, -10);
		Transform pos = MatrixUtils.applyTransform(pool.obtainTransform(), point, null);
		Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel5);
		Bitmap resized = TextureUtils.resizeBitmap(label, 128, 128);
		// The source is recycled only when resizing produced a new bitmap; if the same object came
		// back, recycling it would destroy the bitmap still being drawn on.
		if (resized != label)
			label.recycle();
		String title = ResourceUtil.getString2(R.string.lanvolor);
		Rect rect = TextureUtils.measureText(title, 28);
		int x = 0;
		if (rect != null) {
			// Centres the title in the 128-pixel card, e.g. a text width of 100 gives x = 14.
			x = (int) (.5f * (128 - rect.width()));
			TextureUtils.drawTextOnto(title, resized, x, 74, 28, Color.rgb(220, 240, 255));
		}
		title = ResourceUtil.getString2(R.string.presents);
		rect = TextureUtils.measureText(title, 12);
		if (rect != null)
			TextureUtils.drawTextOnto(title, resized, x += 40, 94, 12, Color.rgb(255, 244, 191));
		BitmapTexture texture = new BitmapTexture(new Bitmap[] { resized }, lightColor, ambient, specular, 1, true);
		titleEntity = ShapeFactory
				.createImposter(pos, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.4f, .7f, false);

		point.set(5.2f, 3, -10);
		resized = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128, 128);
		int score = LevelManager.getTotalScore();
		title = Integer.toString(score);
		// The coeff approximates font size when string length increases
		TextureUtils.drawTextOnto(title, resized, x = (score == 0 ? 60 : 44), 88, title.length() < 6 ? 22
				: (18 - 2 * (title.length() - 6)), Color.rgb(255, 244, 191));
		// The same pooled Transform is passed back in with the new point for the score card.
		pos = MatrixUtils.applyTransform(pos, point, null);
		// Alpha .95 for the score card; this lightColor and its ambient are also used by the large
		// text panel below.
		lightColor = new float[] { 1f, 1f, 1f, .95f };
		ambient = new float[] { .5f * lightColor[0], .5f * lightColor[1], .5f * lightColor[2] };
		texture = new BitmapTexture(new Bitmap[] { resized }, lightColor, ambient, specular, 1, true);
		scoreEntity = ShapeFactory.createImposter(pos, 
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.4f, .7f, false);
		
		SparkEmitter spEffect = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
				.1f, .1f, .03f, .09f, 3, .1f);
		// Sparks start at (4.3, 2.9, -10), just beside the score card at (5.2, 3, -10).
		point.set(4.3f, 2.9f, -10);
		spEffect.emit(game, point);
		entities.add(spEffect);
		// texts
		point.set(0, 4, -20);
		Bitmap source = TextureUtils.loadBitmap(R.raw.rlabel8);
		resized = TextureUtils.resizeBitmap(source, 512, 256);
		
		if (resized != source)
			source.recycle();
		String t1 = ResourceUtil.getString2(lineIds[0]);
		// Matches the 512-pixel width of the resized bitmap, so (512 - width) * .5 centres each
		// line.
		final int destSize = 512;
		rect = TextureUtils.measureText(t1, 20);
		if (rect != null)
			TextureUtils.drawTextOnto(t1, resized, (int) ((destSize - rect.width()) * .5f), 100, 20, Color.WHITE);
		String t2 = ResourceUtil.getString2(lineIds[1]);
		rect = TextureUtils.measureText(t2, 20);
		if (rect != null)
			TextureUtils.drawTextOnto(t2, resized, (int) ((destSize - rect.width()) * .5f), 130, 20, Color.WHITE);

		String t3 = ResourceUtil.getString2(lineIds[2]);
		rect = TextureUtils.measureText(t3, 20);
		if (rect != null)
			TextureUtils.drawTextOnto(t3, resized, (int) ((destSize - rect.width()) * .5f), 160, 20, Color.WHITE);
		pos = MatrixUtils.applyTransform(pos, point, null);
		texture = new BitmapTexture(new Bitmap[] { resized }, lightColor, ambient, specular, 1, true); // reusing lightColor, specular
		// A 26 by 13 panel at (0, 4, -20) using the DEFAULT shader, queued on the surface rather
		// than drawn by hand like the title and score.
		SceneItem overlay = ShapeFactory.createImposter(pos, ShaderHelper.getProgram(ShaderType.DEFAULT), texture, 26, 13, false);
		overlays.add(overlay);
		game.enqueueAdd(overlay);
		// point is reused as the z axis, giving a 0.1 radian roll that tilts the small hint panel.
		javax.vecmath.Quat4f rotation = pool.obtainQuaternion();
		point.set(0, 0, 1);
		MatrixUtils.setFromAxisAngle(point, .1f, rotation);
		source = TextureUtils.loadBitmap(R.raw.rlabel6);
		resized = TextureUtils.resizeBitmap(source, 256, 128);
		if (resized != source)
			source.recycle();

		t1 = ResourceUtil.getString2(R.string.help7_5);
		rect = TextureUtils.measureText(t1, 18);
		if (rect != null)
			TextureUtils.drawTextOnto(t1, resized, (int) ((256 - rect.width()) * .5f), 64, 18, Color.WHITE);
		texture = new BitmapTexture(new Bitmap[] { resized }, new float[] { 1f, 1f, 1f, .96f }, 
					new float[] { .5f, .5f, .5f }, new float[] { .5f, .5f, .5f }, 2.5f, true);	
		point.set(.5f, -.6f, -5);
		// The hint panel position comes from pos and the offset (.5, -.6, -5).
		overlay = ShapeFactory.createImposter(MatrixUtils.applyTransform(pos, point, null),
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1, .4f, true);
		overlay.getPosition().rotate(rotation);
		overlays.add(overlay);
		game.enqueueAdd(overlay);
		pool.release(pos);
		pool.release(point);
	}

	@Override
	public void draw(RenderSurface game, Camera camera) {
		// Only the skybox is drawn here; the other hand-drawn items go through drawOverlay.
		if (skybox != null)
			skybox.drawWithShader(game, camera, null);
	}

	@Override
	public void setPickRay(Vector3f eye, Vector3f up) {}

	@Override
	public boolean handleEvent(RenderSurface game, com.bulletphysics.collision.dispatch.CollisionObject event) {
		// The event's content is ignored; any event leaves the intro.
		SoundManager.getInstance().playSound(R.raw.click);
		game.onEvent(nextScreen);
		return true;
	}

	@Override
	public boolean handleEventAt(RenderSurface game, com.bulletphysics.collision.dispatch.CollisionObject event, Vector3f eye, Vector3f center) {
		// Consumes the event and does nothing else.
		return true;
	}

	@Override
	public void release(RenderSurface game) {
		// Each group is removed from the list and all items from collectItems are queued for
		// removal; the returned list is then cleared.
		for (int i = entities.size() - 1; i > -1; --i) {
			Group entity = entities.remove(i);
			if (entity != null) {
				List<SceneItem> items = entity.collectItems(game);
				if (items != null) {	
					for (int j = 0; j < items.size(); ++j)
						game.enqueueRemove(items.get(j));
					items.clear();
				}
			}
		}
		for (int i = overlays.size() - 1; i > -1; --i) {
			SceneItem overlay = overlays.remove(i);
			if (overlay != null) 	
				game.enqueueRemove(overlay);
		}
		// These three are released directly because this class never queued them on the surface.
		if (titleEntity != null) {
			titleEntity.release(game);
			titleEntity = null;
		}
		if (scoreEntity != null) {
			scoreEntity.release(game);
			scoreEntity = null;
		}
		if (skybox != null) {
			skybox.release(game);
			skybox = null;
		}
	}

	@Override
	public void drawOverlay(RenderSurface game, Camera camera) {
		if (titleEntity != null)
			titleEntity.drawWithShader(game, camera, null);
		if (scoreEntity != null)
			scoreEntity.drawWithShader(game, camera, null);
		// Only TimedEffect groups draw here; other groups draw through updateGroups.
		for (int i = entities.size() - 1; i > -1; --i) {
			Group entity = entities.get(i);
			if (!entity.isFinished()) {
				if (entity instanceof TimedEffect)
					((TimedEffect) entity).draw(game, camera);
			}
		}
	}

	@Override
	public boolean acceptsInput() {
		// The scene reports that it does not take input.
		return false;
	}

	@Override
	public void onMissileLaunched() {}

	@Override
	public void updateGroups(RenderSurface game) {
		// Iterates backwards so removing a finished group does not shift entries still to be
		// visited; remove(entity) guards against queueing a group's items twice.
		for (int i = entities.size() - 1; i > -1; --i) {
			Group entity = entities.get(i);
			if (entity.isFinished()) {
				if(entities.remove(entity)) {
					List<SceneItem> items = entity.getItems();
					if (items != null) {
						for (int j = 0; j < items.size(); ++j)
							game.enqueueRemove(items.get(j));
					}
				}
			} else
				entity.draw(game);
		}
	}
}
