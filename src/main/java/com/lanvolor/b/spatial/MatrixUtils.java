package com.lanvolor.b.spatial;

import com.bulletphysics.linearmath.Transform;

import java.util.Random;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Static matrix, quaternion and random helpers. Matrices are column-major float[16] as in
 * android.opengl.Matrix: element (row r, column c) is m[c * 4 + r].
 */
public class MatrixUtils {

    /**
     * One shared generator; java.util.Random is thread-safe.
     */
    private static final Random random = new Random();

    private MatrixUtils() {
    }

    /**
     * Sets t to an identity basis at origin, then to the rotation rot when one is given (null
     * keeps the identity basis). Returns t.
     */
    public static Transform applyTransform(Transform t, Vector3f origin, Quat4f rot) {
        // Clearing first drops any rotation left by an earlier user, so a null rot gives the
        // identity basis.
        t.setIdentity();
        t.origin.set(origin);
        if (rot != null) {
            t.setRotation(rot);
        }
        return t;
    }

    /**
     * Rotation of angleRad radians about axis, which is normalised here (the caller's vector is
     * not changed); a zero axis gives the identity. Returns out.
     */
    public static Quat4f setFromAxisAngle(Vector3f axis, float angleRad, Quat4f out) {
        // Dividing s by len normalises the axis without changing it. Example: axis (0, 0, 2) and
        // angle pi give s = 1/2 and out = (0, 0, 1, 0).
        float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        if (len == 0.0f) {
            out.set(0.0f, 0.0f, 0.0f, 1.0f);
            return out;
        }
        float s = (float) Math.sin(angleRad * 0.5) / len;
        out.set(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(angleRad * 0.5));
        return out;
    }

