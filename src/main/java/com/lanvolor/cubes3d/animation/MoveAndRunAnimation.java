package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.R;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Moves node in a straight line from its current position to destination after delay, then runs
 * onFinish once. The four pooled vectors belong to this object and are returned by releaseNodes.
 */
public class MoveAndRunAnimation extends Group {

	SceneItem node;
	Runnable onFinish;
	boolean blowPending;
	long startTime;
	float delay;
	float duration;
	Vector3f anchor;
	Vector3f arm;
	Vector3f swing;
	Vector3f endNode;

	public MoveAndRunAnimation(SceneItem node, Vector3f destination, float delay, float speed, Runnable onFinish) {
		super(null);
		this.node = node;
		this.onFinish = onFinish;
		this.delay = delay;
		this.duration = speed;
		ObjectPool pool = ObjectPool.getInstance();
		anchor = node.getPosition().getTranslation(pool.obtainVector());		//grab center
		arm = pool.obtainVector();
		arm.set(destination);									//grab destination
		swing = pool.obtainVector();
		endNode = pool.obtainVector();
		endNode.set(arm);
		endNode.sub(anchor);										//shortest path
		setPending(true);
		blowPending = true;
	}

	/**
	 * Each field is nulled after release, so repeated calls from draw, collectItems and the error
	 * path do not release a vector twice.
	 */
	private void releaseNodes() {
		ObjectPool pool = ObjectPool.getInstance();
		if(endNode != null) {
			pool.release(endNode);
			endNode = null;
		}
		if(anchor != null) {
			pool.release(anchor);
			anchor = null;
		}
		if(swing != null) {
			pool.release(swing);
			swing = null;
		}
		if(arm != null) {
			pool.release(arm);
			arm = null;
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
			startTime = System.currentTimeMillis();
			setPending(false);
		}else{
			try {
				long now = System.currentTimeMillis();
				long ellapsedTime = now - startTime;
				// delay and duration are in milliseconds, measured against the wall clock from the
				// first draw.
				if(ellapsedTime > delay) {
					if(blowPending) {
						SoundManager.getInstance().playSound(R.raw.blow);
						blowPending = false;
					}
					float time = ellapsedTime - delay;
					float progress = (time) / duration;
					if(progress > 1.0f) {
						// Snaps to the exact destination so the last frame does not stop short of
						// it.
						node.getPosition().setTranslation( arm );					//assign final position
						// onFinish runs before the animation is marked finished. If it throws, the
						// catch marks the animation finished, and onFinish is not run again.
						onFinish.run();									//trigger 
						setFinished(true);								//mark as finished
						releaseNodes();
					}else{
						swing.set(endNode);							//do interpolation
						swing.scale(progress);
						swing.add(anchor);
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
