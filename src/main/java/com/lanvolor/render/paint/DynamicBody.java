package com.lanvolor.render.paint;

import com.a.b.h;
import com.a.b.i;
import com.a.d.l;
import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;

import javax.a.g;

/**
 * Body backed by a rigid body; every transform call reads the current transform into a pooled
 * object, edits it and writes it back.
 */
public class DynamicBody extends BodyBase{

    private i rigidBody;
    private h motionState;

    public DynamicBody(float mass, float size, l startTransform, com.a.a.d.e collisionShape, boolean active) {
        super(size);
        com.a.d.e defaultMotionState = new com.a.d.e(startTransform);
        ObjectPool pool = ObjectPool.getInstance();
        g localInertia = pool.obtainVector();
        localInertia.a(0f, 0f, 0f);
        // The shape fills in the local inertia for the given mass before the rigid body is built
        // from it.
        collisionShape.a(mass, localInertia);
        rigidBody = new i(mass, defaultMotionState, collisionShape, localInertia);
        motionState = new h(rigidBody);
        setActive(active);
        pool.release(localInertia);
    }

    @Override
    public g translate(g v) {
        ObjectPool pool = ObjectPool.getInstance();
        // Every pooled transform taken here must be released before return, or the pool loses an
        // entry.
        l transform = pool.obtainRay();
        motionState.a(transform);
        javax.a.c origin = transform.b;
        v.a(origin);
        pool.release(transform);
        return v;
    }

    @Override
    public void release(RenderSurface ctx) {
        super.release(ctx);
        // Only references are dropped here; the body must already be removed from the world.
        rigidBody = null;
        motionState = null;
    }

    @Override
    public void readTransform(javax.a.b body) {
        ObjectPool pool = ObjectPool.getInstance();
        l transform = pool.obtainRay();
        motionState.a(transform);
        transform.b(body);
        motionState.b(transform);
        pool.release(transform);
    }

    public void setActive(boolean active) {
        // flag bit 1 is cleared to activate the body and set to deactivate it
        if(active) {
            if(motionState.b()) {
                int flags = motionState.q() & ~1;
                motionState.d(flags);
            }
        } else {
            motionState.d(motionState.q() | 1);
        }
    }

    @Override
    public boolean isActive() {
        // Active means the state does not report the sleeping flag.
        return !motionState.b();
    }

    @Override
    public void writeTransform(javax.a.b body) {
        ObjectPool pool = ObjectPool.getInstance();
        l transform = pool.obtainRay();
        motionState.a(transform);
        javax.a.b transformed = pool.obtainBox();
        transform.a(transformed);
        // The new rotation is applied on top of the current one, unlike StaticBody which replaces
        // it.
        transformed.a(body);
        transform.b(transformed);
        motionState.b(transform);
        pool.release(transform);
        pool.release(transformed);
    }

    @Override
    public void setTranslation(g v) {
        ObjectPool pool = ObjectPool.getInstance();
        l transform = pool.obtainRay();
        motionState.a(transform);
        // Only the origin changes; the rotation is kept.
        transform.b.a((javax.a.c) v);
        motionState.b(transform);
        pool.release(transform);
    }

    @Override
    public float[] getMatrix() {
        ObjectPool pool = ObjectPool.getInstance();
        l transform = pool.obtainRay();
        motionState.a(transform);
        // The shared matrix array is refilled on each call, so callers must not keep it across
        // frames.
        transform.a(matrix);
        pool.release(transform);
        return matrix;
    }

    @Override
    public float getRadius() {
        // The radius is read from the rigid body and does not come from the size given to the
        // constructor.
        return rigidBody.a;
    }

    public h getMotionState() {
        return motionState;
    }
}
