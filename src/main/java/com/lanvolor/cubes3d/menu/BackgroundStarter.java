/*
 * Runnable that a BombBarrageAnimation receives as its completion step: it builds the menu through
 * the loader's owner with the stored surface, then starts the looping background sound.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.cubes3d.R;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.render.RenderSurface;

class BackgroundStarter implements Runnable {

	final TitleLoader loader;
	private final RenderSurface scene;

	BackgroundStarter(TitleLoader loader, RenderSurface scene) {
		this.loader = loader;
		this.scene = scene;
	}

	@Override
	public void run() {
		loader.owner.buildMenu(scene);
		// Start the looping background sound
		SoundManager.getInstance().playLoop(R.raw.background);
	}
}
