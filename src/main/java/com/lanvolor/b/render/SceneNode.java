package com.lanvolor.b.render;

import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;

/**
 * A node of the scene that advances over time, draws and handles input events; updateGroups and
 * release both take the surface.
 */
public interface SceneNode
{
    public void reset();
    public void advance(long time);
    public void initialize(RenderSurface renderer);
    public void draw(RenderSurface renderer, Camera eye);
    public void setPickRay(javax.vecmath.Vector3f near, javax.vecmath.Vector3f far);
    public boolean handleEvent(RenderSurface renderer, com.bulletphysics.collision.dispatch.CollisionObject event);
    public boolean handleEventAt(RenderSurface renderer, com.bulletphysics.collision.dispatch.CollisionObject event,
                                 javax.vecmath.Vector3f center, javax.vecmath.Vector3f far);
    public void release(RenderSurface renderer);
    public void drawOverlay(RenderSurface renderer, Camera eye);
    public boolean acceptsInput();
    public void onMissileLaunched();
    public void updateGroups(RenderSurface renderer);
}
