/*
 * Slides node into place. The constructor records node's current position as home and moves node
 * to destination at once. Starting from its first call, draw then waits delay ms and moves node
 * linearly back to home over duration ms. The four pooled vectors belong to the object and are
 * returned by releaseVectors on completion, on collectItems or on any exception.
 */
package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.vecmath.Vector3f;

public class InterpolateAnimation extends Group {

	SceneItem node;
	long startTime;
	float delay;
	float duration;
	Vector3f home;
	Vector3f current;
	Vector3f start;
	Vector3f path;

	public InterpolateAnimation(SceneItem node, Vector3f destination, float delay, float duration) {
		super(null);
		this.node = node;
		this.delay = delay;
		this.duration = duration;
		ObjectPool pool = ObjectPool.getInstance();
		home = node.getPosition().getTranslation(pool.obtainVector());		//grab original destination
		start = pool.obtainVector();
		start.set(destination);								//grab origin
		node.getPosition().setTranslation(destination);						//assign destination as origin
		current = pool.obtainVector();			
		path = pool.obtainVector();
		path.set(home);
		// Example: home (0,0,0) and destination (10,0,0) give path (-10,0,0); at progress 0.25,
		// current is (7.5,0,0).
		path.sub(start);											//shortest path of the movement
		setPending(true);
	}

	private void releaseVectors() {
		ObjectPool pool = ObjectPool.getInstance();
		if(path != null) {
			pool.release(path);
			path = null;
		}
		if(start != null) {
			pool.release(start);
			start = null;
		}
		if(current != null) {
			pool.release(current);
			current = null;
		}
		if(home != null) {
			pool.release(home);
			home = null;
		}
	}

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		setFinished(true);
		releaseVectors();
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		if(isFinished()) {
			releaseVectors();
		}else if(isPending()) {
			// Timing starts at the first draw call, not at construction.
			startTime = System.currentTimeMillis();
			setPending(false);
		}else {
			try {
				long now = System.currentTimeMillis();
				long ellapsedTime = now - startTime;
				// Until delay passes, node stays at destination.
				if(ellapsedTime > delay) {
					float time = ellapsedTime - delay;
					float progress = (time) / duration;
					// Past the end, node is set exactly to home, so the final position does not
					// depend on the last progress value.
					if(progress > 1.0f) {
						node.getPosition().setTranslation( home );			//assign final position
						setFinished(true);						//mark as finished
						releaseVectors();
					}else{
						current.set(path);						//do interpolation
						current.scale(progress);
						current.add(start);
						node.getPosition().setTranslation( current );
					}
				}
			}catch(Exception e) {
				setFinished(true);
				releaseVectors();
			}
		}
	}

}
