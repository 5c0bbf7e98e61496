/*
 * Abstract base of a rendering surface that owns the camera, physics world, octree and RenderList,
 * and hands scene changes to a RenderThread. initialize() builds these and starts the thread.
 * Afterwards other threads queue items with enqueueAdd and enqueueRemove and add tasks to
 * pendingTasks. The thread drains these under the surface's monitor, along with listener
 * notification and physics stepping. drawFrame, pause, resume, resizeBuffer and release take the
 * same monitor, so they never overlap the locked part of a loop iteration.
 */
package com.lanvolor.render;

import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.render.TexturedItem;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.Octree;
import com.lanvolor.render.paint.PhysicsWorld;
import com.lanvolor.render.paint.WorldListener;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Vector3f;

public abstract class RenderSurface {
	
	protected SceneNode listener;
	
	protected TexturedItem light; 
	protected Camera camera;
		
	protected WorldListener physicsWorld;
	protected RenderList sceneList;
	protected Octree octree;
	
	protected RenderState previousState=RenderState.NONE;
	/**
	 * Volatile because the render thread reads it; NONE and PAUSED make both the loop and
	 * drawFrame() idle.
	 */
	protected volatile RenderState state=RenderState.NONE;
			
	protected RenderThread renderThread;
	
	protected boolean redrawable=true;
	
	protected boolean active;
		
	/**
	 * Vectors, because other threads fill these while the render thread drains them.
	 */
	protected Vector<Runnable> pendingTasks=new Vector<Runnable>();
	protected Vector<SceneItem> addQueue=new Vector<SceneItem>();
	protected Vector<SceneItem> removeQueue=new Vector<SceneItem>();		
	
	protected ArrayList<Group> groups=new ArrayList<Group>();
	
	/**
	 * Returns out unchanged here.
	 */
	public Vector3f getGravity(Vector3f out) {
		return out;
	}
							
	public abstract void onTap(float x,float y);	
	
	public void onEvent(int what) {}
	
	public void resizeBuffer(int width,int height) {
		// The state lock is the surface itself, as the enum held in state changes under it.
		synchronized(this) {
			// Near and far are passed back as they are, so only the viewport size changes.
			camera.setViewport(width,height,camera.getNear(),camera.getFar());
		}
	}
	
	public abstract void showIntroScene(int nextScreen, int[] lineIds);		
	
	public void enqueueAdd(SceneItem o) {
		// The contains check keeps one queue entry per item; an item queued for both adding and
		// removal is cancelled out by the render thread.
		if(!addQueue.contains(o)) addQueue.add(o);
	}
	

	public void setActive(boolean active) {		
		this.active=active;
	}
		
	protected void requireExtension(String[] supported, String required) {		
	}
	
	protected abstract boolean checkGl();
	
	public abstract void rotateView(float dx,float dy);
	
	public void enqueueRemove(SceneItem o) {
		if(!removeQueue.contains(o)) removeQueue.add(o);
	}
	
	
	public void drawFrame() {		
		synchronized(this) {
			// Draws what the last RenderList.update sorted, with a null shader.
			if(state!=RenderState.NONE&&state!=RenderState.PAUSED) sceneList.render(this,camera,null);
		}
	}
	
	protected abstract void onInit();
	
	public void pause() {
		synchronized(this) {
			// Skipping an already paused surface keeps previousState from being overwritten with
			// PAUSED.
			if(state!=RenderState.PAUSED) {
				previousState=state;
				state=RenderState.PAUSED;
			}
		}
	}

	public void resume() {
		synchronized(this) {
			if(state==RenderState.PAUSED) {
				// NONE still leaves the loop and drawFrame idle, while previousState records
				// PAUSED.
				state= RenderState.NONE;
				previousState=RenderState.PAUSED;
			}
		}
	}
	
	public void release() {
		// Under the state lock, so a render loop iteration never runs into a half torn down
		// octree or world.
		synchronized(this) {
			if(renderThread!=null) renderThread.setRunning(false);	
			// Each step swallows its own exception so the later ones still run.
			if(octree!=null) try{ octree.clear(this);}catch(Exception e) {};
			if(physicsWorld!=null) try{physicsWorld.shutdown(this);}catch(Exception e) {};
			if(listener!=null) try{listener.release(this);}catch(Exception e) {};
		}
	}
	
	public boolean handleBack() {
		return true;
	}
	
	public abstract void showMainMenuScene();
	
	public float getWorldSize() {
		// 10000, passed to octree.build() in initialize().
		return (10*1000);
	}
	
	public boolean isActive() {
		return active;
	}
	
	public Octree getOctree() {		
		return octree;
	}
	
	public Camera getCamera() {		
		return camera;
	}	
	
	public void initialize() {
		camera=new Camera();
		
		 // The camera exists before checkGl runs, and a failed check throws before any physics
		 // world, octree or thread is made.
		 if(!checkGl()) {		 	
		 	throw(new IllegalStateException("Could not initialize OpenGL properly!!"));
		 }
		 
		 
		 physicsWorld=new PhysicsWorld();		
		 octree=new Octree();
		 octree.build(getWorldSize());
		 sceneList=new RenderList();
		 if(physicsWorld!=null) physicsWorld.initialize(this);
		 renderThread=new RenderThread(this);
		 onInit();
		 // Set before start, so the thread's first iteration already does work, since the thread
		 // idles only in NONE or PAUSED.
		 state=RenderState.INITED;
		 renderThread.start();						 
	}
	
	public boolean isRedrawable() {
		return redrawable;
	}		
	
	public TexturedItem getLight() {
		return light;
	}
	
	/**
	 * Called by RenderThread at the start of each working iteration, under the surface's monitor.
	 */
	protected void notifyListeners() {
		try {
			for(int i=0;i<groups.size();i++) {
				groups.get(i).draw(this);
			}
			// Any exception from a listener aborts the rest of this notification round; it is
			// logged as the render loop logs its own.
			if(listener!=null) listener.updateGroups(this);
		}catch(Exception e) {
			Logger.getLogger(RenderSurface.class.getName()).log(Level.SEVERE, null, e);
		}
	}
}
