/*
 * Plays a tick sound and sends event code -13 to the render surface; MenuScreen2 queues it in a
 * DelayedAction when a tap hits no button.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.cubes3d.R;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.render.RenderSurface;

class BackKeyRunnable implements Runnable
{
	final MenuScreen2 menu;
	private final RenderSurface screen;
	BackKeyRunnable(MenuScreen2 menu, RenderSurface screen)
	{
		this.menu = menu;
		this.screen = screen;
	}
	@Override
	public void run()
	{
		SoundManager.getInstance().playSound(R.raw.tic2);
		this.screen.onEvent(-13);
	}
}
