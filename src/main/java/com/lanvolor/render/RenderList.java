/*
 * Builds per-frame draw lists from an octree and draws them. collectVisible tests the flattened
 * node array against the camera frustum and gathers visible nodes that hold items. traverse then
 * sorts those items by squared distance to the eye into a non-translucent front list and a
 * translucent back list. update draws front items nearest first and back items farthest first, and
 * render redraws whatever the last update built. All three lists only grow until clear() empties
 * them, so items from earlier frames remain unless clear() runs before update.
 */
package com.lanvolor.render;

import com.lanvolor.ObjectPool;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.Frustum;
import com.lanvolor.b.spatial.Octree;
import com.lanvolor.b.spatial.OctreeNode;
import com.lanvolor.b.spatial.Visibility;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class RenderList {

	List<OctreeNode> visibleNodes=new ArrayList<OctreeNode>();
	List<SceneItem> frontItems=new ArrayList<SceneItem>();
	List<SceneItem> backItems=new ArrayList<SceneItem>();
	
	/**
	 * Relies on each node being followed in the array by its whole subtree, so a node's visibility
	 * settles its descendants without testing them; only PARTLY_VISIBLE lets the loop go on to
	 * test its children one by one.
	 */
	private final void collectVisible(Frustum frustum,Octree octree,OctreeNode[] nodes) {
		int len=nodes.length;
		for(int i=0;i<len;i++) {
			OctreeNode node=nodes[i];
			if(node==null) continue;	
			List<SceneItem> items=node.getObjects();
			Visibility v=frustum.testVisibility(node.getBounds());
			node.setVisibility(v);
			if(v==Visibility.NOT_VISIBLE) {
				// number of descendant nodes that follow this node in the flattened tree
				int lvl=node.getDepth();	
				int ctr=0;
				while(lvl>0) {
					// Math.pow yields a double, and the compound assignment truncates it back to
					// int; depth 2 gives 64+8=72 skipped entries, and depth 0 gives none.
					ctr += Math.pow(8, lvl);
					lvl--;
				}
				
				for(int k=0;k<ctr;k++) {
					i++;
					// Guards the end of the array when a subtree count runs past it.
					if(i<len) {					
						OctreeNode n=nodes[i];
						if(n!=null) n.setVisibility(Visibility.NOT_VISIBLE);
					}
				}
			}else if(v==Visibility.FULLY_VISIBLE) {
				// Empty nodes are still tested and marked but are never queued for drawing.
				if(items.size()>0) visibleNodes.add(node);
				int lvl=node.getDepth();			
				int ctr=0;
				while(lvl>0) {
					ctr += Math.pow(8, lvl);
					lvl--;
				}
				
				for(int k=0;k<ctr;k++) {
					i++;
					if(i<len) {					
						OctreeNode n=nodes[i];
						// A descendant is added when it holds items itself, as its ancestor is.
						if(n!=null&&n.getObjects().size()>0) {
							// Descendants get FULLY_VISIBLE without a frustum test; null or empty
							// ones keep whatever visibility they already had.
							n.setVisibility(Visibility.FULLY_VISIBLE);
							visibleNodes.add(n);
						}
					}
				}				
			}else if(v==Visibility.PARTLY_VISIBLE) {		
				// Children are not skipped here, so the following iterations test each of them.
				if(items.size()>0) {
					visibleNodes.add(node);
				}
			}			
		
		}
	}
	
	// inserts the item sorted by its distance to the given point
	private final void insertFront(SceneItem o,Vector3f offset) {		
		// Keeps frontItems ascending by squared distance: the item goes before the first entry
		// farther away, or before an equally distant one of smaller size. A new item at 4 among
		// [1,9]: 4-1=3 continues, 4-9=-5 inserts at index 1, giving [1,4,9].
		boolean inserted=false;
		// Items without a position are never listed, so they are never drawn.
		if(o.getPosition()==null) return;		
		ObjectPool objectPool=ObjectPool.getInstance();
		Vector3f toItem=objectPool.obtainVector();
		Vector3f itemPos=o.getPosition().getTranslation(objectPool.obtainVector());
		toItem.sub(itemPos,offset);
		
		Vector3f otherPos=objectPool.obtainVector();
		Vector3f distances=objectPool.obtainVector();
		
		// The new item's measure is held in distances.x and each existing item's in distances.y, so
		// their difference in distances.z decides the insertion index.
		distances.set(toItem.lengthSquared(),0,0);
		for(int i=0;i<frontItems.size();i++) {
			SceneItem fr=frontItems.get(i);
			// Entries lacking a position are stepped over and do not bound the insertion point.
			if(fr==null||fr.getPosition()==null) continue;			
			toItem.sub(fr.getPosition().getTranslation(otherPos),offset);			
			distances.y=toItem.lengthSquared();
			
			distances.z=distances.x-distances.y;
			
			if(distances.z<0) {				
				frontItems.add(i,o);inserted=true;break;
			}else if(distances.z==0&&o.getPosition().getSize()>fr.getPosition().getSize()) {				
				frontItems.add(i,o);inserted=true;break;
			}else continue;
			
		}
		if(!inserted) {			
			frontItems.add(o);
		}
		// Each of the four pooled vectors obtained past the null check is released here.
		objectPool.release(toItem);
		objectPool.release(itemPos);
		objectPool.release(otherPos);
		objectPool.release(distances);
		
	}
	
	/**
	 * Same ascending order as insertFront, but ties put the smaller item first; because the back
	 * list is drawn in reverse, larger items among equals are drawn first in both lists.
	 */
	private final void insertBack(SceneItem o,Vector3f offset) {		
		boolean inserted=false;
		if(o.getPosition()==null) return;		
		ObjectPool objectPool=ObjectPool.getInstance();
		Vector3f toItem=objectPool.obtainVector();
		Vector3f itemPos=o.getPosition().getTranslation(objectPool.obtainVector());
		toItem.sub(itemPos,offset);
		
		Vector3f otherPos=objectPool.obtainVector();
		Vector3f distances=objectPool.obtainVector();
		
		distances.set(toItem.lengthSquared(),0,0);		
		for(int i=0;i<backItems.size();i++) {
			SceneItem fr=backItems.get(i);
			if(fr==null||fr.getPosition()==null) continue;			
			toItem.sub(fr.getPosition().getTranslation(otherPos),offset);			
			distances.y=toItem.lengthSquared();
			distances.z=distances.x-distances.y;
			
			if(distances.z<0) {				
				backItems.add(i,o);inserted=true;break;
			}else if(distances.z==0&&o.getPosition().getSize()<fr.getPosition().getSize()) {				
				backItems.add(i,o);inserted=true;break;
			}else continue;			
		}
		if(!inserted) {			
			backItems.add(o);
		}
		objectPool.release(toItem);
		objectPool.release(itemPos);
		objectPool.release(otherPos);
		objectPool.release(distances);		
	}
	
	
	/**
	 * Fills the front and back lists from scratch; both are measured against the
	 * camera's eye position.
	 */
	private void traverse(RenderSurface surface,Camera camera) {				
		Frustum camFrustum=camera.getFrustum();
		Octree octree=surface.getOctree();
		// The octree is updated for the surface before its node array is read.
		octree.update(surface);
		collectVisible(camFrustum,octree,octree.getNodes());
		Vector3f eye=surface.getCamera().getEye();
		int len=visibleNodes.size();
		for(int i=0;i<len;i++) {
			OctreeNode n=visibleNodes.get(i);
			if(n==null) continue;
			
			List<SceneItem> items=n.getObjects();
			int itemsLen=items.size();
			// Fully visible nodes skip per-item frustum tests; isTranslucent() only picks the back
			// or front list.
			if(n.getVisibility()==Visibility.FULLY_VISIBLE) {				
				for(int j=0;j<itemsLen;j++) {	
					SceneItem si=items.get(j);
					if(si!=null)
					if(si.isTranslucent()) {						
						insertBack(si,eye);						
					}else {
						insertFront(si,eye);
					}
				}
			}else if(n.getVisibility()==Visibility.PARTLY_VISIBLE) {
				for(int j=0;j<itemsLen;j++) { 					
					SceneItem si=items.get(j);					
					// Each item in a partly visible node is tested on its own, and only
					// NOT_VISIBLE ones are dropped.
					if(si!=null&&camFrustum.testNodeVisibility(si)!=Visibility.NOT_VISIBLE) {
						if(si.isTranslucent()) {							
							insertBack(si,eye);							
						}else {
							insertFront(si,eye);
						}
					}					
				}
			}				
		}		
	}
	
	public void clear(RenderSurface surface) {		
		visibleNodes.clear();
		frontItems.clear();
		backItems.clear();		
	}

	/**
	 * Rebuilds the lists and draws them: the front list nearest first, then the back list from its
	 * end, so farther translucent items come before nearer ones.
	 */
	public void update(RenderSurface surface,Camera camera) {
	 	traverse(surface,camera);
	 	int len=frontItems.size();
	 	
		for(int i=0;i<len;i++) {
			SceneItem item=frontItems.get(i);			
			if(item==null) continue;						
			item.draw(surface,camera);
		}		
		
		for(int i=backItems.size()-1;i>-1;i--) {
			SceneItem item=backItems.get(i);			
			if(item==null) continue;						
			item.draw(surface,camera);
		}		
	}
	
	/**
	 * Draws the lists as the last update left them, without traversing again; drawFrame passes a
	 * null shader here.
	 */
	public void render(RenderSurface surface,Camera camera,Shader shader) {		
		int len= frontItems.size();
		for(int i=0;i<len;i++) {
			SceneItem item=frontItems.get(i);
			if(item==null) continue;
			
			item.drawWithShader(surface,camera,shader);
		}		
		
		for(int i=backItems.size()-1;i>-1;i--) {
			SceneItem item=backItems.get(i);
			if(item==null) continue;
			
			item.drawWithShader(surface,camera,shader);
		}		
	}
	
	
}
