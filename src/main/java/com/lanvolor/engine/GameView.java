package com.lanvolor.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.lanvolor.cubes3d.GameRenderer;

/**
 * The GL ES 2.0 view that shows the game; it keeps its renderer so the scene can be reached.
 */
public class GameView extends GLSurfaceView {

    protected GameRenderer renderer;

    public GameView(Context context, boolean pickingEnabled) {
        super(context);
        // Must come before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion(2);
    }

    public void setRenderer(GameRenderer renderer) {
        this.renderer = renderer;
        super.setRenderer(renderer);
    }

    public GameRenderer getRenderer() {
        return renderer;
    }

    /** The scene stops updating while the view is paused; the first resume comes before any scene. */
    @Override
    public void onPause() {
        super.onPause();
        // The scene is created with the surface on the GL thread, so until then getScene returns
        // null.
        if (renderer != null && renderer.getScene() != null) {
            renderer.getScene().pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (renderer != null && renderer.getScene() != null) {
            renderer.getScene().resume();
        }
    }
}
