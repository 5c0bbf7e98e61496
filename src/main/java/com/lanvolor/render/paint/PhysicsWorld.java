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

/**
 * Queues bodies for adding and removing and applies the queue at the start of each step, so
 * changes made between steps never reach the world mid-step.
 */
public class PhysicsWorld implements WorldListener{

    private DefaultCollisionConfiguration broadphase;
    private com.bulletphysics.collision.dispatch.CollisionDispatcher solver;
    private DiscreteDynamicsWorld world;
    private BroadphaseInterface bounds;
    private com.bulletphysics.dynamics.constraintsolver.ConstraintSolver collisionConfig;
    private Vector<RigidBody> pendingAdd;
    private Vector<RigidBody> pendingRemove;

    public PhysicsWorld() {
        broadphase = new DefaultCollisionConfiguration();
        solver = new com.bulletphysics.collision.dispatch.CollisionDispatcher(broadphase);
        // The solver must be registered here before initialize builds the world that uses it.
        GImpactCollisionAlgorithm.registerAlgorithm(solver);

        pendingAdd = new Vector<RigidBody>();
        pendingRemove = new Vector<RigidBody>();
    }

    @Override
    public void step(float delta, int pps) {

        // A body queued for both add and remove cancels out: it is taken out of the remove queue
        // and is not added.
        while(!pendingAdd.isEmpty()) {
            // Taking from the end avoids shifting the Vector on each removal.
            RigidBody body = pendingAdd.remove(pendingAdd.size()-1);
            if(body != null && !pendingRemove.remove(body)) {
                try {
                    world.addRigidBody(body);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        while(!pendingRemove.isEmpty()) {
            RigidBody body = pendingRemove.remove(pendingRemove.size()-1);
            // By now the add queue is empty, so this check only matters for bodies queued after
            // the add loop began.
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
            if (pps < 1) {
                world.stepSimulation(delta, 1);
            } else if (pps > 10) {
                world.stepSimulation(delta, 10);
            } else {
                world.stepSimulation(delta, pps);
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void initialize(RenderSurface ctx) {
        ObjectPool pool = ObjectPool.getInstance();
            // The world bounds form a cube reaching r on each axis; for r = 50 that is -50..50.
            float r = ctx.getUpdateInterval();
            javax.vecmath.Vector3f local = pool.obtainVector();
            local.set(-r, -r, -r);
            javax.vecmath.Vector3f r2 = pool.obtainVector();
            r2.set(r, r, r);
            bounds = new com.bulletphysics.collision.broadphase.AxisSweep3(local, r2);
            collisionConfig = new SequentialImpulseConstraintSolver();
            world = new DiscreteDynamicsWorld(solver, bounds, collisionConfig, broadphase);
            javax.vecmath.Vector3f applyMatrix = ctx.applyMatrix(local);

            world.setGravity(applyMatrix);
            // Both vectors were copied into bounds or the world above, so they can go back to the
            // pool.
            pool.release(local);
            pool.release(r2);
    }

    public void castRay(javax.vecmath.Vector3f from, javax.vecmath.Vector3f to, RayResultCallback callback) {
        world.rayTest(from, to, callback);
    }

    @Override
    public void shutdown(RenderSurface ctx) {
        world.destroy();
    }

    @Override
    public void addBody(BodyBase body) {
        // Only DynamicBody is accepted here; any other BodyBase throws ClassCastException.
        RigidBody motionState = ((DynamicBody)body).getMotionState();
        // Queuing the same body twice is a no-op.
        if(!pendingAdd.contains(motionState)) {
            pendingAdd.add(motionState);
        }
    }

    @Override
    public void removeBody(BodyBase body) {
        RigidBody motionState = ((DynamicBody)body).getMotionState();
        if(!pendingRemove.contains(motionState)) {
            pendingRemove.add(motionState);
        }
    }
}
