/*
 * Holds six clip planes taken from a combined view-projection matrix and sorts bounding spheres
 * against them. Camera calls extractPlanes whenever its matrices change. testVisibility takes the
 * sphere from an Orientation, and testNodeVisibility takes it from a SceneItem's BodyBase. Both
 * tests check the planes in the order near, far, left, right, top, bottom and stop at the first
 * plane whose classify result is 0.
 */
package com.lanvolor.b.spatial;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.b.render.SceneItem;
import javax.vecmath.Vector3f;

public class Frustum {
    public BoundingPlane near = new BoundingPlane();
    public BoundingPlane far = new BoundingPlane();
    public BoundingPlane left = new BoundingPlane();
    public BoundingPlane right = new BoundingPlane();
    public BoundingPlane top = new BoundingPlane();
    public BoundingPlane bottom = new BoundingPlane();

    /**
     * Returns NOT_VISIBLE as soon as a plane's classify yields 0. Otherwise it sums all six
     * results: a sum of exactly 6 gives FULLY_VISIBLE, and any other sum gives PARTLY_VISIBLE.
     */
    public Visibility testVisibility(Orientation orientation) {
        Vector3f p = orientation.getPosition();
        float r = orientation.getRadius();
        int nearCheck = this.near.classify(p, r);
        if (nearCheck == 0) {
            return Visibility.NOT_VISIBLE;
        }
        int sum = nearCheck;
        int farCheck = this.far.classify(p, r);
        if (farCheck == 0) {
            return Visibility.NOT_VISIBLE;
        }
        sum += farCheck;
        int leftCheck = this.left.classify(p, r);
        if (leftCheck == 0) {
            return Visibility.NOT_VISIBLE;
        }
        sum += leftCheck;
        int rightCheck = this.right.classify(p, r);
        if (rightCheck == 0) {
            return Visibility.NOT_VISIBLE;
        }
        sum += rightCheck;
        int topCheck = this.top.classify(p, r);
        if (topCheck == 0) {
            return Visibility.NOT_VISIBLE;
        }
        sum += topCheck;
        int bottomCheck = this.bottom.classify(p, r);
        if (bottomCheck == 0) {
            return Visibility.NOT_VISIBLE;
        }
        return sum + bottomCheck == 6 ? Visibility.FULLY_VISIBLE : Visibility.PARTLY_VISIBLE;
    }

    /**
     * Same test as testVisibility, using the BodyBase translation as the centre and getSize as the
     * radius. A node with no BodyBase is reported NOT_VISIBLE before anything is taken from the
     * pool.
     */
    public Visibility testNodeVisibility(SceneItem node) {
        BodyBase aabb = node.getPosition();
        if (aabb == null) {
            return Visibility.NOT_VISIBLE;
        }
        ObjectPool pool = ObjectPool.getInstance();
        // The pooled vector goes back to the pool on every return.
        Vector3f p = aabb.getTranslation(pool.obtainVector());
        float r = aabb.getSize();
        int nearCheck = this.near.classify(p, r);
        if (nearCheck == 0) {
            pool.release(p);
            return Visibility.NOT_VISIBLE;
        }
        int sum = nearCheck;
        int farCheck = this.far.classify(p, r);
        if (farCheck == 0) {
            pool.release(p);
            return Visibility.NOT_VISIBLE;
        }
        sum += farCheck;
        int leftCheck = this.left.classify(p, r);
        if (leftCheck == 0) {
            pool.release(p);
            return Visibility.NOT_VISIBLE;
        }
        sum += leftCheck;
        int rightCheck = this.right.classify(p, r);
        if (rightCheck == 0) {
            pool.release(p);
            return Visibility.NOT_VISIBLE;
        }
        sum += rightCheck;
        int topCheck = this.top.classify(p, r);
        if (topCheck == 0) {
            pool.release(p);
            return Visibility.NOT_VISIBLE;
        }
        sum += topCheck;
        int bottomCheck = this.bottom.classify(p, r);
        if (bottomCheck == 0) {
            pool.release(p);
            return Visibility.NOT_VISIBLE;
        }
        pool.release(p);
        return sum + bottomCheck == 6 ? Visibility.FULLY_VISIBLE : Visibility.PARTLY_VISIBLE;
    }

    /**
     * Builds each plane from the matrix's fourth row plus or minus one of its first three rows,
     * reading column-major entries (row four is entries 3, 7, 11 and 15). Right and left use row
     * one, bottom and top use row two, and near and far use row three. The planes lie in the space
     * the matrix maps from, so with Camera's viewProjection they are in the space that modelView
     * takes as input.
     */
    public void extractPlanes(float[] combo) {
        this.right.set(combo[3] - combo[0], combo[7] - combo[4], combo[11] - combo[8], combo[15] - combo[12]);
        this.left.set(combo[3] + combo[0], combo[7] + combo[4], combo[11] + combo[8], combo[15] + combo[12]);
        this.bottom.set(combo[3] + combo[1], combo[7] + combo[5], combo[11] + combo[9], combo[15] + combo[13]);
        this.top.set(combo[3] - combo[1], combo[7] - combo[5], combo[11] - combo[9], combo[15] - combo[13]);
        this.far.set(combo[3] - combo[2], combo[7] - combo[6], combo[11] - combo[10], combo[15] - combo[14]);
        this.near.set(combo[3] + combo[2], combo[7] + combo[6], combo[11] + combo[10], combo[15] + combo[14]);
    }
}
