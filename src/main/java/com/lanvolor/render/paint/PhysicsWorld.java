package com.lanvolor.render.paint;

import com.a.a.a.g;
import com.a.a.b.ac;
import com.a.a.b.p;
import com.a.b.a.k;
import com.a.b.b_2;
import com.a.b.h;
import com.a.c.a.l;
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

    private ac broadphase;
    private com.a.a.b.c solver;
    private b_2 world;
    private g bounds;
    private com.a.b.a.b collisionConfig;
    private Vector<h> pendingAdd;
    private Vector<h> pendingRemove;

    public PhysicsWorld() {
        broadphase = new ac();
        solver = new com.a.a.b.c(broadphase);
        // The solver must be registered here before initialize builds the world that uses it.
        l.a(solver);

        pendingAdd = new Vector<h>();
        pendingRemove = new Vector<h>();
    }

    @Override
    public void step(float delta, int pps) {

        // A body queued for both add and remove cancels out: it is taken out of the remove queue
        // and is not added.
        while(!pendingAdd.isEmpty()) {
            // Taking from the end avoids shifting the Vector on each removal.
            h body = pendingAdd.remove(pendingAdd.size()-1);
            if(body != null && !pendingRemove.remove(body)) {
                try {
                    world.b(body);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        while(!pendingRemove.isEmpty()) {
            h body = pendingRemove.remove(pendingRemove.size()-1);
            // By now the add queue is empty, so this check only matters for bodies queued after
            // the add loop began.
            if(body != null && !pendingAdd.remove(body)) {
                try {
                    world.a(body);
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // the number of sub-steps is clamped to 1..10
        try {
            if (pps < 1) {
                world.a(delta, 1);
            } else if (pps > 10) {
                world.a(delta, 10);
            } else {
                world.a(delta, pps);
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
            javax.a.g local = pool.obtainVector();
            local.a(-r, -r, -r);
            javax.a.g r2 = pool.obtainVector();
            r2.a(r, r, r);
            bounds = new com.a.a.a.a_2(local, r2);
            collisionConfig = new k();
            world = new b_2(solver, bounds, collisionConfig, broadphase);
            javax.a.g applyMatrix = ctx.applyMatrix(local);

            world.a(applyMatrix);
            // Both vectors were copied into bounds or the world above, so they can go back to the
            // pool.
            pool.release(local);
            pool.release(r2);
    }

    public void castRay(javax.a.g from, javax.a.g to, p callback) {
        world.a(from, to, callback);
    }

    @Override
    public void shutdown(RenderSurface ctx) {
        world.a();
    }

    @Override
    public void addBody(BodyBase body) {
        // Only DynamicBody is accepted here; any other BodyBase throws ClassCastException.
        h motionState = ((DynamicBody)body).getMotionState();
        // Queuing the same body twice is a no-op.
        if(!pendingAdd.contains(motionState)) {
            pendingAdd.add(motionState);
        }
    }

    @Override
    public void removeBody(BodyBase body) {
        h motionState = ((DynamicBody)body).getMotionState();
        if(!pendingRemove.contains(motionState)) {
            pendingRemove.add(motionState);
        }
    }
}
