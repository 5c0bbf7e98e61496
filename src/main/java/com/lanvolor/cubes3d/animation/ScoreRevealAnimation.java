/*
 * Stamps star bitmaps into the target node's existing texture one at a time, then counts a number
 * up on the label texture in fixed steps. When the count reaches the total, it adds the final and
 * bonus nodes and asks spawner for a coin. Timing comes from startTime, set on the first draw
 * call; the starShown flags let each star fire once, and finalPhase and stepIndex drive the count.
 * Each texture change builds a new BitmapTexture from the old model's material and releases the
 * old model. collectItems only marks the animation finished and returns null.
 */
package com.lanvolor.cubes3d.animation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanvolor.ObjectPool;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.menu.CubeLevel;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Plays the end-of-level reveal. Up to three stars are stamped onto the target texture, then a
 * number counts up on the label, then the final and bonus nodes and a missile appear. Pending
 * means the animation has not started yet; finished means it has finished.
 */
public class ScoreRevealAnimation extends Group {

	SceneItem targetNode;
	SceneItem bonusNode;
	SceneItem finalNode;
	SceneItem labelNode;
	CubeLevel spawner;
	int starCount;
	int bonusCount;
	int starInterval;
	long startTime;
	boolean finalPhase;
	int stepTotal;
	int stepLength;
	int stepSize;
	int stepIndex;
	boolean[] starShown;

	public ScoreRevealAnimation(CubeLevel spawner, SceneItem targetNode, int starCount, int bonusCount, SceneItem labelNode, SceneItem bonusNode, SceneItem finalNode, int stepTotal) {
		super(null);
		this.spawner = spawner;
		this.targetNode = targetNode;
		this.starCount = starCount;
		this.bonusCount = bonusCount;
		this.labelNode = labelNode;
		this.bonusNode = bonusNode;
		this.finalNode = finalNode;
		this.stepTotal = stepTotal;
		this.stepLength = 40;
		// Step size aims for roughly 1000 ms of 40 ms steps: stepTotal 250 gives 10 per step and
		// 25 steps, while stepTotal 20 gives 0, which is clamped to 1, so the count then takes 20
		// steps.
		this.stepSize = Math.max((stepLength * stepTotal)/1000, 1);
		// Flags for stars still to be stamped; each check below also tests starCount, so fewer
		// than three stars never index past this array.
		this.starShown = new boolean[starCount];
		for(int i = 0; i < starCount; i++) {
			starShown[i] = true;
		}
		this.finalPhase = false;
		this.stepIndex = 0;
		this.starInterval = 460;
		this.setPending(true);
	}

