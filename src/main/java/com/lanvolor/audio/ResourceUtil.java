/*
 * Looks up a string resource by id through the running game activity's resources.
 */
package com.lanvolor.audio;

import com.lanvolor.engine.GameActivity;

public class ResourceUtil {

	public static String getString2(int resId) {
		final GameActivity activity = GameActivity.getInstance();
		return activity.getResources().getString(resId);
	}

}
