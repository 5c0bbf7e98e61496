/*
 * Base for a body's transform state: a size, and a float array borrowed from ObjectPool that
 * subclasses fill as a 4x4 matrix. release returns the array and nulls it, so subclasses
 * overriding release must call super, and the body is unusable afterwards.
 */
package com.lanvolor.render.paint;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;

import javax.vecmath.Vector3f;

public abstract class BodyBase {

    protected float[] matrix;
    protected float size;

    public BodyBase(float size) {
        this.size = size;
        matrix = ObjectPool.getInstance().obtainFloatArray();
    }

    public abstract Vector3f getTranslation(Vector3f out);

    public void release(RenderSurface ctx) {
        ObjectPool.getInstance().release(matrix);
        matrix = null;
    }

    public abstract void setRotation(javax.vecmath.Quat4f rotation);

    public abstract boolean isActive();

    public abstract void rotate(javax.vecmath.Quat4f rotation);

    public abstract void setTranslation(Vector3f v);

    public abstract float[] getMatrix();

    public abstract float getMass();

    public float getSize() {
        return size;
    }
}
