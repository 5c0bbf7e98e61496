/*
 * Scene node for the main menu. initialize aims the camera at the origin from z 44 and builds an
 * orbiting skybox, logo and score panels, a spark effect, and two panels queued into the render
 * surface. Groups in entities are stepped by updateGroups and, if they are timed effects, drawn by
 * drawOverlay until finished; after that their items are queued for removal. draw renders only the
 * skybox, and drawOverlay renders the logo and score panels. Any collision event plays a click and
 * sends nextScreenId to the surface; release empties both lists and frees the items held directly.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class MainMenuScene implements SceneNode {

	/**
	 * Screen id given to scene.onEvent whenever handleEvent is called, whatever object the event
	 * carries.
	 */
	private int nextScreenId;
	/**
	 * Animated groups, namely the skybox orbit and the sparks; updateGroups drops each one once it
	 * reports finished.
	 */
	private List<Group> entities;
	/**
	 * Items that were also queued on the render surface with enqueueAdd; release queues each one
	 * for removal.
	 */
	private List<SceneItem> panels;
	/**
	 * logoPanel, scorePanel and skybox are drawn directly by this node rather than through the
	 * surface queue; each is null before initialize and after release.
	 */
	private SceneItem logoPanel;
	private SceneItem scorePanel;
	private SceneItem skybox;

	public MainMenuScene(final int nextScene) {
		nextScreenId = nextScene;
		entities = new ArrayList<Group>();
		panels = new ArrayList<SceneItem>();
	}
	
	/**
	 * The eye is on the +z axis 44 units out, looking at the origin with +y up; the three pooled
	 * vectors go back to the pool right after lookAt.
	 */
	private void setupCamera(final RenderSurface scene) {
		final ObjectPool pool = ObjectPool.getInstance();
		
		final Vector3f eye = pool.obtainVector();
		eye.set(0.0f, 0.0f, 44.0f);
		final Vector3f up = pool.obtainVector();
		up.set(0.0f, 1.0f, 0.0f);
		final Vector3f lookAt = pool.obtainVector();
		lookAt.set(0.0f, 0.0f, 0.0f);
		scene.getCamera().lookAt(eye, up, lookAt);
		pool.release(eye);
		pool.release(up);
		pool.release(lookAt);
	}
	
	@Override
	public void reset() {
		// Each item held directly unloads its model data and gets its program again: the skybox
		// gets SKYBOX, and the two panels get CAMERA_INDIPENDENT, the program they were built
		// with.
		if (skybox != null) {
            skybox.getDrawable().getModel().onUnload();
			skybox.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
		}
		if (logoPanel != null) {
            logoPanel.getDrawable().getModel().onUnload();
			logoPanel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (scorePanel != null) {
            scorePanel.getDrawable().getModel().onUnload();
			scorePanel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		for (int i=entities.size() - 1; i > -1; i--) {
			final Group group = entities.get(i);
			// Only emitters that are not yet finished are refreshed; finished groups are removed
			// in updateGroups.
			if (group.isFinished() == false && group instanceof SparkEmitter) {
				final SparkEmitter sparks = (SparkEmitter)group;
				sparks.refreshSparks();
			}
		}
	}

	/**
	 * No per-frame work is done here; groups are stepped in updateGroups.
	 */
	@Override
	public void advance(long currentFrame) {
	}

	@Override
	public void initialize(final RenderSurface scene) {
		setupCamera(scene);
		
		// The skybox gets the RGBA values 0.7, 0.7, 1.0, 1.0.
		skybox = ShapeFactory.createSkybox(scene, new float[] {
			0.7f, 0.7f, 1.0f, 1.0f
		});
		// Rotate the skybox
		final ObjectPool pool = ObjectPool.getInstance();
		final Vector3f orbitAxis = pool.obtainVector();
		orbitAxis.set(1.0f, 1.0f, 0.0f);
		// The skybox rotation about axis (1, 1, 0) with the value 180.0 is an entity, so
		// updateGroups steps it and release removes its items.
		entities.add(new OrbitEffect(skybox, orbitAxis, 180.0f));
		
		final Vector3f worldPosition = pool.obtainVector();
		final float[] diffuse = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		final float[] ambient = new float[] { 0.5f * diffuse[0], 0.5f * diffuse[1], 0.5f * diffuse[2] };
		final float[] specular = new float[] { 0.5f, 0.5f, 0.5f };

		// Logo panel at (-5.2, 3, -10); the score panel later mirrors it at x 5.2.
		worldPosition.set(-5.2f, 3.0f, -10.0f);
		// This one pooled transform is passed to every later applyTransform call with a new
		// position, and the result is kept each time.
		Transform transform = pool.obtainTransform();
		transform = MatrixUtils.applyTransform(transform, worldPosition, null);
		Bitmap bitmap = TextureUtils.loadBitmap(R.raw.rlabel5);
		// resizeBitmap may return its input, so the source is recycled only when a different
		// bitmap came back; the bitmap in use is never recycled.
		final Bitmap bitmap2 = TextureUtils.resizeBitmap(bitmap, 128, 128);
		if (bitmap2 != bitmap) {
			bitmap.recycle();
		}
		bitmap = bitmap2;
		final String name = ResourceUtil.getString2(R.string.lanvolor);
		Rect txt = TextureUtils.measureText(name, 28.0f);
		int x = 0;
		if (txt != null) {
			// Centers the name on the 128-pixel width: text 60 pixels wide gives x = 0.5 * (128 -
			// 60) = 34.
			x = (int)(0.5f * (128 - txt.width()));
			TextureUtils.drawTextOnto(name, bitmap, x, 74, 28, Color.rgb(220, 240, 255));
		}

		final String presented = ResourceUtil.getString2(R.string.presents);
		if ((txt = TextureUtils.measureText(presented, 12.0f)) != null) {
			// The subtitle starts 40 pixels right of the name's x; if the name could not be
			// measured, x is still 0 and the subtitle starts at 40.
			x += 40;
			TextureUtils.drawTextOnto(presented, bitmap, x, 94, 12, Color.rgb(255, 244, 191));
		}
		BitmapTexture texture = new BitmapTexture(new Bitmap[] {bitmap}, diffuse, ambient, specular, 1.0f, true);
		logoPanel = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.4f, 0.7f, false);

		worldPosition.set(5.2f, 3.0f, -10.0f);
		// The score bitmap is the shared score label resized to 128x128.
		bitmap = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128, 128);
		final int scoreValue = LevelManager.getTotalScore();
		final String label = Integer.toString(scoreValue);
		// x is 60 for a zero score and 44 otherwise. The size is 22 below six characters, then
		// drops by 2 per extra character: 6 characters give 18, and 8 give 18 - 2 * 2 = 14.
		TextureUtils.drawTextOnto(label, bitmap, scoreValue == 0 ? 60 : 44, 88,
				label.length() < 6 ? 22 : (18 - (label.length() - 6) * 2), Color.rgb(255, 244, 191));
		transform = MatrixUtils.applyTransform(transform, worldPosition, null);
		// Diffuse alpha is 0.95; these diffuse and ambient arrays are reused for the no-network
		// panel below.
		final float[] diffuse2 = new float[] { 1.0f, 1.0f, 1.0f, 0.95f };
		final float[] ambient2 = new float[] { 0.5f * diffuse2[0],
				0.5f * diffuse2[1], 0.5f * diffuse2[2] };
		BitmapTexture texture2 = new BitmapTexture(new Bitmap[] { bitmap },
				diffuse2, ambient2, specular, 1.0f, true);
		scorePanel = ShapeFactory.createImposter(transform,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture2, 1.4f, 0.7f, false);

		// The spark effect is emitted at (4.3, 2.9, -10), just left of the score panel, and
		// tracked in entities so updateGroups and drawOverlay handle it.
		final SparkEmitter sparkEffect = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 
				0.1f, 0.1f, 0.03f, 0.09f, 3, 0.1f);
		worldPosition.set(4.3f, 2.9f, -10.0f);
		sparkEffect.emit(scene, worldPosition);
		entities.add(sparkEffect);

		// The no-network panel sits farther back at (0, 4, -20) on a 512x256 texture.
		worldPosition.set(0.0f, 4.0f, -20.0f);
		bitmap = TextureUtils.loadBitmap(R.raw.rlabel8);
		final Bitmap resized = TextureUtils.resizeBitmap(bitmap, 512, 256);
		if (resized != bitmap) {
			bitmap.recycle();
		}
		bitmap = resized;
		// Four message lines, each centered on the 512-pixel width as x = 0.5 * (512 - width), on
		// baselines 90, 120, 150 and 180; a line whose measurement is null is not drawn.
		final String notavail = ResourceUtil.getString2(R.string.nonetwork1);
		if ((txt = TextureUtils.measureText(notavail, 20.0f)) != null) {
			x = (int)(0.5f * (512 - txt.width()));
			TextureUtils.drawTextOnto(notavail, bitmap, x, 90, 20, Color.WHITE);
		}
		final String notavail2 = ResourceUtil.getString2(R.string.nonetwork2);
		if ((txt = TextureUtils.measureText(notavail2, 20.0f)) != null) {
			x = (int)(0.5f * (512 - txt.width()));
			TextureUtils.drawTextOnto(notavail2, bitmap, x, 120, 20, Color.WHITE);
		}
		final String notavail3 = ResourceUtil.getString2(R.string.nonetwork3);
		if ((txt = TextureUtils.measureText(notavail3, 20.0f)) != null) {
			x = (int)(0.5f * (512 - txt.width()));
			TextureUtils.drawTextOnto(notavail3, bitmap, x, 150, 20, Color.WHITE);
		}
		final String notavail4 = ResourceUtil.getString2(R.string.nonetwork4);
		if ((txt = TextureUtils.measureText(notavail4, 20.0f)) != null) {
			x = (int)(0.5f * (512 - txt.width()));
			TextureUtils.drawTextOnto(notavail4, bitmap, x, 180, 20, Color.WHITE);
		}
		transform = MatrixUtils.applyTransform(transform, worldPosition, null);
		texture = new BitmapTexture(new Bitmap[] {bitmap}, diffuse2, ambient2, specular, 1.0f, true);
		// Built with the DEFAULT program at 26 by 13 units and queued on the surface, so this node
		// never draws it itself.
		SceneItem item = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.DEFAULT), texture, 26.0f, 13.0f, false);
		panels.add(item);
		scene.enqueueAdd(item);
		
		// Manipulate transform with rotation matrix 
		final Quat4f rotation = pool.obtainQuaternion();
		// worldPosition is borrowed as the z axis to build a 0.1 rotation, then set to the next
		// panel's position below.
		worldPosition.set(0.0f, 0.0f, 1.0f);
		MatrixUtils.setFromAxisAngle(worldPosition, 0.1f, rotation);
		// Add imposter cube with a text label
		bitmap = TextureUtils.loadBitmap(R.raw.rlabel6);
		// Same resize-and-recycle rule as for the logo, here at 256x128.
		final Bitmap bitmap256 = TextureUtils.resizeBitmap(bitmap, 256, 128);
		if (bitmap256 != bitmap) {
			bitmap.recycle();
		}
		bitmap = bitmap256;
		final String nextString = ResourceUtil.getString2(R.string.help7_5);
		if ((txt = TextureUtils.measureText(nextString, 18.0f)) != null) {
			// Centered on the 256-pixel width at baseline 64.
			x = (int)(0.5f * (256 - txt.width()));
			TextureUtils.drawTextOnto(nextString, bitmap, x, 64, 18, Color.WHITE);
		}
		final float color[] = new float[] { 1.0f, 1.0f, 1.0f, 0.96f };
		final float albedo[] = new float[] { 0.5f, 0.5f, 0.5f };
		final float reflection[] = new float[] { 0.5f, 0.5f, 0.5f };
		texture = new BitmapTexture(new Bitmap[] {bitmap}, color, albedo, reflection, 2.5f, true);
		worldPosition.set(0.5f, -0.6f, -5.0f);
		// A small 1.0 by 0.4 panel with the final flag true, placed at (0.5, -0.6, -5), then
		// rotated about z by the quaternion built above.
		item = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, worldPosition, null), ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.0f, 0.4f, true);
		item.getPosition().rotate(rotation);
		panels.add(item);
		scene.enqueueAdd(item);
		
		pool.release(transform);
		pool.release(worldPosition);
	}

	@Override
	public void draw(RenderSurface scene, Camera camera) {
		if (skybox != null) {
			// Only the skybox is drawn here; the panels are drawn in drawOverlay and the panels
			// through the scene queue.
			skybox.drawWithShader(scene, camera, null);
		}
	}

	@Override
	public void setPickRay(Vector3f nodePosition, Vector3f rotation) {
	}

	@Override
	public boolean handleEvent(final RenderSurface scene, final CollisionObject event) {
		SoundManager.getInstance().playSound(R.raw.click);
		scene.onEvent(nextScreenId);
		return true;
	}

	@Override
	public boolean handleEventAt(final RenderSurface surface, final CollisionObject event,
			final Vector3f rayStart, final Vector3f rayEnd) {
		// Reports every ray event as handled without acting on it.
		return true;
	}

    @Override
	public void release(final RenderSurface scene) {
		// Walks backward while removing, so indices stay valid; each group's collected items are
		// queued for removal and the returned list is cleared.
		for (int i = entities.size() - 1; i > -1; i--) {
			final Group group = entities.remove(i);
			if (group != null) {
				final List<SceneItem> elements = group.collectItems(scene);
				if (elements != null) {
					for (int j = 0; j < elements.size(); j++) {
						scene.enqueueRemove(elements.get(j));
					}
					elements.clear();
				}
			}
		}
		// Panels came in through enqueueAdd, so they leave through enqueueRemove rather than
		// release.
		for (int i = panels.size() - 1; i > -1; i--) {
			final SceneItem cube = panels.remove(i);
			if (cube != null) {
				scene.enqueueRemove(cube);
			}
		}
		// Items drawn directly are released and nulled, so a later reset, draw or drawOverlay
		// skips them.
		if (logoPanel != null) {
			logoPanel.release(scene);
			logoPanel = null;
		}
		if (scorePanel != null) {
			scorePanel.release(scene);
			scorePanel = null;
		}
		if (skybox != null) {
			skybox.release(scene);
			skybox = null;
		}
	}

	@Override
	public void drawOverlay(final RenderSurface scene, final Camera camera) {
		if (logoPanel != null) {
			logoPanel.drawWithShader(scene, camera, null);
		}
		if (scorePanel != null) {
			scorePanel.drawWithShader(scene, camera, null);
		}
		// Only groups that are TimedEffect instances and not finished are drawn here; other groups
		// are only stepped in updateGroups.
		for (int i = entities.size() - 1; i > -1; i--) {
			final Group group = entities.get(i);
			if (group.isFinished() == false && group instanceof TimedEffect) {
				final TimedEffect sparks = (TimedEffect) group;
				sparks.draw(scene, camera);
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

	@Override
	public void updateGroups(RenderSurface surface) {
		// Walks backward so removing the current group leaves the unvisited ones in place; a
		// finished group's items are queued for removal only when remove returns true, which stops
		// a group from being processed twice.
		for (int i = entities.size() - 1; i > -1; i--) {
			final Group group = entities.get(i);
			if (group.isFinished()) {
				if (entities.remove(group)) {
					final List<SceneItem> elements = group.getItems();
					if (elements != null) {
						for (int j = 0; j < elements.size(); j++) {
							surface.enqueueRemove(elements.get(j));
						}
					}
				}
			} else {
				// Groups that are not finished are advanced by drawing them; finished ones are
				// removed instead.
				group.draw(surface);
			}
		}
	}
}
