/*
 * Node record that Octree fills in through package-private fields. index is the node's slot in
 * Octree's array and parentIndex its parent's slot. childIndices holds the slots of its eight
 * octant children in setChildBounds' bit order, with -1 marking none. bounds holds the centre and
 * radius, and objects lists the items filed here.
 */
package com.lanvolor.b.spatial;

import com.lanvolor.b.render.SceneItem;

import java.util.ArrayList;
import java.util.List;

public class OctreeNode
{
    final Octree octree;
    int parentIndex;
    int index;
    int depth;
    Visibility visibility;
    int[] childIndices;
    Orientation bounds;
    List<SceneItem> objects;

    public OctreeNode(Octree octree)
    {
        this.octree = octree;
        this.parentIndex = -1;
        // -1 until Octree assigns the node a slot.
        this.index = -1;
        this.depth = 0;
        // Starts NOT_VISIBLE; in this class only setVisibility changes it.
        this.visibility = Visibility.NOT_VISIBLE;

        this.childIndices = new int[8];
        this.childIndices[0] = -1;
        this.childIndices[1] = -1;
        this.childIndices[2] = -1;
        this.childIndices[3] = -1;
        this.childIndices[4] = -1;
        this.childIndices[5] = -1;
        this.childIndices[6] = -1;
        this.childIndices[7] = -1;

        this.bounds = new Orientation();
        this.objects = new ArrayList<SceneItem>();
    }

    public List<SceneItem> getObjects()
    {
        return(objects);
    }

    public void setVisibility(Visibility vis)
    {
        this.visibility = vis;
    }

    public Orientation getBounds()
    {
        return(bounds);
    }

    public int getIndex()
    {
        return(index);
    }

    public int getDepth()
    {
        return(depth);
    }

    public Visibility getVisibility()
    {
        return(visibility);
    }

    public void clearObjects()
    {
        objects.clear();
    }
}
