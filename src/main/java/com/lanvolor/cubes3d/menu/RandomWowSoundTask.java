/*
 * Runnable that plays one of five wow sounds, chosen by MatrixUtils.randomIndex, through the
 * shared SoundManager instance.
 */
package com.lanvolor.cubes3d.menu;

import com.lanvolor.audio.SoundManager;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.R;

class RandomWowSoundTask implements Runnable {

    final ArcadeGame game;
    RandomWowSoundTask(ArcadeGame game) { this.game = game; }

    @Override
    public void run() {
        // Cases 0 to 4 each play one clip, not in clip-number order; any other returned value
        // plays nothing.
        switch(MatrixUtils.randomIndex(5)) {
            case 0: SoundManager.getInstance().playSound(R.raw.wow1); break;
            case 1: SoundManager.getInstance().playSound(R.raw.wow2); break;
            case 2: SoundManager.getInstance().playSound(R.raw.wow5); break;
            case 3: SoundManager.getInstance().playSound(R.raw.wow4); break;
            case 4: SoundManager.getInstance().playSound(R.raw.wow3); break;
        }
    }
};
