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
 * onFinish once. The four pooled vectors belong to this object and are returned by releaseVectors.
 */
public class MoveAndRunAnimation extends Group {

	SceneItem node;
	Runnable onFinish;
	boolean blowPending;
	long startTime;
	float delay;
	float duration;
	Vector3f start;
	Vector3f target;
	Vector3f current;
	Vector3f path;

	public MoveAndRunAnimation(SceneItem node, Vector3f destination, float delay, float duration, Runnable onFinish) {
		super(null);
		this.node = node;
		this.onFinish = onFinish;
		this.delay = delay;
		this.duration = duration;
		ObjectPool pool = ObjectPool.getInstance();
		start = node.getPosition().getTranslation(pool.obtainVector());		//grab center
		target = pool.obtainVector();
		target.set(destination);									//grab destination
		current = pool.obtainVector();
		path = pool.obtainVector();
		path.set(target);
		path.sub(start);										//shortest path
		setPending(true);
		blowPending = true;
	}

	/**
	 * Each field is nulled after release, so repeated calls from draw, collectItems and the error
	 * path do not release a vector twice.
	 */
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
		if(target != null) {
			pool.release(target);
			target = null;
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
						node.getPosition().setTranslation( target );					//assign final position
						// onFinish runs before the animation is marked finished. If it throws, the
						// catch marks the animation finished, and onFinish is not run again.
						onFinish.run();									//trigger 
						setFinished(true);								//mark as finished
						releaseVectors();
					}else{
						current.set(path);							//do interpolation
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
