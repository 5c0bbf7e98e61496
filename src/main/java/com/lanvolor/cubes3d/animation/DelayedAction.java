package com.lanvolor.cubes3d.animation;

import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.render.RenderSurface;

import java.util.List;

/**
 * Implementation of a Group that contains no items and executes a single Runnable
 * only after a timeout.
 */
public class DelayedAction extends Group {
	/**
	 * Runs the action once, the first time a draw happens more than delay ms after the first draw.
	 */
	Runnable action;
	int delay;
	long deadline;
	
	public DelayedAction(Runnable op, int delay) {
		super(null);
		this.action = op;
		this.delay = delay;
		setPending(true);
	}
	
	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface rs) {
		setFinished(true);
		return null;
	}
	
	@Override
	public synchronized void draw(RenderSurface rs) {
		if (isFinished()) {
			return;
		}
		// The deadline is set on the first draw, not at construction, so the delay counts from
		// when drawing starts.
		if (isPending()) {
			deadline = System.currentTimeMillis() + delay;
			setPending(false);
		} else if (System.currentTimeMillis() > deadline) {
			// Marked done after running, so the action never runs twice.
			action.run();
			setFinished(true);
		}
	}
}
