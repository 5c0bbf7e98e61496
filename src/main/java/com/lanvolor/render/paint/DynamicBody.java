package com.lanvolor.render.paint;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;

import javax.vecmath.Vector3f;

/**
 * Body backed by a rigid body; every transform call reads the current transform into a pooled
 * object, edits it and writes it back.
 */
public class DynamicBody extends BodyBase{

    private RigidBodyConstructionInfo rigidBody;
    private RigidBody motionState;

    public DynamicBody(float mass, float size, Transform startTransform, com.bulletphysics.collision.shapes.CollisionShape collisionShape, boolean active) {
        super(size);
        com.bulletphysics.linearmath.DefaultMotionState defaultMotionState = new com.bulletphysics.linearmath.DefaultMotionState(startTransform);
        ObjectPool pool = ObjectPool.getInstance();
        Vector3f localInertia = pool.obtainVector();
        localInertia.set(0f, 0f, 0f);
        // The shape fills in the local inertia for the given mass before the rigid body is built
        // from it.
        collisionShape.calculateLocalInertia(mass, localInertia);
        rigidBody = new RigidBodyConstructionInfo(mass, defaultMotionState, collisionShape, localInertia);
        motionState = new RigidBody(rigidBody);
        setActive(active);
        pool.release(localInertia);
    }

    @Override
    public Vector3f translate(Vector3f v) {
        ObjectPool pool = ObjectPool.getInstance();
        // Every pooled transform taken here must be released before return, or the pool loses an
        // entry.
        Transform transform = pool.obtainRay();
        motionState.getWorldTransform(transform);
        javax.vecmath.Tuple3f origin = transform.origin;
        v.set(origin);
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
    public void readTransform(javax.vecmath.Quat4f body) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainRay();
        motionState.getWorldTransform(transform);
        transform.setRotation(body);
        motionState.setWorldTransform(transform);
        pool.release(transform);
    }

    public void setActive(boolean active) {
        // flag bit 1 is cleared to activate the body and set to deactivate it
        if(active) {
            if(motionState.isStaticObject()) {
                int flags = motionState.getCollisionFlags() & ~1;
                motionState.setCollisionFlags(flags);
            }
        } else {
            motionState.setCollisionFlags(motionState.getCollisionFlags() | 1);
        }
    }

    @Override
    public boolean isActive() {
        // Active means the state does not report the sleeping flag.
        return !motionState.isStaticObject();
    }

    @Override
    public void writeTransform(javax.vecmath.Quat4f body) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainRay();
        motionState.getWorldTransform(transform);
        javax.vecmath.Quat4f transformed = pool.obtainBox();
        transform.getRotation(transformed);
        // The new rotation is applied on top of the current one, unlike StaticBody which replaces
        // it.
        transformed.mul(body);
        transform.setRotation(transformed);
        motionState.setWorldTransform(transform);
        pool.release(transform);
        pool.release(transformed);
    }

    @Override
    public void setTranslation(Vector3f v) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainRay();
        motionState.getWorldTransform(transform);
        // Only the origin changes; the rotation is kept.
        transform.origin.set((javax.vecmath.Tuple3f) v);
        motionState.setWorldTransform(transform);
        pool.release(transform);
    }

    @Override
    public float[] getMatrix() {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainRay();
        motionState.getWorldTransform(transform);
        // The shared matrix array is refilled on each call, so callers must not keep it across
        // frames.
        transform.getOpenGLMatrix(matrix);
        pool.release(transform);
        return matrix;
    }

    @Override
    public float getRadius() {
        // The radius is read from the rigid body and does not come from the size given to the
        // constructor.
        return rigidBody.mass;
    }

    public RigidBody getMotionState() {
        return motionState;
    }
}
