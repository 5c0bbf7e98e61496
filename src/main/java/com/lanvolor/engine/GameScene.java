package com.lanvolor.engine;

import android.opengl.GLES20;

import com.lanvolor.render.RenderSurface;

import javax.vecmath.Vector3f;

/**
 * The engine's scene: a render surface that turns a tap into a pick ray and checks the GL
 * extensions it requires.
 */
public abstract class GameScene extends RenderSurface {

    protected int sceneId;

    public abstract boolean hitTest(Vector3f near, Vector3f far);

    public abstract void reloadScene();

    public abstract boolean reinitialize();

    protected abstract void drawScene();

    protected abstract String[] getRequiredExtensions();

    @Override
    protected boolean checkGl() {
        String[] required = getRequiredExtensions();
        if (required != null) {
            // glGetString needs the current GL context, so this runs on the GL thread. Names are
            // split on single spaces.
            String[] supported = GLES20.glGetString(GLES20.GL_EXTENSIONS).split(" ");
            for (int i = 0; i < required.length; i++) {
                requireExtension(supported, required[i]);
            }
        }
        // Always returns true; each required extension is handled by requireExtension.
        return true;
    }

    /**
     * The tap: the screen point becomes a ray from the near to the far plane. The view-space ends
     * go to the listener (the arcade HUD), the world-space ends to hitTest. Like the other input,
     * it holds the state lock so the listener is not replaced meanwhile.
     */
    @Override
    public void onTap(float x, float y) {
        Vector3f near = new Vector3f();
        Vector3f far = new Vector3f();
        Vector3f worldNear = new Vector3f();
        Vector3f worldFar = new Vector3f();
        // Held across the camera, listener and hitTest calls, so all three see one listener.
        synchronized (this) {
            camera.computeCorners(x, y, near, far, worldNear, worldFar);
            if (listener != null) {
                listener.setPickRay(near, far);
            }
            hitTest(worldNear, worldFar);
        }
    }
}
