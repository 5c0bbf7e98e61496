/*
 * Returns true when the active network is connected Wi-Fi or mobile data is enabled; any exception
 * during the check yields false.
 */
package com.lanvolor.audio;

import com.lanvolor.engine.GameActivity;

public class Connectivity {

	public static boolean isOnline() {
		boolean result = false;
		
		GameActivity activity = GameActivity.getInstance();
		try {
			NetworkState state = new NetworkState(activity);
			
			if ( state.isWifi() || state.isMobileDataEnabled(activity) ) {
				result = true;
			}		
		} catch (Exception e) {
		}
		
		return result;
	}
}
