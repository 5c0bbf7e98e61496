/*
 * Spatial index of SceneItem objects. build lays out nodes in a flat array around the origin.
 * findNode walks from the root to the deepest node whose centre planes the item's bounding sphere
 * does not straddle, and each inserted item is listed in that node and in activeObjects or
 * inactiveObjects. Changes are queued: scheduleUpdate and scheduleRemoval only record items,
 * update applies removals, re-files moved active items and then initializes and inserts new ones,
 * and flushReleases frees removed items afterwards. The other methods read nodes, which build
 * creates.
 */
package com.lanvolor.b.spatial;

import com.lanvolor.ObjectPool;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Octree
{
    /**
     * Root at slot 0; subdivide gives every node an index equal to its slot, which update relies
     * on when it reads nodes[fo.getNodeIndex()].
     */
    OctreeNode[] nodes;
    /**
     * Items whose position was inactive at insertion; update never re-files them, and membership
     * is not re-checked if the position later becomes active.
     */
    List<SceneItem> inactiveObjects = new ArrayList<SceneItem>();
    /**
     * Items re-filed on every update call, since their position may move.
     */
    List<SceneItem> activeObjects = new ArrayList<SceneItem>();
    /**
     * Items waiting to be initialized and inserted; this and removeQueue are Vectors, whose
     * individual methods are synchronized, while the other lists are plain ArrayLists.
     */
    Vector<SceneItem> updateQueue = new Vector<SceneItem>();
    Vector<SceneItem> removeQueue = new Vector<SceneItem>();
    /**
     * Removed items whose resources are freed only later, by flushReleases or clear.
     */
    List<SceneItem> releaseQueue = new ArrayList<SceneItem>();

    /**
     * Places child number index (0..7) of parent: same size along no axis, half the parent's
     * radius, and its centre offset by dim on each axis.
     */
    private void setChildBounds(OctreeNode parent, OctreeNode child, int index)
    {
        javax.vecmath.Vector3f parentPos = parent.bounds.position;
        // 0.288676 is about 1/(2*sqrt(3)), so with radius = sqrt(3) * half side (see build) dim is
        // half the half side, the octants' centres. Example: radius 1.73205 gives dim 0.5.
        float dim = 0.288676f * parent.bounds.radius;
        javax.vecmath.Vector3f childPos = child.bounds.position;

        // Bit 0 of the index selects +x, bit 1 selects +y, bit 2 selects +z

        switch (index)
        {
            // Example: a parent at (0,0,0) with radius 1.73205 puts child 0 at (-0.5,-0.5,-0.5)
            // with radius 0.866.
            case 0:
                childPos.x = parentPos.x - dim;
                childPos.y = parentPos.y - dim;
                childPos.z = parentPos.z - dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 1:
                childPos.x = parentPos.x + dim;
                childPos.y = parentPos.y - dim;
                childPos.z = parentPos.z - dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 2:
                childPos.x = parentPos.x - dim;
                childPos.y = parentPos.y + dim;
                childPos.z = parentPos.z - dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 3:
                childPos.x = parentPos.x + dim;
                childPos.y = parentPos.y + dim;
                childPos.z = parentPos.z - dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 4:
                childPos.x = parentPos.x - dim;
                childPos.y = parentPos.y - dim;
                childPos.z = parentPos.z + dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 5:
                childPos.x = parentPos.x + dim;
                childPos.y = parentPos.y - dim;
                childPos.z = parentPos.z + dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 6:
                childPos.x = parentPos.x - dim;
                childPos.y = parentPos.y + dim;
                childPos.z = parentPos.z + dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;

            case 7:
                childPos.x = parentPos.x + dim;
                childPos.y = parentPos.y + dim;
                childPos.z = parentPos.z + dim;
                child.bounds.radius = parent.bounds.radius * 0.5f;
                break;
        }
    }

    private void removeObject(RenderSurface renderer, SceneItem obj)
    {
        // The node is found by scanning for a matching index rather than by reading nodes
        // directly; if none matches, removed stays false.
        int index = obj.getNodeIndex();
        boolean removed = false;
        OctreeNode node;

        for (int i = 0; i < nodes.length; i ++)
        {
            node = nodes[i];

            if (node != null && node.index == index)
            {
                removed = node.objects.remove(obj);
                break;
            }
        }

        // The non-short-circuit | forces inactiveObjects.remove to run; updateQueue is only touched
        // when obj was in neither list nor in its node.
        if (!activeObjects.remove(obj) && !(inactiveObjects.remove(obj) | removed))
        {
            if (!updateQueue.isEmpty())
            {
                updateQueue.remove(obj);
            }
        }

        // Release is deferred: the item's drawable and position stay usable until flushReleases
        // runs, though the item is gone from every list.
        releaseQueue.add(obj);
    }

    private void subdivide(ArrayList<OctreeNode> list, OctreeNode parent, float minSize)
    {
        // Recursion stops once a node's radius is no larger than minSize; with build's minSize
        // every call stops at the root.
        if (parent.bounds.radius > minSize)
        {
            // The parent must be the last entry in list when subdivide is called; build and the
            // recursive call below both append it just before calling, and this value is read
            // once, before any child is added.
            int parentIndex = list.size() - 1;

            for (int i = 0; i < 8; i ++)
            {
                // Each child's whole subtree is appended before its next sibling, depth first, so
                // siblings get consecutive slots only when they are leaves.
                int index = list.size();
                parent.childIndices[i] = index;
                OctreeNode child = new OctreeNode(this);
                child.parentIndex = parentIndex;
                child.index = index;
                // Depth counts down from the parent, so deeper nodes get smaller values.
                child.depth = parent.depth - 1;
                setChildBounds(parent, child, i);
                list.add(child);
                subdivide(list, child, minSize);
            }
        }
    }

    /**
     * Ignores null items and items without a position; the item goes to activeObjects when its
     * position is active, else inactiveObjects.
     */
    private void insertObject(SceneItem item)
    {
        if (item == null || item.getPosition() == null)
        {
            return;
        }

        OctreeNode node = findNode(item);

        if (node != null)
        {
            // There is no duplicate check: inserting an item twice lists it twice in its node and
            // in the active or inactive list.
            node.objects.add(item);
            item.setNodeIndex(node.index);

            if (item.getPosition().isActive())
            {
                activeObjects.add(item);
            }
            else
            {
                inactiveObjects.add(item);
            }
        }
    }

    /**
     * The same sphere test as BoundingPlane.classify, but with raw coefficients and no
     * normalization, so the value is a true distance only when (a, b, c) has unit length, as with
     * the axis normals findNode passes; 0 means wholly below, 1 wholly above, 2 touching or
     * crossing.
     */
    public int classifyPlane(float a, float b, float c, float d,
            float x, float y, float z, float radius)
    {
        float distance = (a * x) + (b * y) + (c * z) + d;

        if (distance < -radius)
        {
            return(0);
        }
        else if (distance > radius)
        {
            return(1);
        }

        return(2);
    }

    public OctreeNode findNode(SceneItem item)
    {
        OctreeNode node;
        BodyBase transform = item.getPosition();

        if (transform == null)
        {
            return(null);
        }

        ObjectPool pool = ObjectPool.getInstance();
        javax.vecmath.Vector3f pos = transform.getTranslation(pool.obtainVector());
        // getSize serves as the bounding-sphere radius for all three plane tests.
        float radius = transform.getSize();
        int index = 0;
        int l = nodes.length;
        int i = 0;

        while (i < l)
        {
            node = nodes[i];

            if (node == null)
            {
                continue;
            }

            javax.vecmath.Vector3f bPos = node.bounds.position;

            // Each test uses the axis-aligned plane through the node's centre, so the item
            // straddles it when its centre lies within radius of that centre coordinate.
            int xc = classifyPlane(1, 0, 0, -bPos.x, pos.x, pos.y, pos.z, radius);
            int yc = classifyPlane(0, 1, 0, -bPos.y, pos.x, pos.y, pos.z, radius);
            int zc = classifyPlane(0, 0, 1, -bPos.z, pos.x, pos.y, pos.z, radius);

            if (xc == 2 || yc == 2 || zc == 2)
            {
                // The item straddles one of this node's splitting planes
                pool.release(pos);
                return(node);
            }

            // Pick the child octant on the item's side of each plane
            index  = 0;

            // Example: node centre (0,0,0) and an item at (3,-2,5) with radius 1 give xc 1, yc 0
            // and zc 1, so index 1 + 4 = 5, the +x, -y, +z octant.
            if (xc != 0) index += 1; 
            if (yc != 0) index += 2;
            if (zc != 0) index += 4;

            i = node.childIndices[index];

            // -1 means this node has no children, so it is the deepest node that holds the item.
            if (i < 0)
            {
                pool.release(pos);
                return(node);
            }

            // Otherwise, keep looking
        }

        pool.release(pos);
        // Reached only when i leaves the array's range; the root is the fallback.
        return nodes[0];
    }

    /**
     * Rebuilds all nodes around the origin and re-places the items already held in inactiveObjects
     * and activeObjects.
     */
    public void build(float size)
    {
        ArrayList<OctreeNode> nodeList = new ArrayList<OctreeNode>();
        OctreeNode root = new OctreeNode(this);
        root.bounds.setPosition(0.0f, 0.0f, 0.0f);
        // size is the half side (the cube reaches -size..size, as PhysicsWorld's bounds), so
        // sqrt(3) * size is the bounding sphere's radius that Frustum tests.
        root.bounds.setRadius(1.73205f * size);
        root.index = 0;
        root.parentIndex = -1;
        root.depth = 0;
        float dim = root.bounds.radius;
        // minSize equals the root radius, so the loop below never runs and subdivide makes no
        // children: the tree is a single root node.
        float minSize = dim * 1;

        while (dim > minSize)
        {
            root.depth ++;
            dim *= 0.5f;
        }

        nodeList.add(root);
        subdivide(nodeList, root, minSize);
        nodes = nodeList.toArray(new OctreeNode[nodeList.size()]);
        // Existing list memberships are kept and only node lists and node indices are rebuilt, so
        // build never moves an item between the active and inactive lists.
        int l = inactiveObjects.size();

        for (int i = 0; i < l; i ++)
        {
            SceneItem item = inactiveObjects.get(i);

            if (item == null) { continue; }

            OctreeNode n = findNode(item);

            if (n != null)
            {
                n.objects.add(item);
                item.setNodeIndex(n.index);
            }
        }

        l = activeObjects.size();

        for (int i = 0; i < l; i ++)
        {
            SceneItem item = activeObjects.get(i);

            if (item == null) { continue; }

            OctreeNode n = findNode(item);

            if (n != null)
            {
                n.objects.add(item);
                item.setNodeIndex(n.index);
            }
        }
    }

    public void update(RenderSurface renderer)
    {
        SceneItem obj;

        // Removals run first, newest first, since items are popped from the end.
        while (!removeQueue.isEmpty())
        {
            obj = removeQueue.remove(removeQueue.size() - 1);

            if (obj == null)
            {
                continue;
            }

            // An item still waiting for insertion is just dropped from updateQueue: it never
            // enters the tree and is not put on releaseQueue.
            if (updateQueue.remove(obj))
            {
                continue;
            }

            try
            {
                removeObject(renderer, obj);
            }
            catch(Exception e)
            {
                // A failing removal is logged and the loop goes on with the next item.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
        }

        // The size is read once; nothing in this loop adds to or removes from activeObjects.
        int sz = activeObjects.size();

        for (int index = 0; index < sz; index ++)
        {
            SceneItem fo = activeObjects.get(index);

            if (fo == null) { continue; }

            OctreeNode node = findNode(fo);

            // The item is moved when findNode now gives a different node; the old node's list is
            // searched by identity from the end.
            if (node != null && node.getIndex() != fo.getNodeIndex())
            {
                // Move the item from its old node to the one that now contains it
                List<SceneItem> nodeList = nodes[fo.getNodeIndex()].getObjects();
                for (int i = nodeList.size() - 1; i > -1; i --)
                {
                    if (nodeList.get(i) == fo)
                    {
                        nodeList.remove(i); break;
                    }
                }

                fo.setNodeIndex(node.getIndex());
                node.getObjects().add(fo);
            }
        }

        // An item scheduled for both removal and update before this call was already dropped by
        // the removal loop, so it is not inserted here.
        while (!updateQueue.isEmpty())
        {
            obj = updateQueue.remove(updateQueue.size() - 1);

            // removeQueue was emptied above, so it only holds entries added while this loop runs;
            // such an item is skipped instead of inserted.
            if (obj == null || removeQueue.remove(obj))
            {
                continue;
            }

            try
            {
                // The drawable is initialized before the item is filed; if either call throws, the
                // error is logged and the item, already taken off the queue, is not requeued.
                obj.update(renderer);
                insertObject(obj);
            }
            catch(Exception e)
            {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
        }
    }

    public void updateAndCollect(RenderSurface renderer, List<Model> models)
    {
        // Pending queue work runs first, so the collected models reflect this call's removals and
        // insertions.
        update(renderer);

        SceneItem visiting;
        Model model;
        Renderable drawable;

        for (int i = 0; i < activeObjects.size(); i ++)
        {
            visiting = activeObjects.get(i);

            if (visiting == null) { continue; }

            drawable = visiting.getDrawable();

            if (drawable == null) { continue; }

            model = drawable.getModel();

            // Hidden models are left out, and contains keeps each model once; Model does not
            // override equals, so the check is by identity.
            if (model != null && !model.isHidden())
            {
                if (!models.contains(model))
                {
                    models.add(model);
                }
            }
            // Every drawable, even one whose model is hidden, gets its shader replaced on every
            // call by what ShaderHelper.shaderFor returns for its current shader.
            drawable.setShader(ShaderHelper.shaderFor(drawable.getShader()));
        }

        // Inactive items are gathered the same way, so their models are included too.
        for (int i = 0; i < inactiveObjects.size(); i ++)
        {
            visiting = inactiveObjects.get(i);

            if (visiting == null) { continue; }

            drawable = visiting.getDrawable();

            if (drawable == null) { continue; }

            model = drawable.getModel();

            if (model != null && !model.isHidden())
            {
                if (!models.contains(model))
                {
                    models.add(model);
                }
            }
            drawable.setShader(ShaderHelper.shaderFor(drawable.getShader()));
        }
    }

    public OctreeNode[] getNodes()
    {
        return nodes;
    }

    public void scheduleUpdate(SceneItem obj)
    {
        // Scheduling the same item twice before update runs queues it once.
        if (!updateQueue.contains(obj))
        {
            updateQueue.add(obj);
        }
    }

    public void flushReleases(RenderSurface renderer)
    {
        SceneItem obj;

        // SceneItem.release nulls its references, so an item queued twice is released only once.
        while (!releaseQueue.isEmpty())
        {
            obj = releaseQueue.remove(releaseQueue.size() - 1);

            if (obj == null)
            {
                continue;
            }

            obj.release(renderer);
        }

        releaseQueue.clear();
    }

    public void scheduleRemoval(SceneItem obj)
    {
        if (!removeQueue.contains(obj))
        {
            removeQueue.add(obj);
        }
    }

    /**
     * Walks nodes, so build must have run first. Items still in removeQueue are dropped without
     * being released; items in every other list and queue are released now.
     */
    public void clear(RenderSurface surface)
    {
        for (int i = 0; i < nodes.length; i ++)
        {
            nodes[i].clearObjects();
        }

        for (int i = 0; i < inactiveObjects.size(); i ++)
        {
            inactiveObjects.get(i).release(surface);
        }

        for (int i = 0; i < activeObjects.size(); i ++)
        {
            activeObjects.get(i).release(surface);
        }

        for (int i = 0; i < updateQueue.size(); i ++)
        {
            updateQueue.get(i).release(surface);
        }

        for (int i = 0; i < releaseQueue.size(); i ++)
        {
            releaseQueue.get(i).release(surface);
        }

        inactiveObjects.clear();
        activeObjects.clear();
        removeQueue.clear();
        updateQueue.clear();
        releaseQueue.clear();
    }
}
