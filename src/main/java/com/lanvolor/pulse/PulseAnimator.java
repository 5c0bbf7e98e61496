/*
 * Drives a pulse on the target's vertex data by wall-clock time on each draw; once finished,
 * whether by timing, by an error or by collectItems, draw does nothing.
 */
package com.lanvolor.pulse;

import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.ObjectPool;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Scales the target up to 1.2 and back to 1 over two phases of period ms each; pending marks "not
 * started yet", finished marks "finished".
 */
public class PulseAnimator extends Group {
	
	private long[] endTimes;
	private SceneItem target;
	private int period;
	private boolean[] phaseDone;
	private int actionId;

	public PulseAnimator(int actionId, SceneItem target) {
		super(null);
		this.target = target;
		this.actionId = actionId;
		// Each phase lasts 200 ms, so a full pulse takes 400 ms.
		this.period = 200;
		setPending(true);
	}
	
	public int getActionId() {
		return actionId;
	}
	
	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		setFinished(true);
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		float scale = 1.2f;
		
		if (!isFinished()) {
			long current = System.currentTimeMillis();
			final ObjectPool pool = ObjectPool.getInstance();
			Vector3f scaleVector = pool.obtainVector();
			
			if ( isPending() ) {
				// End times are fixed on the first draw, not at construction, so the pulse begins
				// when it is first drawn.
				this.endTimes = new long[] {current + period, current + period + period};
				// The true entry marks the phase in progress: index 0 is growing, index 1 is
				// shrinking.
				this.phaseDone = new boolean[] {true, false};
				setPending(false);
			}
			
			try {
				// First phase grows the target to 1.2, the second shrinks it back to 1.
				if ( phaseDone[0] ) {
					// ratio runs from 0 at the start to 1 at endTimes[0]; for example, 50 ms in
					// gives 1 - 150/200 = 0.25 and a scale of 1.05.
					float ratio = 1f - ( endTimes[0] - current ) / (float) period ;
					if ( ratio >= 1f ) {
						phaseDone[0] = false;
						phaseDone[1] = true;
					} else {
						scale = 1f + 0.2f * ratio;
					}
				} else if ( phaseDone[1] ) {
					float ratio = 1f - ( endTimes[1] - current ) / (float) period;
					if ( ratio >= 1f ) {
						phaseDone[1] = false;
						setFinished(true);
						// Ends at exactly 1, so no enlargement is left over from the last frame.
						scale = 1f;
					} else {
						scale = 1.2f - 0.2f * ratio;
					}
				} else {
					scale = 1f;
				}
	
				target.getDrawable().getVertexData().scaleVertices(scale);
				
			} catch(Exception e) {
				// Any exception while scaling ends the animation instead of repeating on every
				// frame.
				setFinished(true);
			}
			
			pool.release(scaleVector);
		}
	}
	
}
