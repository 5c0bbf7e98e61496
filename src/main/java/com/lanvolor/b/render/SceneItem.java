/*
 * Binds one Renderable to a BodyBase position and forwards update, draw and release calls to them,
 * skipping a call when a part it needs is null. Octree files the item in a node, records that
 * node's index here, and sorts the item into its active or inactive list by the position's state.
 */
package com.lanvolor.b.render;

import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;

/**
 * Item placed in an Octree; nodeIndex holds the index of the node that contains it.
 */
public class SceneItem
{
    /**
     * Defaults to 0, the root's slot, until Octree sets it.
     */
    private int nodeIndex;
    protected Renderable drawable;
    protected BodyBase position;
    protected boolean translucent;
    
    public SceneItem(Renderable drawable, BodyBase position)
    {
        this(drawable, position, false);
    }

    public SceneItem(Renderable drawable, BodyBase position, boolean translucent)
    {
        this.drawable = drawable;
        this.position = position;
        this.translucent = translucent;
    }

    public void setNodeIndex(int nodeIndex)
    {
        this.nodeIndex = nodeIndex;
    }

    public void update(RenderSurface renderer)
    {
        // update only initializes the drawable; after release the drawable is null, so the call
        // does nothing.
        if (drawable != null)
        {
            drawable.initialize(renderer);
        }
    }

    public void draw(RenderSurface renderer, Camera eye)
    {
        // Both parts are needed, so an item draws nothing once it is released.
        if (drawable != null && position != null)
        {
            drawable.draw(renderer, position, eye);
        }
    }

    public void drawWithShader(RenderSurface renderer, Camera eye, Shader shader)
    {
        if (drawable != null && position != null)
        {
            drawable.drawWithShader(renderer, position, eye, shader);
        }
    }

    public void setTranslucent(boolean translucent)
    {
        this.translucent = translucent;
    }

    public void release(RenderSurface renderer)
    {
        if (drawable != null)
        {
            drawable.release(renderer);
            // Dropping the references after releasing makes a second release call do nothing.
            drawable = null;
        }

        if (position != null)
        {
            position.release(renderer);
            position = null;
        }
    }

    public int getNodeIndex() { return nodeIndex; }
    public boolean isTranslucent() { return translucent; }
    public final BodyBase getPosition() { return position; }
    public final Renderable getDrawable() { return drawable; }
}
