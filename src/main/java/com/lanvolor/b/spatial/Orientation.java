package com.lanvolor.b.spatial;

import javax.a.g;

/**
 * Pairs a position with a float that Frustum.testVisibility passes to classify as the radius, so
 * it reads as a bounding-sphere size despite the name.
 */
public class Orientation {
    g position = new g();
    float angle = 0.0f;

    public g getPosition() {
        return this.position;
    }

    public void setAngle(float a) {
        this.angle = a;
    }

    public void setPosition(float x, float y, float z) {
        this.position.a = x;
        this.position.b = y;
        this.position.c = z;
    }

    public float getAngle() {
        return this.angle;
    }
}
