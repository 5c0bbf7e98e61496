package com.lanvolor.cubes3d.menu;

import com.lanvolor.texture.BounceTexture;
import com.lanvolor.render.RenderSurface;

class TimeBonusCollectTask implements Runnable {

	final TimeBonusTask parent;
	private final RenderSurface scene;

	TimeBonusCollectTask(TimeBonusTask owner, RenderSurface scene) {
		this.parent = owner;
		this.scene = scene;
	}

	@Override
	public void run() {
		final ArcadeGame owner = parent.owner;
		// Adds 60000 to the time left, which is 60 seconds if the value is in milliseconds.
		owner.arcadeTimeLeft += 60000;
		// The casts assume both text items carry a BounceTexture material; otherwise a
		// ClassCastException is thrown.
		final BounceTexture mtrl = (BounceTexture)owner.timeText.getDrawable().getModel();
		mtrl.stop();
		final BounceTexture mbns = (BounceTexture)owner.timeBonusText.getDrawable().getModel();
		mbns.stop();
		owner.nextLevel(scene);
	}
}
