/*
 * Creates and initializes the scene on the first GL surface creation, passing true since it was
 * just found null, and on later surface creations calls reinitialize on the existing scene
 * instead.
 */
package com.lanvolor.cubes3d;

import com.lanvolor.engine.BaseRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer extends BaseRenderer {

	public GameRenderer() {
		super();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		boolean created = (scene == null);
		if (scene == null) {
			scene = new GameScene(created);
			scene.initialize();
		} else {
			scene.reinitialize();
		}
	}
}
