package com.lanvolor;

import com.bulletphysics.linearmath.Transform;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Free lists of scratch math objects shared by the GL thread and the render thread. An object
 * taken with obtain* holds old values until the caller sets it; release gives it back.
 */
public class ObjectPool {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ObjectPool instance = new ObjectPool();

    private final FreeList<Vector3f> vectors = new FreeList<Vector3f>();
    private final FreeList<Quat4f> quaternions = new FreeList<Quat4f>();
    private final FreeList<Vector4f> vector4s = new FreeList<Vector4f>();
    private final FreeList<Transform> transforms = new FreeList<Transform>();
    private final FreeList<float[]> floatArrays = new FreeList<float[]>();

    private ObjectPool() {
    }

    public static ObjectPool getInstance() {
        return instance;
    }

    /**
     * Every obtain and release locks the pool because both threads share these free lists.
     */
    public synchronized Vector3f obtainVector() {
        Vector3f v = vectors.take();
        return v != null ? v : new Vector3f();
    }

    public synchronized Quat4f obtainQuaternion() {
        Quat4f q = quaternions.take();
        // A new quaternion starts as the identity; a reused one keeps its last values.
        return q != null ? q : new Quat4f(0.0f, 0.0f, 0.0f, 1.0f);
    }

    public synchronized Vector4f obtainVector4() {
        Vector4f v = vector4s.take();
        return v != null ? v : new Vector4f();
    }

    public synchronized Transform obtainTransform() {
        Transform t = transforms.take();
        if (t == null) {
            t = new Transform();
            // Only a new transform is set to identity; a reused one keeps its last values.
            t.setIdentity();
        }
        return t;
    }

    public synchronized float[] obtainFloatArray() {
        float[] a = floatArrays.take();
        // A new array holds one 4x4 matrix; a reused one is whatever array was released.
        return a != null ? a : new float[16];
    }

    public synchronized void release(Vector3f v) {
        vectors.put(v);
    }

    public synchronized void release(Quat4f q) {
        quaternions.put(q);
    }

    public synchronized void release(Vector4f v) {
        vector4s.put(v);
    }

    public synchronized void release(Transform t) {
        transforms.put(t);
    }

    public synchronized void release(float[] a) {
        floatArrays.put(a);
    }

    /**
     * Stack of free objects; an object already on it (by identity, not equals) is not added
     * twice, so a double release cannot hand one object out to two users.
     */
    private static class FreeList<T> {
        private final ArrayList<T> items = new ArrayList<T>();
        private final IdentityHashMap<T, Boolean> members = new IdentityHashMap<T, Boolean>();

        T take() {
            int n = items.size();
            if (n == 0) {
                return null;
            }
            // Taking from the end keeps removal cheap and hands out the most recently released
            // object first.
            T o = items.remove(n - 1);
            members.remove(o);
            return o;
        }

        void put(T o) {
            // A null is ignored. Identity matching means two distinct objects with equal values
            // are both kept.
            if (o == null || members.containsKey(o)) {
                return;
            }
            members.put(o, Boolean.TRUE);
            items.add(o);
        }
    }
}
