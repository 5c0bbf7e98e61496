/*
 * Holds one sound's resource id, playback priority, and pool id, 0 until loaded.
 */
package com.lanvolor.audio;

class SoundEntry {

	int resId;
	int priority;
	int loadedId;
		
	SoundEntry(int resId, int priority) {
		this.resId = resId;
		this.priority = priority;
		this.loadedId = 0;
	}

}
