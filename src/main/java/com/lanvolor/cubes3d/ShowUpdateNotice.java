package com.lanvolor.cubes3d;

/**
 * Opens the Facebook page.
 */
class ShowUpdateNotice extends OpenLink
{
	ShowUpdateNotice(Cubes3DActivity activity)
	{
		// A fixed link, opened in any viewer like the others.
		super(activity, "https://www.facebook.com/ExampleStudio");
	}
}
