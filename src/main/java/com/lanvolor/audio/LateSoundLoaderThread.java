/*
 * Loads each sound entry from index 6 to the end of the shared manager's table into its sound
 * pool, storing each returned pool id on its entry.
 */
package com.lanvolor.audio;

import android.util.Log;

import com.lanvolor.engine.GameActivity;

class LateSoundLoaderThread extends Thread {
	
	final SoundLoaderThread loader;

	LateSoundLoaderThread(SoundLoaderThread sourceThread) {
		this.loader = sourceThread;
	}

	@Override
	public void run() {
		try {
			GameActivity activity = GameActivity.getInstance();
			for (int i=6; i<this.loader.manager.sounds.length; i++) {
				SoundEntry entry = this.loader.manager.sounds[i];
				if ( entry != null ) {
					entry.loadedId = this.loader.manager.soundPool.load(activity, entry.resId, entry.priority);
				}
			}
		} catch (Throwable e) {
			// A failure stops the remaining loads; entries not yet reached keep loadedId 0, which
			// playSound treats as not loaded.
			Log.i("init2", e.getLocalizedMessage(), e);
		}
	}

}
