package com.lanvolor.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the scene from the GL thread; the subclass creates the scene when the surface is created.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

    protected GameScene scene;

    public GameScene getScene() {
        return scene;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The subclass must set scene in onSurfaceCreated, which GLSurfaceView calls before
        // onSurfaceChanged and onDrawFrame.
        scene.resizeBuffer(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        scene.drawFrame();
    }
}
