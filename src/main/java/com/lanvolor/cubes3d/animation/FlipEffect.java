package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.a.c;
import javax.a.g;

public class FlipEffect extends Group {
	// reference to a child node
	SceneItem node;

	// rotation period
	float period;

	// initial translation of the object being flipped
	g frameA;

	// transform indicating the flipping axis
	g pivot;

	// vector computed for each animation frame
	g frame;

	/**
	 * Amount to flip by
	 */
	float spinScale;

	// Timer
	long lastTime;

	// the other end of its arc
	g frameB;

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
	public FlipEffect(SceneItem node, float spinScale, g orientation, float period) {
		super(null);
		this.node = node;
		this.spinScale = spinScale;
		this.period = period;

		// get vector instances from the pool
		ObjectPool pool = ObjectPool.getInstance();
		frameA = node.getPosition().translate(pool.obtainVector());
		frameB = pool.obtainVector();
		// frameB starts as the orientation vector and becomes the far endpoint of the arc after
		// the first swap.
		frameB.a((c) orientation);
		frame = pool.obtainVector();
		pivot = pool.obtainVector();
		pivot.a((c) orientation);
		pivot.c(frameA);
		pivot.e();

		setVisible(true);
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
		setSelected(true);
		releaseResources();
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
		if (isSelected()) {
			releaseResources();
		} else if (isVisible()) {
			lastTime = System.currentTimeMillis();
			setVisible(false);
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
					pivot.a();
					g temp = frameA;
					frameA = frameB;
					frameB = temp;
				}
				// apply the incremental rotation
				frame.a((c) pivot);
				frame.a(delta * spinScale);
				// Translation is always measured from frameA, the current starting end.
				frame.b((c) frameA);
				node
						.getPosition().setTranslation(frame);
			} catch (Exception e) {
				setSelected(true);
				// Releasing nulls every vector, so the selected branch must be taken on later
				// frames.
				releaseResources();
			}
		}
	}
}
