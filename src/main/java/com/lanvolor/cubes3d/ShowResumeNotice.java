package com.lanvolor.cubes3d;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of this game, to rate it.
 */
class ShowResumeNotice implements Runnable
{
	final Cubes3DActivity activity;

	ShowResumeNotice(Cubes3DActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		Intent intentHook = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));

		// Exceptions from startActivity, such as no handler being found, are ignored.
		try
		{
			activity.startActivity(intentHook);
		}

		catch (Exception e)
		{
		}
	}
}
