/*
 * Help page 6, built like the other help pages: one text panel drawn over the base level.
 * initialize renders three help strings onto a 256x128 bitmap and makes a camera-independent
 * imposter from it, slightly lower than on page five. drawOverlay draws the panel and then the
 * base overlay. reset unloads and re-shades the panel. release calls onEmpty, which frees the
 * panel and nulls the field.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import javax.vecmath.Vector3f;

/**
 * Displays page six of the help walkthrough.
 */
public class HelpPageSix extends CubeLevel {

    /**
     * Panel created in initialize; null until then and after onEmpty, so every use is guarded by a
     * null check.
     */
    private SceneItem helpPanel;

    public HelpPageSix(final int resourceId) {
        super(6, resourceId);
    }

    @Override
    public void reset() {
        super.reset();
        // Only a live panel is touched: its model data is unloaded and the CAMERA_INDIPENDENT
        // program it was built with is assigned again.
        if (helpPanel != null) {
            helpPanel.getDrawable().getModel().onUnload();
            helpPanel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
    }

    @Override
    public void initialize(final RenderSurface surface) {
        super.initialize(surface);

        // Pooled objects are borrowed here and handed back at the end of initialize.
        final ObjectPool pool = ObjectPool.getInstance();
        final Vector3f worldPosition = pool.obtainVector();
        Transform transform = pool.obtainTransform();
        final float color[] = new float[] { 0.5f, 0.5f, 0.5f };

        // Add imposter cube to show help text
        worldPosition.set(-4.3f, -0.5f, -10.0f);
        // Text lines are drawn at x 8 with size 18 on baselines 44, 70 and 96, which spaces them
        // 26 pixels apart on the 128-pixel-high bitmap.
        Bitmap bitmap = TextureUtils.resizeBitmap(null, 256, 128);
        TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help6_1), bitmap, 8, 44, 18, Color.WHITE);
        TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help6_2), bitmap, 8, 70, 18, Color.WHITE);
        TextureUtils.drawTextOnto(ResourceUtil.getString2(R.string.help6_3), bitmap, 8, 96, 18, Color.WHITE);
        // The result of applyTransform is kept in transform, so the object released later is the
        // one returned here.
        transform = MatrixUtils.applyTransform(transform, worldPosition, null);

        // Alpha 0.95 in diffuse; ambient takes half of each diffuse RGB channel, so 0.5 for each.
        final float diffuse[] = new float[] { 1.0f, 1.0f, 1.0f, 0.95f };
        final float ambient[] = new float[] { 0.5f * diffuse[0],
                0.5f * diffuse[1], 0.5f * diffuse[2] };
        final BitmapTexture texture = new BitmapTexture(new Bitmap[] { bitmap },
                diffuse, ambient, color, 1.0f, true);
        // The imposter is 2.0 wide and 1.0 high; it is kept in the field and drawn by drawOverlay
        // rather than added to the surface queue.
        helpPanel = ShapeFactory.createImposter(transform,
                ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.0f, 1.0f, false);


        // Released only after the imposter is built from them.
        pool.release(transform);
        pool.release(worldPosition);
    }

    @Override
    public void release(final RenderSurface surface) {
        super.release(surface);
        // onEmpty runs after the base release and frees this page's own panel.
        onEmpty(surface);
    }

    @Override
    public void drawOverlay(final RenderSurface surface, final Camera camera) {
        if (helpPanel != null) {
            helpPanel.drawWithShader(surface, camera, null);
        }
        // The base overlay comes after the help panel.
        super.drawOverlay(surface, camera);
    }

    @Override
    protected void onEmpty(RenderSurface surface) {
        if (helpPanel != null) {
            helpPanel.release(surface);
            // Nulling the field makes reset, drawOverlay and a repeated release skip the freed
            // panel.
            helpPanel = null;
        }
    }
}
