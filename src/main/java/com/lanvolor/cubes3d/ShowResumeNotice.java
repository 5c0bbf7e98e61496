package com.lanvolor.cubes3d;

/**
 * Opens the store page of this game, to rate it.
 */
class ShowResumeNotice extends OpenLink
{
	ShowResumeNotice(Cubes3DActivity activity)
	{
		// The store page is found by this app's own package name.
		super(activity, "market://details?id=" + activity.getPackageName());
	}
}
