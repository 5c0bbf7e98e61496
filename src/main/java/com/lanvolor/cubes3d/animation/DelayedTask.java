package com.lanvolor.cubes3d.animation;

import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

public class DelayedTask extends Group{

	private CubeLevel parent;
	private long settleTime;
	
	public DelayedTask(CubeLevel parent, int millis) {
		super(null);
		this.parent = parent;
		// The deadline is absolute, so time spent before the first draw counts towards the delay.
		settleTime = System.currentTimeMillis() + millis;
		setPending(true);
	}
	
	@Override
	public List<SceneItem> collectItems(RenderSurface canvas) {
		setFinished(true);
		return null;
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
		// Three states: pending means waiting for the deadline, not pending means due, finished
		// means done; the result screen is shown once only.
		if(!isFinished()){
			if(isPending()){
				long elapsed = System.currentTimeMillis() - settleTime;
				if(elapsed > 0){
					setPending(false);
				}
			}else{
				parent.showResultScreen(canvas);
				setFinished(true);
			}
		}
	}
}
