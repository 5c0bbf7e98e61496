/*
 * Plays one of five sounds chosen at random; indices 0 to 4 map to the sounds in a fixed order
 * that does not follow their numbers, and any other value plays nothing.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.cubes3d.R;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.b.spatial.MatrixUtils;

class WowSoundTask implements Runnable {
	final CubeLevel game;

	WowSoundTask(CubeLevel cubeLevel) {
		game = cubeLevel;
	}

	@Override
	public void run() {
		int value = MatrixUtils.randomIndex(5);
		if (value == 0) {
			SoundManager.getInstance().playSound(R.raw.wow1);
		} else if (value == 1) {
			SoundManager.getInstance().playSound(R.raw.wow2);
		} else if (value == 2) {
			SoundManager.getInstance().playSound(R.raw.wow5);
		} else if (value == 3) {
			SoundManager.getInstance().playSound(R.raw.wow4);
		} else if (value == 4) {
			SoundManager.getInstance().playSound(R.raw.wow3);
		}
	}
}
