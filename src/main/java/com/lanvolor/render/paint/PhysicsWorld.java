/*
 * Owns a Bullet discrete dynamics world and defers body changes: addBody and removeBody only queue
 * the RigidBody, and step applies the queues before advancing the simulation. The constructor sets
 * up the collision configuration and dispatcher. initialize must run before step, castRay or
 * shutdown, because it creates the broadphase, solver and world from the surface's world size and
 * gravity.
 */
package com.lanvolor.render.paint;

import com.bulletphysics.collision.broadphase.BroadphaseInterface;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.dispatch.CollisionWorld.RayResultCallback;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.extras.gimpact.GImpactCollisionAlgorithm;
import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhysicsWorld implements WorldListener{

    private DefaultCollisionConfiguration collisionConfig;
    private com.bulletphysics.collision.dispatch.CollisionDispatcher dispatcher;
    private DiscreteDynamicsWorld world;
    private BroadphaseInterface broadphase;
    private com.bulletphysics.dynamics.constraintsolver.ConstraintSolver solver;
    private Vector<RigidBody> pendingAdd;
    private Vector<RigidBody> pendingRemove;

    public PhysicsWorld() {
        collisionConfig = new DefaultCollisionConfiguration();
        dispatcher = new com.bulletphysics.collision.dispatch.CollisionDispatcher(collisionConfig);
        // The dispatcher must be registered here before initialize builds the world that uses it.
        GImpactCollisionAlgorithm.registerAlgorithm(dispatcher);

        pendingAdd = new Vector<RigidBody>();
        pendingRemove = new Vector<RigidBody>();
    }

    @Override
    public void step(float delta, int maxSubSteps) {

        // Adds are drained first, from the end of the queue. A body queued in both lists is
        // dropped from both and neither added nor removed, whatever order the calls came in.
        while(!pendingAdd.isEmpty()) {
            RigidBody body = pendingAdd.remove(pendingAdd.size()-1);
            if(body != null && !pendingRemove.remove(body)) {
                try {
                    // Exceptions are logged and do not stop the rest of the queue or the step.
                    world.addRigidBody(body);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        while(!pendingRemove.isEmpty()) {
            RigidBody body = pendingRemove.remove(pendingRemove.size()-1);
            if(body != null && !pendingAdd.remove(body)) {
                try {
                    world.removeRigidBody(body);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // the number of sub-steps is clamped to 1..10
        try {
            // For example, 0 sub-steps runs with 1, and 25 runs with 10.
            if (maxSubSteps < 1) {
                world.stepSimulation(delta, 1);
            } else if (maxSubSteps > 10) {
                world.stepSimulation(delta, 10);
            } else {
                world.stepSimulation(delta, maxSubSteps);
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void initialize(RenderSurface ctx) {
        ObjectPool pool = ObjectPool.getInstance();
            // The broadphase bounds form a cube from -r to r on each axis; a world size of 500
            // spans 1000 units per side.
            float r = ctx.getWorldSize();
            javax.vecmath.Vector3f worldMin = pool.obtainVector();
            worldMin.set(-r, -r, -r);
            javax.vecmath.Vector3f worldMax = pool.obtainVector();
            worldMax.set(r, r, r);
            broadphase = new com.bulletphysics.collision.broadphase.AxisSweep3(worldMin, worldMax);
            solver = new SequentialImpulseConstraintSolver();
            world = new DiscreteDynamicsWorld(dispatcher, broadphase, solver, collisionConfig);
            // worldMin is reused as the argument to getGravity only after AxisSweep3 has been
            // built from it.
            world.setGravity(ctx.getGravity(worldMin));
            // Both vectors were copied into the broadphase or the world above, so they can go back
            // to the pool.
            pool.release(worldMin);
            pool.release(worldMax);
    }

    public void castRay(javax.vecmath.Vector3f from, javax.vecmath.Vector3f to, RayResultCallback callback) {
        // Requires initialize first; hits are reported only through the callback.
        world.rayTest(from, to, callback);
    }

    @Override
    public void shutdown(RenderSurface ctx) {
        // Bodies still queued stay in the pending lists.
        world.destroy();
    }

    @Override
    public void addBody(BodyBase body) {
        // Passing any BodyBase that is not a DynamicBody, such as a StaticBody, throws
        // ClassCastException.
        RigidBody rigidBody = ((DynamicBody)body).getRigidBody();
        // A body already waiting in the queue is not added twice.
        if(!pendingAdd.contains(rigidBody)) {
            pendingAdd.add(rigidBody);
        }
    }

    @Override
    public void removeBody(BodyBase body) {
        RigidBody rigidBody = ((DynamicBody)body).getRigidBody();
        if(!pendingRemove.contains(rigidBody)) {
            pendingRemove.add(rigidBody);
        }
    }
}
