package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.vecmath.Vector3f;

public class FlipEffect extends Group {
	// reference to a child node
	SceneItem node;

	// rotation period
	float period;

	// initial translation of the object being flipped
	Vector3f frameA;

	// transform indicating the flipping axis
	Vector3f pivot;

	// vector computed for each animation frame
	Vector3f frame;

	/**
	 * Amount to flip by
	 */
	float spinScale;

	// Timer
	long lastTime;

	// the other end of its arc
	Vector3f frameB;

	/**
	 * Constructor
	 * 
	 * @param node
	 *            The node to spin
	 * @param spinScale
	 *            Amount to rotate by
	 * @param orientation
	 *            Orientation of spinning axis
	 * @param period
	 *            Time in ms to make one rotation
	 */
	public FlipEffect(SceneItem node, float spinScale, Vector3f orientation, float period) {
		super(null);
		this.node = node;
		this.spinScale = spinScale;
		this.period = period;

		// get vector instances from the pool
		ObjectPool pool = ObjectPool.getInstance();
		frameA = node.getPosition().getTranslation(pool.obtainVector());
		frameB = pool.obtainVector();
		// frameB starts as the orientation vector and becomes the far endpoint of the arc after
		// the first swap.
		frameB.set(orientation);
		frame = pool.obtainVector();
		pivot = pool.obtainVector();
		pivot.set(orientation);
		pivot.sub(frameA);
		pivot.normalize();

		setPending(true);
	}

	// Release all resources
	private void releaseResources() {
		ObjectPool pool = ObjectPool.getInstance();
		if (pivot != null) {
			pool.release(pivot);
			pivot = null;
		}
		if (frameA != null) {
			pool.release(frameA);
			frameA = null;
		}
		if (frame != null) {
			pool.release(frame);
			frame = null;
		}
		if (frameB != null) {
			pool.release(frameB);
			frameB = null;
		}
	}

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface canvas) {
		setFinished(true);
		releaseResources();
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
		if (isFinished()) {
			releaseResources();
		} else if (isPending()) {
			lastTime = System.currentTimeMillis();
			setPending(false);
		} else {
			try {
				// get elapsed time
				float delta = (System.currentTimeMillis() - lastTime)
						/ period;
				// At the end of each period the axis is reversed and the endpoints swapped, so the
				// node flips back along the same arc instead of jumping.
				if (delta > 1) {
					delta = 0;
					// reverse the axis and swap translation endpoints
					lastTime = System.currentTimeMillis();
					pivot.negate();
					Vector3f temp = frameA;
					frameA = frameB;
					frameB = temp;
				}
				// apply the incremental rotation
				frame.set(pivot);
				frame.scale(delta * spinScale);
				// Translation is always measured from frameA, the current starting end.
				frame.add(frameA);
				node
						.getPosition().setTranslation(frame);
			} catch (Exception e) {
				setFinished(true);
				// Releasing nulls every vector, so the finished branch must be taken on later
				// frames.
				releaseResources();
			}
		}
	}
}
