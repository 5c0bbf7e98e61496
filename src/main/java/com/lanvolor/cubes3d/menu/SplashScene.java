/*
 * Builds and runs a splash screen: initialize aims the camera, creates a tinted skybox and a
 * textured imposter whose bitmap has a title and a subtitle drawn onto it, then loads the saved
 * game and preloads sounds. draw renders the skybox and drawOverlay renders the logo, each only
 * while its field is non-null. reset unloads both models and reassigns their shader programs.
 * release enqueues removal of grouped and loose items and nulls both fields, so later draws do
 * nothing.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.engine.GameActivity;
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

import javax.vecmath.Vector3f;

public class SplashScene implements SceneNode {

	private List<Group> controllers = new ArrayList<Group>();
	private List<SceneItem> nodes = new ArrayList<SceneItem>();
	private SceneItem skybox;
	private SceneItem logo;

	/**
	 * Places the eye 44 units along +z, looking at the origin with +y up; the three pooled vectors
	 * go back to the pool once lookAt has used them.
	 */
	private void setupCamera(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f eye = pool.obtainVector();
		eye.set(0, 0, 44);
		Vector3f top = pool.obtainVector();
		top.set(0, 1, 0);
		Vector3f look = pool.obtainVector();
		look.set(0, 0, 0);
		surface.getCamera().lookAt(eye, top, look);
		pool.release(eye);
		pool.release(top);
		pool.release(look);
	}

	@Override
	public void advance(long time) {
	}

	@Override
	public boolean handleEvent(RenderSurface surface, CollisionObject event) {
		return false;
	}

	@Override
	public boolean handleEventAt(RenderSurface surface, CollisionObject event, Vector3f origin, Vector3f direction) {
		// Reports picked events as handled without acting on them, while handleEvent reports plain
		// events as unhandled.
		return true;
	}

	@Override
	public void reset() {
		// Null checks make reset do nothing before initialize or after release.
		if (skybox != null) {
			skybox.getDrawable().getModel().onUnload();
			skybox.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
		}
		if (logo != null) {
			logo.getDrawable().getModel().onUnload();
			logo.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
	}

	@Override
	public void initialize(RenderSurface surface) {
		setupCamera(surface);
		skybox = ShapeFactory.createSkybox(surface, new float[]{0.7f, 0.7f, 1.0f, 1.0f});
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f position = pool.obtainVector();
		position.set(0, 0, -5);
		// The logo sits at z = -5, which is 49 units in front of the eye.
		Transform transform = MatrixUtils.applyTransform(pool.obtainTransform(), position, null);
		float[] ambient  = {1f, 1f, 1f, 1f};
		// Diffuse is half the ambient, so each channel becomes 0.5.
		float[] diffuse = {0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		float[] specular = {0.5f, 0.5f, 0.5f};
		Bitmap original = TextureUtils.loadBitmap(R.raw.rlabel5);
		Bitmap labelBmp = TextureUtils.resizeBitmap(original, 256, 256);
		// The resize may return the same instance; recycling only a replaced original keeps
		// labelBmp usable.
		if (labelBmp != original) {
			original.recycle();
		}
		String title = ResourceUtil.getString2(R.string.lanvolor);
		Rect bounds = TextureUtils.measureText(title, 56.0f);
		int x = 0;
		if (bounds != null) {
			// Centers the title on the 256 px label: a 200 px wide title gives x = 0.5 * (256 -
			// 200) = 28.
			x = (int) (0.5f * (256 - bounds.width()));
			TextureUtils.drawTextOnto(title, labelBmp, x, 138, 56, Color.rgb(220, 240, 255));
		}
		String presents = ResourceUtil.getString2(R.string.presents);
		Rect bounds2 = TextureUtils.measureText(presents, 24.0f);
		if (bounds2 != null) {
			// The subtitle starts 80 px right of the title's x; if the title could not be
			// measured, x stays 0 and the subtitle starts at 80.
			x += 80;
			TextureUtils.drawTextOnto(presents, labelBmp, x, 178, 24, Color.rgb(0xff, 0xf4, 0xbf));
		}
		BitmapTexture texture = new BitmapTexture(
			new Bitmap[]{labelBmp}, ambient, diffuse,
			specular, 1f, true);
		logo = ShapeFactory.createImposter(transform,
			ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT),
			texture, 1.4f, 0.7f, false);
		// Pooled objects are returned only after the imposter has been built from the transform.
		pool.release(position);
		pool.release(transform);
		GameActivity.getInstance().loadSavedGame();
		SoundManager.getInstance().preload();
	}

	@Override
	public void draw(RenderSurface surface, Camera camera) {
		if (skybox != null) {
			skybox.drawWithShader(surface, camera, null);
		}
	}

	@Override
	public void drawOverlay(RenderSurface surface, Camera camera) {
		if (logo != null) {
			logo.drawWithShader(surface, camera, null);
		}
	}

	@Override
	public void release(RenderSurface surface) {
		// Walking backwards lets removal by index leave the unvisited entries in place.
		for (int idx = controllers.size() - 1; idx > -1; idx--) {
			Group node = controllers.remove(idx);
			if (node != null) {
				List<SceneItem> sceneItems = node.collectItems(surface);
				if (sceneItems != null) {
					for (int i = 0; i < sceneItems.size(); i++) {
						surface.enqueueRemove(sceneItems.get(i));
					}
					sceneItems.clear();
				}
			}
		}
		for (int idx = nodes.size() - 1; idx > -1; idx--) {
			SceneItem node = nodes.remove(idx);
			if (node != null) {
				surface.enqueueRemove(node);
			}
		}
		if (skybox != null) {
			// Nulling after release makes draw and drawOverlay skip the freed items.
			skybox.release(surface);
			skybox = null;
		}
		if (logo != null) {
			logo.release(surface);
			logo = null;
		}
	}

	@Override
	public void updateGroups(RenderSurface surface) {
		// Finished groups are removed by object, and their items are enqueued for removal only
		// when that removal succeeds.
		for (int idx = controllers.size() - 1; idx > -1; idx--) {
			Group node = controllers.get(idx);
			if (node.isFinished()) {
				if (controllers.remove(node)) {
					List<SceneItem> sceneItems = node.getItems();
					if (sceneItems != null) {
						for (int i = 0; i < sceneItems.size(); i++) {
							surface.enqueueRemove(sceneItems.get(i));
						}
					}
				}
			} else {
				// Groups that are not finished stay in the list and are drawn instead of removed.
				node.draw(surface);
			}
		}
	}

	@Override
	public boolean acceptsInput() {
		return false;
	}

	@Override
	public void setPickRay(Vector3f origin, Vector3f direction) {
	}

	@Override
	public void onMissileLaunched() {
	}
}
