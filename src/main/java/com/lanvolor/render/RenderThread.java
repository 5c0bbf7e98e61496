package com.lanvolor.render;

import android.util.Log;

import com.lanvolor.b.render.SceneItem;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background loop of a RenderSurface.
 * Applies queued removals and additions, steps the physics world
 * and runs pending tasks, about once every 16 ms.
 */
public class RenderThread extends Thread{
	
	final RenderSurface owner;
	boolean running=true;

	public RenderThread(RenderSurface owner) {
		super();
		this.owner = owner;
	}
	
	public synchronized void setRunning(boolean running) {
		this.running = running;
	}
	
	
	public boolean hasPendingWork() {
		return owner.addQueue.size()>0||owner.removeQueue.size()>0||owner.pendingTasks.size()>0;
	}
	
	
	public synchronized boolean isRunning() {
		return running;
	}		
	
	
	@Override
	public void run()
	{
		long lastTime=-1;
		while(isRunning()) {
			try {		
				long startTime=System.currentTimeMillis();			
				boolean update=true;
				// The surface itself is the lock: state changes while it is held, so an enum
				// constant would not keep the other threads out. A loop stopped meanwhile does no
				// more work, so release never tears down what an iteration still uses.
				synchronized(owner) {
											
					if(!isRunning()||owner.state==RenderState.PAUSED||owner.state==RenderState.NONE) {
						update=false;
						lastTime=-1;
					}
					if(update&&owner.physicsWorld!=null) {
					
						// After an idle phase lastTime is -1, so the first step gets an elapsed
						// time near zero.
						long start=(lastTime==-1)?System.currentTimeMillis():lastTime;
						
						owner.notifyListeners();
						
						// Removals run before additions; an item found in both queues is dropped
						// from both and neither octree nor physics sees it.
						while(!owner.removeQueue.isEmpty()) {		
							SceneItem si=owner.removeQueue.remove(owner.removeQueue.size()-1);
							if(si!=null)
							try{
								if(!owner.addQueue.remove(si)) {
									if(owner.octree!=null) owner.octree.scheduleRemoval(si);
									owner.physicsWorld.removeBody(si.getPosition());
								}		
							}catch(Exception e) {
								Logger.getLogger(RenderSurface.class.getName()).log(Level.SEVERE, null, e);
							}
						}
											
						while(!owner.addQueue.isEmpty()) {																	
							SceneItem si=owner.addQueue.remove(owner.addQueue.size()-1);
							if(si!=null)
							try{
								if(!owner.removeQueue.remove(si)) {
									
									if(owner.octree!=null) owner.octree.scheduleUpdate(si);
									owner.physicsWorld.addBody(si.getPosition());	
								}
								
							}catch(Exception e) {
								Logger.getLogger(RenderSurface.class.getName()).log(Level.SEVERE, null, e);
							}
						}
						
						
						lastTime=System.currentTimeMillis();					
						
						// Seconds since the previous update; 16 ms gives 0.016 s and 125 times that
						// truncates to 2 substeps.
						float elapsedSeconds=0.001f*(lastTime-start);
						
						if(owner.physicsWorld!=null&&owner.isRedrawable()) owner.physicsWorld.step(elapsedSeconds, (int)(125*elapsedSeconds));
						
						while(!owner.pendingTasks.isEmpty()) {					
							Runnable r=owner.pendingTasks.remove(0);
							if(r!=null)
							try {
								r.run();
							}catch(Exception e) {
								Logger.getLogger(RenderSurface.class.getName()).log(Level.SEVERE, null, e);
							}
						}
					}
				}
				
			
				long endTime=System.currentTimeMillis();
								
				// Pads each iteration to about 16 ms; iterations that take longer do not sleep.
				long waitTime=(16+startTime)-endTime;
								
				if(waitTime>0) try {
					Thread.sleep(waitTime);
				}catch(Exception e) {}
				yield();						
			}catch(Exception e) {
				Log.e("Info", e.getMessage(), e);
				// Any unexpected exception ends the loop for good.
				break;
			}
		}
		// Queued work left when the loop stops is discarded.
		owner.pendingTasks.clear();
		owner.removeQueue.clear();
		owner.addQueue.clear();
	}
	
	
}
