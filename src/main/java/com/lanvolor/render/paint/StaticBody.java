package com.lanvolor.render.paint;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.spatial.MatrixUtils;

import javax.vecmath.Vector3f;

/**
 * Body with its own matrix whose rotation is mirrored in a pooled quaternion and whose translation
 * lives only in elements 12..14.
 */
public class StaticBody extends BodyBase{

    private javax.vecmath.Quat4f rotation;
    private float mass;
    private boolean active;

    public StaticBody(float mass,float size, boolean active) {
        super(size);
        this.mass = mass;
        this.active=active;

        // start from the identity matrix
        matrix[10]=matrix[15]=matrix[5]=matrix[0]=1;
        matrix[4]=matrix[3]=matrix[2]=matrix[1]=0;
        matrix[9]=matrix[8]=matrix[7]=matrix[6]=0;
        matrix[14]=matrix[13]=matrix[12]=matrix[11]=0;
        ObjectPool pool = ObjectPool.getInstance();
        // The rotation quaternion comes from the pool and goes back in release, so this body must
        // be released exactly once.
        rotation = MatrixUtils.matrixToQuaternion(matrix, pool.obtainQuaternion());
    }

    @Override
    public Vector3f getTranslation(Vector3f out) {
        // Writes the translation held in matrix elements 12..14 into out and returns the same
        // vector.
        out.set(matrix[12], matrix[13], matrix[14]);
        return out;
    }

    @Override
    public void release(RenderSurface ctx) {
        super.release(ctx);
        // Returning the quaternion and nulling the field makes any later transform call fail
        // instead of touching a pooled object.
        ObjectPool.getInstance().release(rotation);
        rotation = null;
    }

    @Override
    public void setRotation(javax.vecmath.Quat4f rotation) {
        // the translation is kept while the rest of the matrix is replaced
        float x = matrix[12];
        float y = matrix[13];
        float z = matrix[14];
        MatrixUtils.quaternionToMatrix(rotation, matrix);
        // The incoming rotation is copied into the body's own quaternion so both copies stay in
        // step.
        this.rotation.set(rotation);
        matrix[12] = x;
        matrix[13] = y;
        matrix[14] = z;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void rotate(javax.vecmath.Quat4f rotation) {
        // the translation is kept while the rest of the matrix is replaced
        float x = matrix[12];
        float y = matrix[13];
        float z = matrix[14];
        this.rotation.mul(rotation);
        // The matrix is rebuilt from the stored quaternion after it takes the new value.
        MatrixUtils.quaternionToMatrix(this.rotation, matrix);
        matrix[12] = x;
        matrix[13] = y;
        matrix[14] = z;
    }

    @Override
    public void setTranslation(Vector3f v) {
        matrix[12] = v.x;
        matrix[13] = v.y;
        matrix[14] = v.z;
    }

    @Override
    public float[] getMatrix() {
        return matrix;
    }

    @Override
    public float getMass() {
        return mass;
    }
}
