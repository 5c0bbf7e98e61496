package com.lanvolor.b.render;

import com.lanvolor.render.RenderSurface;

import java.util.List;

/**
 * Items drawn together; subclasses decide which to collect and how to draw them.
 */
public abstract class Group
{
    private boolean visible;
    private boolean selected;
    /**
     * The list passed in is kept and shared, not copied.
     */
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

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isSelected()
    {
        return selected;
    }
}
