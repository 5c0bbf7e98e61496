/*
 * Scene item whose position is a light: the constructor moves that BodyBase to target, and
 * transform repositions it and, once setCamera has supplied a light camera, aims that camera from
 * the light toward center. updateLight turns the light's world translation into eye coordinates of
 * the given camera. It keeps the result in a four-element array that getLightPosition exposes.
 */
package com.lanvolor.b.render;

import com.lanvolor.ObjectPool;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.render.paint.BodyBase;

public class TexturedItem extends SceneItem
{
    private Camera lightCamera;
    private float[] biasMatrix = new float[] { 0.5f, 0.0f, 0.0f, 0.0f,
                                               0.0f, 0.5f, 0.0f, 0.0f,
                                               0.0f, 0.0f, 0.5f, 0.0f,
                                               0.5f, 0.5f, 0.5f, 1.0f };

    private int mapWidth = 1024;
    private int mapHeight = 1024;
    private float[] lightColor;
    private float[] lightPosition;

    public TexturedItem(Renderable drawable, BodyBase light, javax.vecmath.Vector3f target,
                        float[] lightColor, boolean translucent)
    {
        super(drawable, light, translucent);
        this.lightColor = lightColor;
        // The light is dereferenced here, so unlike SceneItem this constructor needs a non-null
        // position.
        light.setTranslation(target);
        // Allocated once; each updateLight overwrites it, so callers holding the array see later
        // values.
        lightPosition = new float[4];
    }

    public void updateLight(Camera camera)
    {
        ObjectPool pool = ObjectPool.getInstance();
        // The vector is borrowed from the shared pool and must be returned, as the release call
        // below does.
        javax.vecmath.Vector3f pos = position.getTranslation(pool.obtainVector());
        MatrixUtils.transformPointToArray(camera.getModelView(), pos, lightPosition);
        // The fourth component is set to 0.0001 whatever the transform wrote there.
        lightPosition[3] = 0.0001f;

        pool.release(pos);
    }

    public void transform(javax.vecmath.Vector3f light,
                          javax.vecmath.Vector3f up, javax.vecmath.Vector3f center)
    {
        position.setTranslation(light);

        // Without a camera, transform only moves the light.
        if (lightCamera != null)
        {
            lightCamera.lookAt(light, up, center);
        }
    }

    public float[] getLightPosition() { return lightPosition; }
    public float[] getLightColor() { return lightColor; }
    public void setCamera(Camera c) { lightCamera = c; }
}
