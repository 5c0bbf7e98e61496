package com.lanvolor.cubes3d.menu;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.PlayerState;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.MissileVolley;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.SceneItem;

class StartGameTask implements Runnable {
	
	private final RenderSurface game;
	final CubeLevel owner;
	
	StartGameTask(CubeLevel parent, RenderSurface _game) {
		owner = parent;
		game = _game;
	}
	
	@Override
	public void run() {
		SoundManager.getInstance().playSound(R.raw.tic2);
		// remove the current scene items
		for (int i = owner.sceneNodes.size() - 1; i > -1; --i) {
			SceneItem f = (SceneItem) owner.sceneNodes.remove(i);
			if (f != null)
				game.enqueueRemove(f);			
		}
		owner.buildCells(game);	
		// Step advance happens only when the level has more than one step.
		if (owner.steps.length > 1)
			owner.advanceStep();
		owner.startTime = System.currentTimeMillis();
		owner.elapsedTime = 0;
		owner.lastElapsed = 0;
		// State 21 starts a missile volley for the current step; any other state bumps the level's
		// mode counter.
		if (owner.resultState == 21) {
			owner.effects.add(new MissileVolley(owner, owner.steps[owner.stepIndex].data));
		}
		else {
			PlayerState state = LevelManager.getLevel(owner.level);
			state.setPlayCount((byte) (state.getPlayCount() + 1)); // increase play counter
		}
	}

}
