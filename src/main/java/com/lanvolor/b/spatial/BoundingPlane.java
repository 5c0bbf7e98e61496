/*
 * Plane stored as a unit normal n and offset d and tested against spheres. classify computes n·p +
 * d for the centre p and returns 0 when the whole sphere lies on the negative side, 1 when it lies
 * wholly on the positive side, and 2 when it touches or crosses the plane. set normalizes its
 * input, so that value is a true distance.
 */
package com.lanvolor.b.spatial;

public class BoundingPlane
{
    private javax.vecmath.Vector3f normal = new javax.vecmath.Vector3f(0.0f, 0.0f, 1.0f);
    private float distance = 0.0f;

    public int classify(javax.vecmath.Vector3f position, float radius)
    {
        float distance = (normal.x * position.x) +
                         (normal.y * position.y) +
                         (normal.z * position.z) + this.distance;

        // Example: normal (0,0,1), offset 0, centre z = -3 and radius 1 give -3, below -1, so the
        // result is 0.
        if (distance < -radius)
        {
            return(0);
        }
        else if (distance > radius)
        {
            return(1);
        }

        return(2);
    }

    public void normalize()
    {
        float mag = (float)Math.sqrt(normal.x * normal.x +
                                     normal.y * normal.y +
                                     normal.z * normal.z);

        // A zero-length normal leaves mag at 0, which zeroes the normal and the offset, so
        // classify then returns 2 for any radius of 0 or more.
        if (mag != 0.0f)
        {
            mag = 1.0f / mag;
        }

        normal.x *= mag;
        normal.y *= mag;
        normal.z *= mag;
        // The offset is scaled with the normal so the plane stays the same; e.g. (0,0,2) with
        // offset 4 becomes (0,0,1) with offset 2.
        distance *= mag;
    }

    public void set(float x, float y, float z, float distance)
    {
        normal.x = x;
        normal.y = y;
        normal.z = z;
        this.distance = distance;
        normalize();
    }
}
