package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Moves node from destination to where it currently is. Node is placed at destination at
 * construction and then slides back over duration after delay.
 */
public class InterpolateAnimation extends Group {

	SceneItem node;
	long startTime;
	float delay;
	float duration;
	Vector3f temp;
	Vector3f swing;
	Vector3f start;
	Vector3f end;

	public InterpolateAnimation(SceneItem node, Vector3f destination, float delay, float duration) {
		super(null);
		this.node = node;
		this.delay = delay;
		this.duration = duration;
		ObjectPool pool = ObjectPool.getInstance();
		temp = node.getPosition().getTranslation(pool.obtainVector());		//grab original destination
		start = pool.obtainVector();
		start.set(destination);								//grab origin
		// Done in the constructor so node already sits at the start point during the delay and on
		// the first frame.
		node.getPosition().setTranslation(destination);						//assign destination as origin
		swing = pool.obtainVector();			
		end = pool.obtainVector();
		end.set(temp);
		end.sub(start);											//shortest path of end movement
		setPending(true);
	}

	/**
	 * Each field is nulled after release, so repeated calls from draw, collectItems and the error
	 * path are harmless.
	 */
	private void releaseNodes() {
		ObjectPool pool = ObjectPool.getInstance();
		if(end != null) {
			pool.release(end);
			end = null;
		}
		if(start != null) {
			pool.release(start);
			start = null;
		}
		if(swing != null) {
			pool.release(swing);
			swing = null;
		}
		if(temp != null) {
			pool.release(temp);
			temp = null;
		}
	}

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		setFinished(true);
		releaseNodes();
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		if(isFinished()) {
			releaseNodes();
		}else if(isPending()) {
			// Timing counts from the first draw, not from construction.
			startTime = System.currentTimeMillis();
			setPending(false);
		}else {
			try {
				long now = System.currentTimeMillis();
				long ellapsedTime = now - startTime;
				if(ellapsedTime > delay) {
					float time = ellapsedTime - delay;
					float progress = (time) / duration;
					if(progress > 1.0f) {
						// Snaps to the exact original position so the movement ends precisely
						// there.
						node.getPosition().setTranslation( temp );			//assign final position
						setFinished(true);						//mark as finished
						releaseNodes();
					}else{
						swing.set(end);						//do interpolation
						swing.scale(progress);
						swing.add(start);
						node.getPosition().setTranslation( swing );
					}
				}
			}catch(Exception e) {
				setFinished(true);
				releaseNodes();
			}
		}
	}

}
