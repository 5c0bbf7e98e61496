/*
 * Wraps a Bullet rigid body behind the BodyBase interface. Each transform call reads the body's
 * world transform into a pooled Transform, changes it, writes it back and returns the Transform to
 * the pool. getMatrix copies the transform into the inherited array in OpenGL order. Being active
 * maps to clearing the static-object collision flag. PhysicsWorld reaches the body through
 * getRigidBody to queue it for adding or removing.
 */
package com.lanvolor.render.paint;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;

import javax.vecmath.Vector3f;

public class DynamicBody extends BodyBase{

    private RigidBodyConstructionInfo constructionInfo;
    private RigidBody rigidBody;

    public DynamicBody(float mass, float size, Transform startTransform, com.bulletphysics.collision.shapes.CollisionShape collisionShape, boolean active) {
        super(size);
        com.bulletphysics.linearmath.DefaultMotionState defaultMotionState = new com.bulletphysics.linearmath.DefaultMotionState(startTransform);
        ObjectPool pool = ObjectPool.getInstance();
        Vector3f localInertia = pool.obtainVector();
        // The inertia vector is zeroed before calculateLocalInertia fills it, and it goes back to
        // the pool once the body is built.
        localInertia.set(0f, 0f, 0f);
        collisionShape.calculateLocalInertia(mass, localInertia);
        constructionInfo = new RigidBodyConstructionInfo(mass, defaultMotionState, collisionShape, localInertia);
        rigidBody = new RigidBody(constructionInfo);
        // setActive reads rigidBody, so it must run after the body is created.
        setActive(active);
        pool.release(localInertia);
    }

    @Override
    public Vector3f getTranslation(Vector3f out) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainTransform();
        rigidBody.getWorldTransform(transform);
        out.set(transform.origin);
        pool.release(transform);
        return out;
    }

    @Override
    public void release(RenderSurface ctx) {
        super.release(ctx);
        // After release, the transform, state and mass methods dereference null and throw, so the
        // body must not be used again.
        constructionInfo = null;
        rigidBody = null;
    }

    @Override
    public void setRotation(javax.vecmath.Quat4f rotation) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainTransform();
        rigidBody.getWorldTransform(transform);
        transform.setRotation(rotation);
        rigidBody.setWorldTransform(transform);
        pool.release(transform);
    }

    public void setActive(boolean active) {
        // the static-object flag is cleared to activate the body and set to deactivate it
        if(active) {
            if(rigidBody.isStaticObject()) {
                // Clears only the static bit and keeps every other collision flag.
                int flags = rigidBody.getCollisionFlags() & ~CollisionFlags.STATIC_OBJECT;
                rigidBody.setCollisionFlags(flags);
            }
        } else {
            rigidBody.setCollisionFlags(rigidBody.getCollisionFlags() | CollisionFlags.STATIC_OBJECT);
        }
    }

    @Override
    public boolean isActive() {
        return !rigidBody.isStaticObject();
    }

    @Override
    public void rotate(javax.vecmath.Quat4f rotation) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainTransform();
        rigidBody.getWorldTransform(transform);
        javax.vecmath.Quat4f transformed = pool.obtainQuaternion();
        transform.getRotation(transformed);
        // The given rotation is multiplied on the right of the current one, so it is applied in
        // the body's local frame.
        transformed.mul(rotation);
        transform.setRotation(transformed);
        rigidBody.setWorldTransform(transform);
        pool.release(transform);
        pool.release(transformed);
    }

    @Override
    public void setTranslation(Vector3f v) {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainTransform();
        rigidBody.getWorldTransform(transform);
        transform.origin.set(v);
        rigidBody.setWorldTransform(transform);
        pool.release(transform);
    }

    @Override
    public float[] getMatrix() {
        ObjectPool pool = ObjectPool.getInstance();
        Transform transform = pool.obtainTransform();
        rigidBody.getWorldTransform(transform);
        // The same inherited array is returned on every call and is overwritten by the next call,
        // so callers must copy it to keep a snapshot.
        transform.getOpenGLMatrix(matrix);
        pool.release(transform);
        return matrix;
    }

    @Override
    public float getMass() {
        // The mass is read from the rigid body and does not come from the size given to the
        // constructor.
        return constructionInfo.mass;
    }

    /**
     * Returns null after release.
     */
    public RigidBody getRigidBody() {
        return rigidBody;
    }
}
