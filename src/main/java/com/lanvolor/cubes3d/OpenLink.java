package com.lanvolor.cubes3d;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web or store link in any viewer; the menu's link actions each give their own.
 */
class OpenLink implements Runnable
{
	final Cubes3DActivity activity;

	private final String link;

	OpenLink(Cubes3DActivity activity, String link)
	{
		this.activity = activity;
		this.link = link;
	}

	@Override
	public void run()
	{
		// ACTION_VIEW lets the system choose the app, such as the store for market: links or a
		// browser for https.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

		// Exceptions from startActivity, such as no handler being found, are ignored.
		try
		{
			activity.startActivity(intent);
		}

		catch (Exception e)
		{
		}
	}
}
