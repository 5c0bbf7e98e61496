package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * An effect node that orbits one of its children around an axis.
 */
public class OrbitEffect extends Group {

	private SceneItem node;
	private Vector3f axis;
	private float lastPhase;
	private float rate;
	private long startTime;

	/**
	 * Constructor
	 * @param node SceneItem to orbit
	 * @param orbitAxis Axis around which to orbit
	 * @param period Time in seconds to complete one orbit
	 */
	public OrbitEffect(SceneItem node, Vector3f orbitAxis, float period) {
		super(null);
		this.node = node;
		axis = orbitAxis;
		// Period is in seconds, so rate is orbits per second; a zero period gives an infinite
		// rate.
		rate = 1f / period;
		lastPhase = 0;
		setPending(true);
	}

	// Release all resources
	private void releaseAxis() {
		// The axis is the caller's vector, which this effect releases to the pool once; the
		// pool ignores the null left behind.
		ObjectPool.getInstance().release(axis);
		axis = null;
	}

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface canvas) {
		setFinished(true);
		releaseAxis();
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
		if (isFinished()) {
			releaseAxis();
		} else if (isPending()) {
				startTime = System.currentTimeMillis();
				setPending(false);
		} else {
			try {
				// get elapsed time
				float phase = (System.currentTimeMillis() - startTime) * 0.001f * rate;
				// Keeps only the fractional part, e.g. 2.3 orbits becomes 0.3.
				while (phase > 1 )
					phase -= 1;

				// find difference from previous frame
				float deltaInterval = phase - lastPhase;
				// Rotation is applied incrementally each frame, so only the change since the
				// previous phase is turned into an angle; after a wrap the change is negative.
				lastPhase = phase;

				// convert to angle change in radians
				float deltaAngle = deltaInterval * 2 * (float) Math.PI;

				// get quaternion for incremental rotation
				ObjectPool pool = ObjectPool.getInstance();
				// The quaternion comes from the pool and must be released after use.
				Quat4f rotation = MatrixUtils.setFromAxisAngle(axis, deltaAngle, pool.obtainQuaternion());

				node.getPosition().rotate(rotation);

				// release the temporary quaternion back to the object pool
				pool.release(rotation);
			} catch (Exception e) {
				setFinished(true);
				releaseAxis();
			}
		}
	}
}