	private void showNumber(int num) {
		if(labelNode != null) {
			Renderable r = labelNode.getDrawable();
			if(r != null) {
				Model m = r.getModel();
				if(m != null) {
					String text = Integer.toString(num);
					Bitmap[] b = new Bitmap[1];
					Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel1);
					b[0] = TextureUtils.resizeBitmap(label, 128, 128);
					// The source bitmap is recycled only when resizing produced a separate bitmap,
					// since otherwise b[0] is that same bitmap.
					if(b[0] != label) {
						label.recycle();
					}
					Bitmap coin = TextureUtils.loadBitmap(R.raw.coin);
					// Centers the number within a 96 px span starting at x = 32: text 40 px wide
					// gives an offset of 28 and is drawn at x = 60.
					int labelOffset = (int)((96 - TextureUtils.measureText(text, 24f).width()) * 0.5f);
					TextureUtils.drawTextAndBitmapOnto(text, b[0], 32+labelOffset, 76, 24, Color.rgb(255, 244, 191), coin, 16, 32, 32, 64);
					coin.recycle();
					BitmapTexture t = new BitmapTexture(b, m.getAmbient(), m.getDiffuse(), m.getSpecular(), m.getShininess(), true);
					// The new texture takes over the label's material before the old model is
					// released.
					r.setModel(t);
					m.onRelease();
				}
			}
		}
	}

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		setFinished(true);
		return null;
	}

	@Override
	public synchronized void draw(RenderSurface surface) {
		// Once finished, draw does nothing; this class holds no pooled vectors to free.
		if(isFinished())
			return;
		if(isPending()) {
			startTime = System.currentTimeMillis();
			setPending(false);
		}else{
			try {
				long now = System.currentTimeMillis();
				long dt = now - startTime;
				Bitmap bStar = TextureUtils.loadBitmap(R.raw.gstar);
				// Stars fire at dt > 100, 100 + starInterval and 100 + 2 * starInterval, i.e. 100,
				// 560 and 1020 ms with the default 460, each stamped 96 px further right at y =
				// 40.
				if(dt > 100 && starCount > 0 && starShown[0]) {
					starShown[0] = false;
					Model model = targetNode.getDrawable().getModel();
					Bitmap oldBitmap = model.getBitmaps()[0];
					TextureUtils.drawBitmapOnto(oldBitmap, bStar, 128, 40, 64, 64);
					BitmapTexture t = new BitmapTexture(new Bitmap[] { oldBitmap }, model.getAmbient(), model.getDiffuse(), model.getSpecular(), model.getShininess(), true);
					targetNode.getDrawable().setModel(t);
					// The same bitmap now backs the new texture, so the old model's reference to
					// it is cleared before the old model is released.
					model.setBitmaps(null);
					model.onRelease();
					SoundManager.getInstance().playSound(R.raw.tic3);
					ObjectPool pool = ObjectPool.getInstance();
					Vector3f v = pool.obtainVector();
					targetNode.getPosition().getTranslation(v);
					// Each burst is placed relative to the target node: left of it for the first
					// star, centered for the second and right for the third, matching the stamp
					// order.
					v.x -= 0.9f;
					v.y += 0.4875f;
					Vector3f direction = pool.obtainVector();
					direction.set(0, 0, -1);
					spawner.emitBurst(surface, (byte) 1, v, direction, 0.25f, 2.5f, 2.7f, 5, 750, 0.075f ,true);
					pool.release(direction);
					pool.release(v);
				}
				if(dt > (starInterval + 100) && starCount > 1 && starShown[1]) {
					starShown[1] = false;
					Model model = targetNode.getDrawable().getModel();
					Bitmap oldBitmap = model.getBitmaps()[0];
					TextureUtils.drawBitmapOnto(oldBitmap, bStar, 224, 40, 64, 64);
					BitmapTexture t = new BitmapTexture(new Bitmap[] { oldBitmap }, model.getAmbient(), model.getDiffuse(), model.getSpecular(), model.getShininess(), true);
					targetNode.getDrawable().setModel(t);
					model.setBitmaps(null);
					model.onRelease();
					SoundManager.getInstance().playSound(R.raw.tic3);
					ObjectPool pool = ObjectPool.getInstance();
					Vector3f v = pool.obtainVector();
					targetNode.getPosition().getTranslation(v);
					v.y += 0.4875f;
					Vector3f direction = pool.obtainVector();
					direction.set(0, 0, -1);
					spawner.emitBurst(surface, (byte) 1, v, direction, 0.25f, 2.5f, 2.7f, 5, 750, 0.075f, true);
					pool.release(direction);
					pool.release(v);
				}
				if(dt > (starInterval + 100 + starInterval) && starCount > 2 && starShown[2]) {
					starShown[2] = false;
					Model model = targetNode.getDrawable().getModel();
					Bitmap oldBitmap = model.getBitmaps()[0];
					TextureUtils.drawBitmapOnto(oldBitmap, bStar, 320, 40, 64, 64);
					BitmapTexture t = new BitmapTexture(new Bitmap[] { oldBitmap }, model.getAmbient(), model.getDiffuse(), model.getSpecular(), model.getShininess(), true);					
					targetNode.getDrawable().setModel(t);				
					model.setBitmaps(null);
					model.onRelease();
					SoundManager.getInstance().playSound(R.raw.tic3);
					ObjectPool pool = ObjectPool.getInstance();
					Vector3f v = pool.obtainVector();
					targetNode.getPosition().getTranslation(v);
					v.x += 0.9f;
					v.y += 0.4875f;
					Vector3f direction = pool.obtainVector();
					direction.set(0, 0, -1);
					spawner.emitBurst(surface, (byte) 1, v, direction, 0.25f, 2.5f, 2.7f, 5, 750, 0.075f, true);
					pool.release(direction);
					pool.release(v);
				}
				bStar.recycle();
				
				// Time since the stars' slot ended: with three stars, counting starts after dt
				// 1480, which is 460 ms after the last star; with no stars, it starts after dt
				// 100.
				int starsTotalTime = (int) (dt - 100 - (starInterval * starCount));
				if(starsTotalTime > 0) {
					// The first call past that point only shows the label and plays a sound;
					// numbers appear on later calls.
					if(finalPhase) {
						int trackerAt = starsTotalTime/stepLength;
						// stepIndex only moves forward, so the label is redrawn only when a new 40
						// ms step is reached, and steps missed during a slow frame are skipped.
						if(trackerAt > stepIndex) {
							stepIndex = trackerAt;
							int num = stepSize * stepIndex;
							// The last step shows exactly stepTotal even when stepSize * stepIndex
							// overshoots it.
							if(num >= stepTotal) {
								showNumber(stepTotal);
								if(finalNode != null) {
									surface.enqueueAdd(finalNode);
								}
								if(bonusNode != null) {
									surface.enqueueAdd(bonusNode);
								}
								// The coin request is flagged when there is any bonus, whether
								// counted or shown.
								spawner.spawnCoin(surface, labelNode, targetNode, bonusCount > 0 || bonusNode != null);
								setFinished(true);
							}else{
								showNumber(num);
							}
						}
					}else{
						if(labelNode != null) {
							surface.enqueueAdd(labelNode);
						}
						SoundManager.getInstance().playSound(R.raw.tic4);
						finalPhase = true;
					}
				}
			}catch(Exception e) {
				// An exception ends the reveal at whatever stage it had reached.
				setFinished(true);
			}
		}
	}

}
