/*
 * Base for effects built from pooled scene items. The first draw records the start time, and each
 * draw, the first included, passes that time to the subclass's advance until the effect is marked
 * finished. The camera draw renders the items with additive blending, then restores standard alpha
 * blending and back-face culling.
 */
package com.lanvolor.cubes3d.animation;

import android.opengl.GLES20;

import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for effects timed from their first draw. Finished effects are neither drawn nor
 * advanced.
 */
public abstract class TimedEffect extends Group {
	private long startTime;
	
	public TimedEffect() {
		super(new ArrayList<SceneItem>());
		setPending(true);
	}
	
	@Override
	public List<SceneItem> getItems() {
		return null;
	}
	
	@Override
	public List<SceneItem> collectItems(RenderSurface rs) {
		// Marking finished first stops later draws from advancing items that are being released
		// here.
		setFinished(true);
		for (int i = 0; i < items.size(); i++) {
			SceneItem item = items.get(i);
			if (item != null) {
				item.release(rs);
			}
		}
		items.clear();
		return null;
	}
	
	/**
	 * Advances the effect on each draw; startTime is the time of the first draw.
	 */
	protected abstract void advance(RenderSurface rs, long startTime);
	
	public void draw(RenderSurface rs, Camera camera) {
		// Empty or finished effects return before touching any GL state.
		if (items.size() <= 0 || isFinished()) {
			return;
		}
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// Additive blending.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		for (int i = 0; i < items.size(); i++) {
			SceneItem item = items.get(i);
			if (item != null) {
				item.drawWithShader(rs, camera, null);
			}
		}
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
	}

	@Override
	public void draw(RenderSurface rs) {
		if (isFinished()) {
			return;
		}
		if (isPending()) {
			setPending(false);
			startTime = System.currentTimeMillis();
		}
		advance(rs, startTime);
	}
}
