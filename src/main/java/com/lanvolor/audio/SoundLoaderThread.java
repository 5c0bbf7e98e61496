/*
 * Loads the first six sound entries into the manager's pool on a background thread, then hands the
 * rest to a second loader thread.
 */
package com.lanvolor.audio;

import android.util.Log;

import com.lanvolor.engine.GameActivity;

class SoundLoaderThread extends Thread {
	
	final SoundManager manager;

	SoundLoaderThread(SoundManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			GameActivity activity = GameActivity.getInstance();
			for (int i=0; i<6; i++) {
				SoundEntry entry = this.manager.sounds[i];
				if ( entry != null ) {
					entry.loadedId = this.manager.soundPool.load(activity, entry.resId, entry.priority);
				}
			}
		} catch (Throwable e) {
			Log.i("init1", e.getLocalizedMessage(), e);
		}
		
		// Started even when the first batch failed, so the later sounds still get loaded.
		new LateSoundLoaderThread( this ).start();
	}

}
