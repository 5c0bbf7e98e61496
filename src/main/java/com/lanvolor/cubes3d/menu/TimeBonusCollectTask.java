/*
 * Completion step of the time-bonus drop: it adds 60000 to the game's remaining arcade time, stops
 * the bounce textures of the time and bonus texts, and moves the game to the next level.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.texture.BounceTexture;
import com.lanvolor.render.RenderSurface;

class TimeBonusCollectTask implements Runnable {

	final TimeBonusTask parent;
	private final RenderSurface scene;

	TimeBonusCollectTask(TimeBonusTask parent, RenderSurface scene) {
		this.parent = parent;
		this.scene = scene;
	}

	@Override
	public void run() {
		final ArcadeGame owner = parent.owner;
		owner.arcadeTimeLeft += 60000;
		((BounceTexture)owner.timeText.getDrawable().getModel()).stop();
		((BounceTexture)owner.timeBonusText.getDrawable().getModel()).stop();
		owner.nextLevel(scene);
	}
}
