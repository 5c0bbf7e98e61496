/*
 * Contract for a physics backend: initialize it before stepping, queue bodies with addBody and
 * removeBody, and call shutdown when done.
 */
package com.lanvolor.render.paint;

import com.lanvolor.render.RenderSurface;

public interface WorldListener {

    public abstract void step(float delta, int pseudoSteps);

    public abstract void initialize(RenderSurface ctx);

    public abstract void addBody(BodyBase body);

    public abstract void shutdown(RenderSurface ctx);

    public abstract void removeBody(BodyBase body);

}
