package com.lanvolor.cubes3d.menu;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.PlayerState;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.MissileVolley;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.SceneItem;

class StartGameTask implements Runnable {
	
	private final RenderSurface surface;
	final CubeLevel owner;
	
	StartGameTask(CubeLevel parent, RenderSurface surface) {
		owner = parent;
		this.surface = surface;
	}
	
	@Override
	public void run() {
		SoundManager.getInstance().playSound(R.raw.tic2);
		// remove the current scene items
		for (int i = owner.sceneNodes.size() - 1; i > -1; --i) {
			SceneItem f = owner.sceneNodes.remove(i);
			if (f != null)
				surface.enqueueRemove(f);			
		}
		owner.buildCells(surface);	
		// Step advance happens only when the level has more than one step.
		if (owner.steps.length > 1)
			owner.advanceStep();
		owner.startTime = System.currentTimeMillis();
		owner.elapsedTime = 0;
		owner.lastElapsed = 0;
		// The help screen state (21) starts a missile volley for the current step; any other state
		// bumps the level's play counter.
		if (owner.resultState == CubeLevel.HELP_SCREEN) {
			owner.effects.add(new MissileVolley(owner, owner.steps[owner.stepIndex].targets));
		}
		else {
			PlayerState state = LevelManager.getLevel(owner.level);
			state.setPlayCount((byte) (state.getPlayCount() + 1)); // increase play counter
		}
	}

}
