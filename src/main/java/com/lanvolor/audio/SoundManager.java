/*
 * Keeps one shared set of game sounds: short effects played through a SoundPool looked up by raw
 * resource id, and one looping MediaPlayer for background audio. getInstance builds a fixed table
 * of 26 entries and creates a builder-based pool on Lollipop and later, or uses the older
 * constructor otherwise. preload has to run before playSound can play anything, because an entry
 * becomes playable only after a loader thread stores its positive pool id. release stops the loop,
 * frees the pool and clears the singleton.
 */
package com.lanvolor.audio;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.lanvolor.cubes3d.R;

public class SoundManager {
	
	/**
	 * Indexed in load order: the loader threads load entries 0 to 5 first, then the rest.
	 */
	SoundEntry[] sounds;
	SoundPool soundPool;
	MediaPlayer mediaPlayer;
	private static SoundManager instance;
	
	private SoundManager(SoundEntry [] sounds) {
		this.sounds = sounds;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	createSoundPool();
        } else {
        	createLegacySoundPool();
        }
	}
	
	/**
	 * Linear search by resource id; the first matching entry wins, and -1 means the id is not in
	 * the table.
	 */
	private int findSoundIndex( int resId ) {
		for (int i=0; i<sounds.length; i++) {
			if ( resId == sounds[i].resId ) return i;
		}
		
		return -1;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one manager.
	 */
	public static synchronized SoundManager getInstance() {
		if ( instance == null ) {
			SoundEntry [] sounds = new SoundEntry [] { 
					new SoundEntry(R.raw.blow, 1),
					new SoundEntry(R.raw.tic, 1),
					new SoundEntry(R.raw.shortmissile, 1),
					new SoundEntry(R.raw.explosion1, 1),
					new SoundEntry(R.raw.click, 1),
					new SoundEntry(R.raw.error, 1),
					new SoundEntry(R.raw.coins1, 1),
					new SoundEntry(R.raw.timebonus, 1),
					new SoundEntry(R.raw.rocketbonus, 1),
					new SoundEntry(R.raw.explosion2, 1), // 10
					new SoundEntry(R.raw.explosion3, 1),
					new SoundEntry(R.raw.missile1, 1),
					new SoundEntry(R.raw.missile2, 1),
					new SoundEntry(R.raw.missile3, 1),
					new SoundEntry(R.raw.missile4, 1),
					new SoundEntry(R.raw.tic2, 1),
					new SoundEntry(R.raw.tic3, 1),
					new SoundEntry(R.raw.tic4, 1),
					new SoundEntry(R.raw.time, 1),
					new SoundEntry(R.raw.timerror, 1), 
					new SoundEntry(R.raw.unsuccess, 1), // 21
					
					new SoundEntry(R.raw.wow1, 1), // 22
					new SoundEntry(R.raw.wow2, 1), // 23
					new SoundEntry(R.raw.wow3, 1), // 24
					new SoundEntry(R.raw.wow4, 1), // 25
					new SoundEntry(R.raw.wow5, 1), // 26
			};
			instance = new SoundManager(sounds);
		}
			
		return instance;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void createSoundPool() {
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
        SoundPool.Builder builder= new SoundPool.Builder();
        builder.setAudioAttributes(audioAttrib);
        // 26 simultaneous streams, as the pool for older devices has.
        builder.setMaxStreams(26);
        soundPool = builder.build();
	}

	public void playSound(final int resId) {
		try {
			final int index = findSoundIndex(resId);
			if ( index > -1 && index < sounds.length ) {
				final SoundEntry entry = sounds[index];
				// loadedId stays 0 until a loader thread sets it, so a sound that is still loading
				// is skipped without error.
				if ( entry != null && entry.loadedId > 0 ) {
		            // Full volume on both channels, loop count 0 (play once), normal rate 1.
		            soundPool.play(entry.loadedId, 1f, 1f, entry.priority, 0, 1);
				}
			}
		} catch(Throwable e) {
			Log.i("playSound", e.getLocalizedMessage(), e);
		}
	}
	
    protected void createLegacySoundPool() {
        // Older devices get the same 26-stream limit; the last argument is the sample-rate
        // converter quality.
        soundPool = new SoundPool(26, AudioManager.STREAM_MUSIC, 0);
	}

	public void playLoop( int raw ) {
		// Each call starts a new thread, and that thread does the player work under the manager's
		// lock.
		new LoopPlayerThread( this, raw ).start();
	}
	
	public void preload() {
		new SoundLoaderThread( this ).start();
	}
	
	/**
	 * Synchronized on the manager, as LoopPlayerThread's work is, so stopping cannot interleave
	 * with creating or starting the player.
	 */
	public synchronized void stopLoop() {
		try {
		    if ( mediaPlayer != null ) {
				mediaPlayer.stop();
				mediaPlayer.release();
				// Cleared so that the next playLoop creates a fresh player.
				mediaPlayer = null;
		    }
		} catch(Throwable e) {
			Log.i("playSoundLoop", e.getLocalizedMessage(), e);
		}
	}
	
	public void release() {
		try {
			stopLoop();
			soundPool.release();
			// Once this is null, playSound's exception is caught and logged, so this instance no
			// longer plays anything.
			soundPool = null;
			instance = null;
		} catch(Throwable e) {
			Log.i("playSoundLoop", e.getLocalizedMessage(), e);
		}
	}
}
