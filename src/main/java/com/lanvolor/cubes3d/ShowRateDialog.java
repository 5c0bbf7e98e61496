package com.lanvolor.cubes3d;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store's search for the maker's other games, by the maker's part of the package name.
 */
class ShowRateDialog implements Runnable
{
	final Cubes3DActivity activity;

	ShowRateDialog(Cubes3DActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		String packageName = activity.getPackageName();
		// "com.lanvolor.cubes3d" gives "com.lanvolor".
		String developer = packageName.substring(0, packageName.lastIndexOf('.'));
		Intent intentHook = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + developer));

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
