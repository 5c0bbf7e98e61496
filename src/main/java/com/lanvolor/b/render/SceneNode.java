package com.lanvolor.b.render;

import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;

/**
 * A node of the scene that advances over time, draws and handles input events; dispose and release
 * both take the surface.
 */
public interface SceneNode
{
    public void reset();
    public void advance(long time);
    public void initialize(RenderSurface renderer);
    public void draw(RenderSurface renderer, Camera eye);
    public void setTransform(javax.a.g position, javax.a.g orientation);
    public boolean handleEvent(RenderSurface renderer, com.a.a.b.e event);
    public boolean handleEventAt(RenderSurface renderer, com.a.a.b.e event,
                                 javax.a.g center, javax.a.g far);
    public void release(RenderSurface renderer);
    public void drawOverlay(RenderSurface renderer, Camera eye);
    public boolean isDone();
    public void pause();
    public void dispose(RenderSurface renderer);
}
