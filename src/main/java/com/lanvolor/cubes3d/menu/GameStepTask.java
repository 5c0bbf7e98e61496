package com.lanvolor.cubes3d.menu;

import com.lanvolor.cubes3d.animation.MissileVolley;
import com.lanvolor.render.RenderSurface;

/**
 * Moves the level to the next step; the step index goes up before the camera and cells are rebuilt
 * for it.
 */
class GameStepTask implements Runnable {
	private final RenderSurface surface;
	final CubeLevel game;
	GameStepTask(CubeLevel cubeLevel, RenderSurface surface){
		game = cubeLevel;
		this.surface = surface;
	}
	@Override
	public void run() {
		game.stepIndex++;
		game.setupCamera(this.surface);
		game.buildCells(this.surface);
		game.advanceStep();
		// The help screen result state (21) starts a missile effect at the new step's target with
		// the value 1000.
		if(game.resultState == CubeLevel.HELP_SCREEN){
			game.effects.add(new MissileVolley(game, game.steps[game.stepIndex].targets, 1000));
		}
	}
}
