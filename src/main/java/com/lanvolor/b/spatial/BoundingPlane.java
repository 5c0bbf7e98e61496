package com.lanvolor.b.spatial;

/**
 * Plane with unit normal and signed distance, defaulting to z = 0.
 */
public class BoundingPlane
{
    private javax.a.g normal = new javax.a.g(0.0f, 0.0f, 1.0f);
    private float distance = 0.0f;

    /**
     * Same 0/1/2 result as Octree.classifyPlane: behind, in front, or crossing.
     */
    public int classify(javax.a.g position, float radius)
    {
        float distance = (normal.a * position.a) +
                         (normal.b * position.b) +
                         (normal.c * position.c) + this.distance;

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
        float mag = (float)Math.sqrt(normal.a * normal.a +
                                     normal.b * normal.b +
                                     normal.c * normal.c);

        // A zero normal is left zero instead of dividing by zero.
        if (mag != 0.0f)
        {
            mag = 1.0f / mag;
        }

        normal.a *= mag;
        normal.b *= mag;
        normal.c *= mag;
        distance *= mag;
    }

    public void set(float x, float y, float z, float distance)
    {
        normal.a = x;
        normal.b = y;
        normal.c = z;
        this.distance = distance;
        normalize();
    }
}
