package com.lanvolor.cubes3d;

/**
 * Opens the Twitter page.
 */
class ShowRenderOverlay extends OpenLink
{
	ShowRenderOverlay(Cubes3DActivity activity)
	{
		// A fixed link; it does not depend on the package name.
		super(activity, "https://twitter.com/ExampleStudio");
	}
}
