package com.lanvolor.b.spatial;

import javax.vecmath.Vector3f;

/**
 * Pairs a position with a float that Frustum.testVisibility passes to classify as the radius, so
 * it reads as a bounding-sphere size despite the name.
 */
public class Orientation {
    Vector3f position = new Vector3f();
    float angle = 0.0f;

    public Vector3f getPosition() {
        return this.position;
    }

    public void setAngle(float a) {
        this.angle = a;
    }

    public void setPosition(float x, float y, float z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    public float getAngle() {
        return this.angle;
    }
}
