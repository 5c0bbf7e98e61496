package com.lanvolor.cubes3d;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the Facebook page.
 */
class ShowUpdateNotice implements Runnable
{
	final Cubes3DActivity activity;

	ShowUpdateNotice(Cubes3DActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		Intent intentHook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));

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
