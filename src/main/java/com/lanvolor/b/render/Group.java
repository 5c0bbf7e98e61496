/*
 * Abstract base for a collection of SceneItem objects that subclasses gather and draw against a
 * RenderSurface. It carries two independent flags, pending and finished, which callers set and
 * read; this class never changes them itself.
 */
package com.lanvolor.b.render;

import com.lanvolor.render.RenderSurface;

import java.util.List;

public abstract class Group
{
    private boolean pending;
    private boolean finished;
    protected List<SceneItem> items;

    public Group(List<SceneItem> items)
    {
        this.items = items;
    }

    public List<SceneItem> getItems()
    {
        return items;
    }

    public abstract List<SceneItem> collectItems(RenderSurface renderer);
    public abstract void draw(RenderSurface renderer);

    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public boolean isPending()
    {
        return pending;
    }

    public boolean isFinished()
    {
        return finished;
    }
}
