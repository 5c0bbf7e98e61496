package com.lanvolor.b.spatial;

import javax.vecmath.Vector3f;

/**
 * Pairs a position with a bounding-sphere radius, which Frustum.testVisibility passes to classify.
 */
public class Orientation {
    Vector3f position = new Vector3f();
    float radius = 0.0f;

    public Vector3f getPosition() {
        return this.position;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setPosition(float x, float y, float z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    public float getRadius() {
        return this.radius;
    }
}
