/*
 * Runnable that, when run, switches the arcade game into the USING_TIME stage on the stored
 * surface.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.render.RenderSurface;

class UsingTimeTask implements Runnable {

	final ArcadeGame owner;
	private final RenderSurface scene;

	UsingTimeTask(ArcadeGame owner, RenderSurface scene) {
		this.owner = owner;
		this.scene = scene;
	}

	@Override
	public void run() {
		// Start using bonus time...
		owner.setState(scene, GameStage.USING_TIME);
	}
}
