/*
 * Keeps a camera's view matrix (modelView) and perspective matrix (projection), stored as 16-float
 * column-major arrays with translation in entries 12 to 14, and recomputes derived state whenever
 * either changes. Every mutator ends by calling updateViewProjection, which rebuilds
 * viewProjection and re-extracts the Frustum planes. View changes also refresh eye, right, up and
 * forward through updateEyeAndAxes. The rotation is held twice, as the quaternion transform and
 * inside modelView, and lookAt and applyTransform keep the two in step. Temporary arrays, vectors
 * and quaternions come from ObjectPool and are released before each method returns.
 */
package com.lanvolor.b.spatial;

import com.lanvolor.ObjectPool;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class Camera {
    /**
     * Scratch outputs: computeCorners rewrites both inverses on every call, and updateEyeAndAxes
     * also rewrites modelViewInverse, so their contents reflect whichever method ran last.
     */
    float[] projectionInverse = new float[16];
    float[] modelViewInverse = new float[16];
    private Frustum frustum = new Frustum();
    private Vector3f eye = new Vector3f(0.0f, 0.0f, 1.0f);
    private Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f);
    private Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
    private Vector3f forward = new Vector3f(0.0f, 0.0f, -1.0f);
    /**
     * Starts as identity; it is replaced by lookAtMatrix, or by the rotation rebuilt in
     * applyTransform.
     */
    private float[] modelView = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Stays identity until setViewport or setFieldOfView calls perspectiveMatrix.
     */
    private float[] projection = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    private float[] viewProjection = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Rotation of modelView as a quaternion; applyTransform multiplies onto it and rebuilds
     * modelView from it, so it has to match modelView's rotation.
     */
    private Quat4f transform = new Quat4f();
    private int viewportWidth;
    private int viewportHeight;
    private float invViewportWidth;
    private float invViewportHeight;
    private float aspect = 1.0f;
    /**
     * Defaults used by setFieldOfView until setViewport replaces near and far.
     */
    private float near = 0.5f;
    private float far = 768.0f;
    /**
     * In degrees; getFieldOfViewRadians converts it before each perspectiveMatrix call.
     */
    private float fieldOfView = FieldOfView.NORMAL.getAngle();

    /**
     * Writes the transpose of the inverse of the first matrix into the second, as computeMatrices
     * needs for its last output. The inverse is computed with three pooled scratch arrays. The six
     * swaps below then exchange the mirrored pairs (1,4), (2,8), (3,12), (6,9), (7,13) and
     * (11,14), which together cover all twelve off-diagonal entries of a 4x4.
     */
    private final void invertAndTranspose(float[] a_modelView3x4, float[] a_modelViewInvTranspose) {
        ObjectPool pool = ObjectPool.getInstance();
        float[] tmp_matrix4x4a = pool.obtainFloatArray();
        float[] tmp_matrix4x4b = pool.obtainFloatArray();
        float[] tmp_matrix4x4c = pool.obtainFloatArray();
        MatrixUtils.invertMatrix(a_modelView3x4, a_modelViewInvTranspose, tmp_matrix4x4a, tmp_matrix4x4b, tmp_matrix4x4c);
        // transpose the inverse in place
        float tmpXY = a_modelViewInvTranspose[4];
        a_modelViewInvTranspose[4] = a_modelViewInvTranspose[1];
        a_modelViewInvTranspose[1] = tmpXY;
        float tmpXZ = a_modelViewInvTranspose[8];
        a_modelViewInvTranspose[8] = a_modelViewInvTranspose[2];
        a_modelViewInvTranspose[2] = tmpXZ;
        float tmpXW = a_modelViewInvTranspose[12];
        a_modelViewInvTranspose[12] = a_modelViewInvTranspose[3];
        a_modelViewInvTranspose[3] = tmpXW;
        float tmpYZ = a_modelViewInvTranspose[9];
        a_modelViewInvTranspose[9] = a_modelViewInvTranspose[6];
        a_modelViewInvTranspose[6] = tmpYZ;
        float tmpYW = a_modelViewInvTranspose[13];
        a_modelViewInvTranspose[13] = a_modelViewInvTranspose[7];
        a_modelViewInvTranspose[7] = tmpYW;
        float tmpZW = a_modelViewInvTranspose[11];
        a_modelViewInvTranspose[11] = a_modelViewInvTranspose[14];
        a_modelViewInvTranspose[14] = tmpZW;
        pool.release(tmp_matrix4x4a);
        pool.release(tmp_matrix4x4b);
        pool.release(tmp_matrix4x4c);
    }

    /**
     * Reads the camera axes out of modelView's rotation. Right, up and the negated forward are its
     * first, second and third rows in column-major storage (entries 0/4/8, 1/5/9 and 2/6/10). The
     * eye is the translation column of the inverse view matrix, which maps the view-space origin
     * back to world space.
     */
    private void updateEyeAndAxes() {
        this.forward.x = -this.modelView[2];
        this.forward.y = -this.modelView[6];
        this.forward.z = -this.modelView[10];
        this.right.x = this.modelView[0];
        this.right.y = this.modelView[4];
        this.right.z = this.modelView[8];
        this.up.x = this.modelView[1];
        this.up.y = this.modelView[5];
        this.up.z = this.modelView[9];
        ObjectPool pool = ObjectPool.getInstance();
        float[] tmp_matrix4x4a = pool.obtainFloatArray();
        float[] tmp_matrix4x4b = pool.obtainFloatArray();
        float[] tmp_matrix4x4c = pool.obtainFloatArray();
        MatrixUtils.invertMatrix(this.modelView, this.modelViewInverse, tmp_matrix4x4a, tmp_matrix4x4b, tmp_matrix4x4c);
        // If the inverse's w entry is not 1, it is replaced in place by its reciprocal and used to
        // divide the translation; w = 2 with translation (4, 0, 6) gives eye (2, 0, 3).
        if (this.modelViewInverse[15] != 1.0f) {
            this.modelViewInverse[15] = 1.0f / this.modelViewInverse[15];
            this.eye.x = this.modelViewInverse[12] * this.modelViewInverse[15];
            this.eye.y = this.modelViewInverse[13] * this.modelViewInverse[15];
            this.eye.z = this.modelViewInverse[14] * this.modelViewInverse[15];
        } else {
            this.eye.x = this.modelViewInverse[12];
            this.eye.y = this.modelViewInverse[13];
            this.eye.z = this.modelViewInverse[14];
        }
        pool.release(tmp_matrix4x4a);
        pool.release(tmp_matrix4x4b);
        pool.release(tmp_matrix4x4c);
    }

    /**
     * Only lookAt needs this; applyTransform converts the other way, from quaternion to matrix.
     */
    private void updateTransform() {
        MatrixUtils.matrixToQuaternion(this.modelView, this.transform);
    }

    /**
     * viewProjection = projection × modelView. The planes are re-extracted every time, so
     * getFrustum matches the current matrices.
     */
    private void updateViewProjection() {
        MatrixUtils.multiplyMatrices(this.projection, this.modelView, this.viewProjection);
        this.frustum.extractPlanes(this.viewProjection);
    }

    public float getNear() {
        return this.near;
    }

    /**
     * Rebuilds only the projection, reusing the current aspect, near and far; modelView and the
     * eye are unchanged.
     */
    public void setFieldOfView(float fieldOfView) {
        this.fieldOfView = fieldOfView;
        MatrixUtils.perspectiveMatrix(getFieldOfViewRadians(), this.aspect, this.near, this.far, this.projection);
        updateViewProjection();
    }

    /**
     * Turns the camera by a drag of dx, dy pixels. A nonzero dx wins: the camera yaws about its up
     * axis and dy is ignored; otherwise it pitches about its right axis. The drag is divided by
     * the viewport size, and the angle is that fraction times 62.832, negated for pitch. With a
     * height of 600, a dy of 10 gives a fraction of 0.01667 and an angle of about -1.047.
     */
    public void rotateView(float dx, float dy) {
        float clamped;
        ObjectPool pool = ObjectPool.getInstance();
        Quat4f rotation = pool.obtainQuaternion();
        Vector3f axis = pool.obtainVector();
        if (dx == 0.0f) {
            float fraction = this.invViewportHeight * dy;
            // Fractions under 1e-6 in magnitude are pushed out to ±1e-6, keeping their sign. A
            // zero fraction, including dx and dy both zero, becomes +1e-6, so a small rotation is
            // still applied.
            if (Math.abs(fraction) < 1.0E-6f) {
                clamped = fraction < 0.0f ? -1.0E-6f : 1.0E-6f;
            } else {
                clamped = fraction;
            }
            axis.set(this.right);
            MatrixUtils.setFromAxisAngle(axis, clamped * (-62.832f), rotation);
            applyTransform(rotation);
        } else {
            float fraction = this.invViewportWidth * dx;
            if (Math.abs(fraction) < 1.0E-6f) {
                fraction = fraction < 0.0f ? -1.0E-6f : 1.0E-6f;
            }
            axis.set(this.up);
            MatrixUtils.setFromAxisAngle(axis, fraction * 62.832f, rotation);
            applyTransform(rotation);
        }
        pool.release(rotation);
        pool.release(axis);
    }

    /**
     * Unprojects pixel (tx, ty) to the points where its ray meets the near and far clip planes,
     * writing view-space results to n and f and world-space results to na and fa. The pixel
     * becomes normalized device coordinates with y flipped: on an 800x600 viewport, (400, 0) maps
     * to x = 0, y = 1. Both inverses are recomputed on each call from the current matrices, and
     * each transformed point is divided by its w.
     */
    public void computeCorners(float tx, float ty, Vector3f n, Vector3f f, Vector3f na, Vector3f fa) {
        ObjectPool pool = ObjectPool.getInstance();
        Vector4f position = pool.obtainVector4();
        position.x = (tx * (2.0f * this.invViewportWidth)) - 1.0f;
        position.y = 1.0f - ((ty * 2.0f) * this.invViewportHeight);
        Vector4f near_position = pool.obtainVector4();
        Vector4f far_position = pool.obtainVector4();
        // An NDC z of -1 selects the near plane of the clip volume and 1 the far plane.
        near_position.set(position.x, position.y, -1.0f, 1.0f);
        far_position.set(position.x, position.y, 1.0f, 1.0f);
        float[] tmp_matrix4x4a = pool.obtainFloatArray();
        float[] tmp_matrix4x4b = pool.obtainFloatArray();
        float[] tmp_matrix4x4c = pool.obtainFloatArray();
        MatrixUtils.invertMatrix(this.projection, this.projectionInverse, tmp_matrix4x4a, tmp_matrix4x4b, tmp_matrix4x4c);
        MatrixUtils.invertMatrix(this.modelView, this.modelViewInverse, tmp_matrix4x4a, tmp_matrix4x4b, tmp_matrix4x4c);
        Vector4f viewPoint = pool.obtainVector4();
        Vector4f worldPoint = pool.obtainVector4();
        MatrixUtils.transformHomogeneous(this.projectionInverse, near_position, viewPoint);
        // Perspective divide; position.z is only reused as scratch for 1/w after x and y are set.
        position.z = 1.0f / viewPoint.w;
        viewPoint.x *= position.z;
        viewPoint.y *= position.z;
        viewPoint.z *= position.z;
        viewPoint.w = 1.0f;
        n.x = viewPoint.x;
        n.y = viewPoint.y;
        n.z = viewPoint.z;
        // The divided view point, with w reset to 1, is the input for the world transform.
        MatrixUtils.transformHomogeneous(this.modelViewInverse, viewPoint, worldPoint);
        position.z = 1.0f / worldPoint.w;
        worldPoint.x *= position.z;
        worldPoint.y *= position.z;
        worldPoint.z *= position.z;
        worldPoint.w = 1.0f;
        na.x = worldPoint.x;
        na.y = worldPoint.y;
        na.z = worldPoint.z;
        MatrixUtils.transformHomogeneous(this.projectionInverse, far_position, viewPoint);
        position.z = 1.0f / viewPoint.w;
        viewPoint.x *= position.z;
        viewPoint.y *= position.z;
        viewPoint.z *= position.z;
        viewPoint.w = 1.0f;
        f.x = viewPoint.x;
        f.y = viewPoint.y;
        f.z = viewPoint.z;
        MatrixUtils.transformHomogeneous(this.modelViewInverse, viewPoint, worldPoint);
        position.z = 1.0f / worldPoint.w;
        worldPoint.x *= position.z;
        worldPoint.y *= position.z;
        worldPoint.z *= position.z;
        worldPoint.w = 1.0f;
        fa.x = worldPoint.x;
        fa.y = worldPoint.y;
        fa.z = worldPoint.z;
        pool.release(position);
        pool.release(near_position);
        pool.release(far_position);
        pool.release(viewPoint);
        pool.release(worldPoint);
        pool.release(tmp_matrix4x4a);
        pool.release(tmp_matrix4x4b);
        pool.release(tmp_matrix4x4c);
    }

    /**
     * Sets the viewport and clip distances, then rebuilds the projection and the frustum. aspect
     * is width over height, so 800x600 gives 1.333. A zero width or height makes the reciprocal an
     * infinity in float arithmetic rather than throwing, and that value flows into aspect and into
     * the pixel mapping in rotateView and computeCorners.
     */
    public void setViewport(int vpW, int vpH, float near, float far) {
        this.viewportWidth = vpW;
        this.viewportHeight = vpH;
        this.invViewportWidth = 1.0f / this.viewportWidth;
        this.invViewportHeight = 1.0f / this.viewportHeight;
        this.aspect = this.viewportWidth * this.invViewportHeight;
        this.far = far;
        this.near = near;
        MatrixUtils.perspectiveMatrix(getFieldOfViewRadians(), this.aspect, near, far, this.projection);
        updateViewProjection();
    }

    /**
     * Composes a rotation onto the camera: transform becomes transform × a_transform (Quat4f.mul),
     * modelView is rebuilt from it, and then eye, axes, viewProjection and frustum are refreshed.
     */
    public void applyTransform(Quat4f a_transform) {
        ObjectPool pool = ObjectPool.getInstance();
        Vector3f tmp_vecPos = pool.obtainVector();
        // quaternionToMatrix overwrites the whole matrix, so the translation is saved first and
        // written back, with entry 15 forced to 1.
        tmp_vecPos.set(this.modelView[12], this.modelView[13], this.modelView[14]);
        this.transform.mul(a_transform);
        MatrixUtils.quaternionToMatrix(this.transform, this.modelView);
        this.modelView[12] = tmp_vecPos.x;
        this.modelView[13] = tmp_vecPos.y;
        this.modelView[14] = tmp_vecPos.z;
        this.modelView[15] = 1.0f;
        updateEyeAndAxes();
        updateViewProjection();
        pool.release(tmp_vecPos);
    }

    /**
     * After lookAtMatrix replaces modelView, updateTransform must run so the quaternion matches.
     * Without it, the next applyTransform would rebuild modelView from the old rotation and lose
     * this one.
     */
    public void lookAt(Vector3f eye, Vector3f up, Vector3f center) {
        MatrixUtils.lookAtMatrix(eye, up, center, this.modelView);
        updateEyeAndAxes();
        updateTransform();
        updateViewProjection();
    }

    /**
     * Writes projection × (modelView without translation) × model to out, so the result depends on
     * the camera's rotation but not on where the eye is.
     */
    public void projectPoint(float[] model, float[] out) {
        ObjectPool pool = ObjectPool.getInstance();
        float[] tmpMatrix = pool.obtainFloatArray();
        float[] tmpModelView = pool.obtainFloatArray();
        System.arraycopy(this.modelView, 0, tmpModelView, 0, this.modelView.length);
        // drop the translation part
        tmpModelView[12] = 0.0f;
        tmpModelView[13] = 0.0f;
        tmpModelView[14] = 0.0f;
        MatrixUtils.multiplyMatrices(this.projection, tmpModelView, tmpMatrix);
        MatrixUtils.multiplyMatrices(tmpMatrix, model, out);
        pool.release(tmpMatrix);
        pool.release(tmpModelView);
    }

    /**
     * Fills the three per-object matrices for a model: modelViewProjection from the cached
     * viewProjection, then modelView, then the inverse transpose of that modelView. The modelView
     * product must come before the last step because invertAndTranspose reads a_modelView.
     */
    public void computeMatrices(float[] a_model, float[] a_modelViewProjection, float[] a_modelView, float[] a_modelViewInverseTranspose) {
        MatrixUtils.multiplyMatrices(this.viewProjection, a_model, a_modelViewProjection);
        MatrixUtils.multiplyMatrices(this.modelView, a_model, a_modelView);
        invertAndTranspose(a_modelView, a_modelViewInverseTranspose);
    }

    public float getFar() {
        return this.far;
    }

    public void transformByProjection(float[] model, float[] out) {
        MatrixUtils.multiplyMatrices(this.projection, model, out);
    }

    /**
     * Returns the live vector, not a copy: the next view change overwrites it, and edits made by
     * callers are overwritten the same way.
     */
    public Vector3f getForward() {
        return this.forward;
    }

    public void transformByViewProjection(float[] model, float[] out) {
        MatrixUtils.multiplyMatrices(this.viewProjection, model, out);
    }

    public Vector3f getEye() {
        return this.eye;
    }

    public Vector3f getUp() {
        return this.up;
    }

    public Vector3f getRight() {
        return this.right;
    }

    public Frustum getFrustum() {
        return this.frustum;
    }

    public int getViewportWidth() {
        return this.viewportWidth;
    }

    public int getViewportHeight() {
        return this.viewportHeight;
    }

    // degrees to radians
    public float getFieldOfViewRadians() {
        return this.fieldOfView * 0.017453292f;
    }

    /**
     * Returns the internal array, not a copy; writing to it bypasses updateEyeAndAxes and
     * updateViewProjection, so eye, axes and frustum no longer match it.
     */
    public float[] getModelView() {
        return this.modelView;
    }

    /**
     * Live quaternion; changing it changes what the next applyTransform composes onto.
     */
    public Quat4f getTransform() {
        return this.transform;
    }
}
