package com.lanvolor.cubes3d;

import android.util.Log;

import com.google.android.gms.games.c;

/**
 * Shows achievements only when signed in, after sending pending incremental progress.
 */
class ShowAchievements implements Runnable
{
	final Cubes3DActivity activity;

	ShowAchievements(Cubes3DActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try
		{
			if (activity.gameHelper.isConnected())
			{
				activity.submitIncrementalAchievements();
				activity.startActivityForResult(c.g.a(activity.gameHelper.getApiClient()), 0);
			}
		}

		catch (Throwable ex)
		{
			// getMessage may be null, which only the form with the throwable takes.
			Log.i("Visiting achievements", ex.getMessage(), ex);
		}
	}
}
