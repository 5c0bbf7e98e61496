/*
 * Starts the manager's looping background player off the calling thread, creating it at 0.65
 * volume on both channels if none exists.
 */
package com.lanvolor.audio;

import android.media.MediaPlayer;
import android.util.Log;

import com.lanvolor.engine.GameActivity;

class LoopPlayerThread extends Thread {
	
	final SoundManager manager;
	private final int resId;

	LoopPlayerThread(SoundManager manager,	int resId) {
		this.manager = manager;
		this.resId = resId;
	}

	@Override
	public void run() {
		// Under the manager's lock, as stopLoop is, so two requests make one player.
		synchronized (manager) {
			try {
				if ( manager.mediaPlayer == null ) {
					manager.mediaPlayer = MediaPlayer.create(GameActivity.getInstance(), resId);
					manager.mediaPlayer.setLooping(true);
					manager.mediaPlayer.setVolume(0.65f, 0.65f);
				}
				// An existing player keeps the resource it was created with, so a different resId
				// is ignored until stopLoop clears the player.
				if ( !manager.mediaPlayer.isPlaying() ) manager.mediaPlayer.start();
			} catch(Throwable e) {
				Log.i("playSoundLoop", e.getLocalizedMessage(), e);
			}
		}
	}

}
