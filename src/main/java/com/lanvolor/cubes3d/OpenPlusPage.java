/*
 * Opens a fixed web page through a view intent. If the package manager finds one specific app, the
 * intent is pinned to that package; otherwise any throwable falls back to an unpinned intent. A
 * failure to start the activity is ignored.
 */
package com.lanvolor.cubes3d;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

class OpenPlusPage implements Runnable
{
	final Cubes3DActivity activity;

	OpenPlusPage(Cubes3DActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		Intent intent = null;
		
		try
		{
			PackageManager pm = activity.getPackageManager();
			pm.getPackageInfo("com.google.android.apps.plus", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleStudio/posts"));
			intent.setPackage("com.google.android.apps.plus");
		}

		catch(Throwable e)
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleStudio/posts"));
		}

		try
		{
			activity.startActivity(intent);
		}

		catch (Exception e)
		{
		}
	}
}