    /**
     * Rotation part of m (upper 3x3) as a unit quaternion. Returns out.
     */
    public static Quat4f matrixToQuaternion(float[] m, Quat4f out) {
        // Column-major: m01 is row 0, column 1, which is m[4].
        float m00 = m[0], m01 = m[4], m02 = m[8];
        float m10 = m[1], m11 = m[5], m12 = m[9];
        float m20 = m[2], m21 = m[6], m22 = m[10];
        float trace = m00 + m11 + m22;
        float x, y, z, w;
        // Each branch divides by the largest of 4|w|, 4|x|, 4|y|, 4|z|, so s stays well away from
        // zero. Example: the identity has trace 3, so s = 4, w = 1 and x = y = z = 0.
        if (trace > 0.0f) {
            float s = (float) Math.sqrt(trace + 1.0f) * 2.0f;
            w = 0.25f * s;
            x = (m21 - m12) / s;
            y = (m02 - m20) / s;
            z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1.0f + m00 - m11 - m22) * 2.0f;
            w = (m21 - m12) / s;
            x = 0.25f * s;
            y = (m01 + m10) / s;
            z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1.0f + m11 - m00 - m22) * 2.0f;
            w = (m02 - m20) / s;
            x = (m01 + m10) / s;
            y = 0.25f * s;
            z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1.0f + m22 - m00 - m11) * 2.0f;
            w = (m10 - m01) / s;
            x = (m02 + m20) / s;
            y = (m12 + m21) / s;
            z = 0.25f * s;
        }
        out.set(x, y, z, w);
        // Keeps the result unit length despite float rounding.
        out.normalize();
        return out;
    }

    /**
     * Writes the rotation of q (normalised on the fly) into m with a zero translation and
     * m[15] = 1.
     */
    public static void quaternionToMatrix(Quat4f q, float[] m) {
        float n = q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w;
        // s = 2/n folds normalisation into the products. A zero quaternion gives s = 0 and so the
        // identity matrix.
        float s = n > 0.0f ? 2.0f / n : 0.0f;
        float xs = q.x * s, ys = q.y * s, zs = q.z * s;
        float wx = q.w * xs, wy = q.w * ys, wz = q.w * zs;
        float xx = q.x * xs, xy = q.x * ys, xz = q.x * zs;
        float yy = q.y * ys, yz = q.y * zs, zz = q.z * zs;
        m[0] = 1.0f - (yy + zz);
        m[1] = xy + wz;
        m[2] = xz - wy;
        m[3] = 0.0f;
        m[4] = xy - wz;
        m[5] = 1.0f - (xx + zz);
        m[6] = yz + wx;
        m[7] = 0.0f;
        m[8] = xz + wy;
        m[9] = yz - wx;
        m[10] = 1.0f - (xx + yy);
        m[11] = 0.0f;
        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;
    }

    /**
     * out = a * b for 4x4 matrices; out may be b but not a.
     */
    public static void multiplyMatrices(float[] a, float[] b, float[] out) {
        // Each column of b is read into locals before that column of out is written, which is why
        // out may be b. If out were a, entries of a still needed for later columns would be
        // overwritten.
        for (int c = 0; c < 4; c++) {
            float b0 = b[c * 4];
            float b1 = b[c * 4 + 1];
            float b2 = b[c * 4 + 2];
            float b3 = b[c * 4 + 3];
            for (int r = 0; r < 4; r++) {
                out[c * 4 + r] = a[r] * b0 + a[4 + r] * b1 + a[8 + r] * b2 + a[12 + r] * b3;
            }
        }
    }

    /**
     * General 4x4 inverse by cofactors; src, tmp and dst are 16-float scratch arrays. out may be
     * m. A singular m leaves out unchanged.
     */
    public static void invertMatrix(float[] m, float[] out, float[] src, float[] tmp, float[] dst) {
        // transpose of m
        for (int i = 0; i < 4; i++) {
            // The cofactor sums below work on this transposed copy, so out may be m.
            src[i] = m[i * 4];
            src[i + 4] = m[i * 4 + 1];
            src[i + 8] = m[i * 4 + 2];
            src[i + 12] = m[i * 4 + 3];
        }
        // pairs for the first 8 cofactors
        tmp[0] = src[10] * src[15];
        tmp[1] = src[11] * src[14];
        tmp[2] = src[9] * src[15];
        tmp[3] = src[11] * src[13];
        tmp[4] = src[9] * src[14];
        tmp[5] = src[10] * src[13];
        tmp[6] = src[8] * src[15];
        tmp[7] = src[11] * src[12];
        tmp[8] = src[8] * src[14];
        tmp[9] = src[10] * src[12];
        tmp[10] = src[8] * src[13];
        tmp[11] = src[9] * src[12];
        dst[0] = tmp[0] * src[5] + tmp[3] * src[6] + tmp[4] * src[7];
        dst[0] -= tmp[1] * src[5] + tmp[2] * src[6] + tmp[5] * src[7];
        dst[1] = tmp[1] * src[4] + tmp[6] * src[6] + tmp[9] * src[7];
        dst[1] -= tmp[0] * src[4] + tmp[7] * src[6] + tmp[8] * src[7];
        dst[2] = tmp[2] * src[4] + tmp[7] * src[5] + tmp[10] * src[7];
        dst[2] -= tmp[3] * src[4] + tmp[6] * src[5] + tmp[11] * src[7];
        dst[3] = tmp[5] * src[4] + tmp[8] * src[5] + tmp[11] * src[6];
        dst[3] -= tmp[4] * src[4] + tmp[9] * src[5] + tmp[10] * src[6];
        dst[4] = tmp[1] * src[1] + tmp[2] * src[2] + tmp[5] * src[3];
        dst[4] -= tmp[0] * src[1] + tmp[3] * src[2] + tmp[4] * src[3];
        dst[5] = tmp[0] * src[0] + tmp[7] * src[2] + tmp[8] * src[3];
        dst[5] -= tmp[1] * src[0] + tmp[6] * src[2] + tmp[9] * src[3];
        dst[6] = tmp[3] * src[0] + tmp[6] * src[1] + tmp[11] * src[3];
        dst[6] -= tmp[2] * src[0] + tmp[7] * src[1] + tmp[10] * src[3];
        dst[7] = tmp[4] * src[0] + tmp[9] * src[1] + tmp[10] * src[2];
        dst[7] -= tmp[5] * src[0] + tmp[8] * src[1] + tmp[11] * src[2];
        // pairs for the second 8 cofactors
        tmp[0] = src[2] * src[7];
        tmp[1] = src[3] * src[6];
        tmp[2] = src[1] * src[7];
        tmp[3] = src[3] * src[5];
        tmp[4] = src[1] * src[6];
        tmp[5] = src[2] * src[5];
        tmp[6] = src[0] * src[7];
        tmp[7] = src[3] * src[4];
        tmp[8] = src[0] * src[6];
        tmp[9] = src[2] * src[4];
        tmp[10] = src[0] * src[5];
        tmp[11] = src[1] * src[4];
        dst[8] = tmp[0] * src[13] + tmp[3] * src[14] + tmp[4] * src[15];
        dst[8] -= tmp[1] * src[13] + tmp[2] * src[14] + tmp[5] * src[15];
        dst[9] = tmp[1] * src[12] + tmp[6] * src[14] + tmp[9] * src[15];
        dst[9] -= tmp[0] * src[12] + tmp[7] * src[14] + tmp[8] * src[15];
        dst[10] = tmp[2] * src[12] + tmp[7] * src[13] + tmp[10] * src[15];
        dst[10] -= tmp[3] * src[12] + tmp[6] * src[13] + tmp[11] * src[15];
        dst[11] = tmp[5] * src[12] + tmp[8] * src[13] + tmp[11] * src[14];
        dst[11] -= tmp[4] * src[12] + tmp[9] * src[13] + tmp[10] * src[14];
        dst[12] = tmp[2] * src[10] + tmp[5] * src[11] + tmp[1] * src[9];
        dst[12] -= tmp[4] * src[11] + tmp[0] * src[9] + tmp[3] * src[10];
        dst[13] = tmp[8] * src[11] + tmp[0] * src[8] + tmp[7] * src[10];
        dst[13] -= tmp[6] * src[10] + tmp[9] * src[11] + tmp[1] * src[8];
        dst[14] = tmp[6] * src[9] + tmp[11] * src[11] + tmp[3] * src[8];
        dst[14] -= tmp[10] * src[11] + tmp[2] * src[8] + tmp[7] * src[9];
        dst[15] = tmp[10] * src[10] + tmp[4] * src[8] + tmp[9] * src[9];
        dst[15] -= tmp[8] * src[9] + tmp[11] * src[10] + tmp[5] * src[8];
        // Expands along the first row of src against its cofactors in dst[0..3].
        float det = src[0] * dst[0] + src[1] * dst[1] + src[2] * dst[2] + src[3] * dst[3];
        // Only an exact zero counts as singular; out is then not written at all.
        if (det == 0.0f) {
            return;
        }
        // One division, then 16 multiplications.
        det = 1.0f / det;
        for (int i = 0; i < 16; i++) {
            out[i] = dst[i] * det;
        }
    }

    /**
     * Perspective projection like gluPerspective; fovyRad is the vertical field of view in
     * radians.
     */
    public static void perspectiveMatrix(float fovyRad, float aspect, float near, float far, float[] out) {
        // f = cot(fovy/2). Example: fovy = pi/2 gives f = 1, so out[0] = 1/aspect and out[5] = 1.
        float f = 1.0f / (float) Math.tan(fovyRad * 0.5);
        // near must differ from far. Example: near 1 and far 3 give out[10] = -2 and out[14] = -3,
        // which map z = -1 to depth -1 and z = -3 to +1 after the divide.
        float rangeReciprocal = 1.0f / (near - far);
        out[0] = f / aspect;
        out[1] = 0.0f;
        out[2] = 0.0f;
        out[3] = 0.0f;
        out[4] = 0.0f;
        out[5] = f;
        out[6] = 0.0f;
        out[7] = 0.0f;
        out[8] = 0.0f;
        out[9] = 0.0f;
        out[10] = (far + near) * rangeReciprocal;
        // Puts -z into w for the perspective divide.
        out[11] = -1.0f;
        out[12] = 0.0f;
        out[13] = 0.0f;
        out[14] = 2.0f * far * near * rangeReciprocal;
        out[15] = 0.0f;
    }

    /**
     * View matrix like gluLookAt; note the argument order (eye, up, center).
     */
    public static void lookAtMatrix(Vector3f eye, Vector3f up, Vector3f center, float[] out) {
        // forward
        float fx = center.x - eye.x;
        float fy = center.y - eye.y;
        float fz = center.z - eye.z;
        // eye must differ from center, and up must not be parallel to the view direction, or these
        // reciprocals divide by zero.
        float rlf = 1.0f / (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx *= rlf;
        fy *= rlf;
        fz *= rlf;
        // side = forward x up
        float sx = fy * up.z - fz * up.y;
        float sy = fz * up.x - fx * up.z;
        float sz = fx * up.y - fy * up.x;
        float rls = 1.0f / (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx *= rls;
        sy *= rls;
        sz *= rls;
        // true up = side x forward
        float ux = sy * fz - sz * fy;
        float uy = sz * fx - sx * fz;
        float uz = sx * fy - sy * fx;
        out[0] = sx;
        out[1] = ux;
        out[2] = -fx;
        out[3] = 0.0f;
        out[4] = sy;
        out[5] = uy;
        out[6] = -fy;
        out[7] = 0.0f;
        out[8] = sz;
        out[9] = uz;
        out[10] = -fz;
        out[11] = 0.0f;
        // Dotting eye with each basis row moves eye to the origin. The third row is -f, hence the
        // plain sign at out[14].
        out[12] = -(sx * eye.x + sy * eye.y + sz * eye.z);
        out[13] = -(ux * eye.x + uy * eye.y + uz * eye.z);
        out[14] = fx * eye.x + fy * eye.y + fz * eye.z;
        out[15] = 1.0f;
    }

    /**
     * out = m * in for a 4-vector; out may be in.
     */
    public static void transformHomogeneous(float[] m, Vector4f in, Vector4f out) {
        // in is copied into locals first, which is why out may be in.
        float x = in.x, y = in.y, z = in.z, w = in.w;
        out.x = m[0] * x + m[4] * y + m[8] * z + m[12] * w;
        out.y = m[1] * x + m[5] * y + m[9] * z + m[13] * w;
        out.z = m[2] * x + m[6] * y + m[10] * z + m[14] * w;
        out.w = m[3] * x + m[7] * y + m[11] * z + m[15] * w;
    }

    /**
     * out4 = m * (p, 1).
     */
    public static void transformPointToArray(float[] m, Vector3f p, float[] out4) {
        // The point gets w = 1, and out4[3] is not divided out.
        float x = p.x, y = p.y, z = p.z;
        out4[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
        out4[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
        out4[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
        out4[3] = m[3] * x + m[7] * y + m[11] * z + m[15];
    }

    /**
     * Rotates in by q (q in q^-1, q normalised on the fly) into out; out may be in.
     */
    public static void transformPoint(Quat4f q, Vector3f in, Vector3f out) {
        float n = q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w;
        // Same normalisation as quaternionToMatrix; a zero quaternion leaves the point unchanged.
        float s = n > 0.0f ? 2.0f / n : 0.0f;
        float xs = q.x * s, ys = q.y * s, zs = q.z * s;
        float wx = q.w * xs, wy = q.w * ys, wz = q.w * zs;
        float xx = q.x * xs, xy = q.x * ys, xz = q.x * zs;
        float yy = q.y * ys, yz = q.y * zs, zz = q.z * zs;
        float x = in.x, y = in.y, z = in.z;
        out.x = (1.0f - (yy + zz)) * x + (xy - wz) * y + (xz + wy) * z;
        out.y = (xy + wz) * x + (1.0f - (xx + zz)) * y + (yz - wx) * z;
        out.z = (xz - wy) * x + (yz + wx) * y + (1.0f - (xx + yy)) * z;
    }

    /**
     * Fits y(t) = a t^2 + b t + c and z(t) likewise through p0 = (t0, y0, z0) and
     * p1 = (t1, y1, z1) with zero slope at t0 (the path starts level and accelerates), writing
     * (a, b, c) into coefY and coefZ.
     */
    public static void solveQuadraticCoefficients(Vector3f p0, Vector3f p1, Vector3f coefY, Vector3f coefZ) {
        // The fit is y = a(t - t0)^2 + y0, with a = (y1 - y0)/dt^2, b = -2 a t0 and c = a t0^2 +
        // y0. Example: p0 = (1, 0, 0) and p1 = (3, 8, 4) give coefY = (2, -4, 2) and coefZ = (1,
        // -2, 1).
        float t0 = p0.x;
        float dt = p1.x - p0.x;
        // p0.x and p1.x must differ, or this divides by zero.
        float inv = 1.0f / (dt * dt);
        float a = (p1.y - p0.y) * inv;
        coefY.set(a, -2.0f * a * t0, a * t0 * t0 + p0.y);
        a = (p1.z - p0.z) * inv;
        coefZ.set(a, -2.0f * a * t0, a * t0 * t0 + p0.z);
    }

    /**
     * Uniform integer in [0, n).
     */
    public static int randomIndex(int n) {
        // nextInt throws IllegalArgumentException when n is zero or negative.
        return random.nextInt(n);
    }

    /**
     * Uniform float in [-1, 1].
     */
    public static float randomSigned() {
        // nextFloat is in [0, 1), so 0 gives -1 and values near 1 give just under 1.
        return 2.0f * random.nextFloat() - 1.0f;
    }
}
