/*
 * A scene group that records the current time in lastTime on its first draw. Each draw refreshes
 * the surface's light from the camera. Collecting its items returns only that light, when one
 * exists, and also marks the group finished.
 */
package com.lanvolor.pulse;

import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.TexturedItem;
import com.lanvolor.render.RenderSurface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntervalTrigger extends Group {
	long lastTime;
	
	public IntervalTrigger() {
		super(null);
		// Stays pending until the first draw clears it.
		setPending(true);
	}

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		// Marks this group finished whenever its items are collected.
		setFinished(true);
		
		List<SceneItem> items = new ArrayList<SceneItem>();
		TexturedItem info = surface.getLight();
		if (info != null) {
			items.add(info);
		}
		return items;
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		if ( isPending() ) {
			Date d = new Date();
			// Milliseconds since the epoch, taken on the first draw only.
			lastTime = d.getTime();
			setPending(false);
		}
		
		TexturedItem info = surface.getLight();
		if ( info != null ) info.updateLight(surface.getCamera());
	}

}
