/*
 * Deferred wrapper: when connected, it posts its task to the activity's UI thread; when suspended
 * or failed, it plays the error sound.
 */
package com.lanvolor.cubes3d;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.engine.DeferredRunnable;

class UiTaskOne  extends DeferredRunnable
{
	UiTaskOne(Cubes3DActivity activity, Runnable task)
	{
		super(task);
		this.activity = activity;
	}

	final Cubes3DActivity activity;

	@Override
	public void runOnConnected()
	{
		if (this.task != null)
		{
			activity.runOnUiThread(task);
			// Cleared so that a repeated connected callback does nothing.
			task = null;
		}
	}

	@Override
	public void runOnSuspended()
	{
		SoundManager.getInstance().playSound(R.raw.error);
	}

	@Override
	public void runOnFailed()
	{
		SoundManager.getInstance().playSound(R.raw.error);
	}
}
