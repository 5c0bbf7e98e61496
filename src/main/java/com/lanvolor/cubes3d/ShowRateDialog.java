package com.lanvolor.cubes3d;

/**
 * Opens the store's search for the maker's other games, by the maker's part of the package name.
 */
class ShowRateDialog extends OpenLink
{
	ShowRateDialog(Cubes3DActivity activity)
	{
		super(activity, "market://search?q=" + developer(activity.getPackageName()));
	}

	/** "com.lanvolor.cubes3d" gives "com.lanvolor". */
	private static String developer(String packageName)
	{
		// A name with no dot makes lastIndexOf return -1 and substring throw.
		return packageName.substring(0, packageName.lastIndexOf('.'));
	}
}
