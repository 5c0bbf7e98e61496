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
	Vector3f from;

	// unit direction from the start towards orientation
	Vector3f direction;

	// vector computed for each animation frame
	Vector3f position;

	/**
	 * Amount to flip by
	 */
	float spinScale;

	// Timer
	long startTime;

	// the other end of its arc
	Vector3f to;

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
		from = node.getPosition().getTranslation(pool.obtainVector());
		to = pool.obtainVector();
		// The end starts as the orientation vector and becomes the far endpoint of the arc after
		// the first swap.
		to.set(orientation);
		position = pool.obtainVector();
		direction = pool.obtainVector();
		direction.set(orientation);
		direction.sub(from);
		direction.normalize();

		setPending(true);
	}

	// Release all resources
	private void releaseResources() {
		ObjectPool pool = ObjectPool.getInstance();
		if (direction != null) {
			pool.release(direction);
			direction = null;
		}
		if (from != null) {
			pool.release(from);
			from = null;
		}
		if (position != null) {
			pool.release(position);
			position = null;
		}
		if (to != null) {
			pool.release(to);
			to = null;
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
			startTime = System.currentTimeMillis();
			setPending(false);
		} else {
			try {
				// get elapsed time
				float delta = (System.currentTimeMillis() - startTime)
						/ period;
				// At the end of each period the direction is reversed and the endpoints swapped, so
				// the node flips back along the same arc instead of jumping.
				if (delta > 1) {
					delta = 0;
					// reverse the direction and swap the endpoints
					startTime = System.currentTimeMillis();
					direction.negate();
					Vector3f temp = from;
					from = to;
					to = temp;
				}
				// move along the direction
				position.set(direction);
				position.scale(delta * spinScale);
				// Translation is always measured from the current starting end.
				position.add(from);
				node
						.getPosition().setTranslation(position);
			} catch (Exception e) {
				setFinished(true);
				// Releasing nulls every vector, so the finished branch must be taken on later
				// frames.
				releaseResources();
			}
		}
	}
}
