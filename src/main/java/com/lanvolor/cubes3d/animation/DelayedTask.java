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
		setVisible(true);
	}
	
	@Override
	public List<SceneItem> collectItems(RenderSurface canvas) {
		setSelected(true);
		return null;
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
		// Three states: visible means waiting for the deadline, hidden means due, selected means
		// done; the result screen is shown once only.
		if(!isSelected()){
			if(isVisible()){
				long elapsed = System.currentTimeMillis() - settleTime;
				if(elapsed > 0){
					setVisible(false);
				}
			}else{
				parent.showResultScreen(canvas);
				setSelected(true);
			}
		}
	}
}
