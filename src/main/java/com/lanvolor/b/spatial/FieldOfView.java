/*
 * Named field-of-view angles in degrees, read by Camera through getAngle.
 */
package com.lanvolor.b.spatial;

public enum FieldOfView {
    NARROWEST(132.0f),
    NARROW(88.0f),
    NORMAL(45.0f),
    WIDE(22.0f),
    WIDEST(11.0f);
    
    private float angle;

    FieldOfView(float a) {
        this.angle = a;
    }

    public float getAngle() {
        return this.angle;
    }
}
