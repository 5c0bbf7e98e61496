package com.lanvolor.cubes3d.animation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanvolor.ObjectPool;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.menu.ArcadeGame;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.texture.BitmapTexture;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Stamps up to three stars onto the target texture one after another, then counts a reward label
 * up to the total and spawns a coin.
 */
public class StarRewardTask extends Group {
	/** Milliseconds between count steps. */
	int stepInterval;
	/** Determines the count value advanced on each timer step. */
	int stepSize;
	/** Milliseconds between successive stars. */
	int starDelay;
	/** The game in which the particles and the coin are spawned. */
	ArcadeGame world;
	/** Item added to the scene once counting is complete; may be null. */
	SceneItem completeNode;
	/** Item whose texture shows the current count; may be null. */
	SceneItem countNode;
	/** Item whose texture receives the stars. */
	SceneItem target;
	/** The time at which the task first drew. */
	long startTime;
	/** The final count shown when counting completes. */
	int total;
	/** The last count step drawn. */
	int step;
	/** The number of stars to show before counting begins. */
	int starCount;
	/** Whether each star is still pending. */
	boolean[] starFlags;
	/** Whether counting has started. */
	boolean counting;
	
	public StarRewardTask(ArcadeGame world, SceneItem target, int numStars, SceneItem countNode, SceneItem completeNode, int rewardCount) {
		super(null);
		this.world = world;
		this.target = target;
		this.starCount = numStars;
		this.countNode = countNode;
		this.completeNode = completeNode;
		this.total = rewardCount;
		// Choose the step size so that counting to the total takes about one second.
		this.stepInterval = 40;
		// Counting runs in 40 ms steps for about one second, so the step is total/25. A total of
		// 500 gives steps of 20; totals under 25 count by 1 and take longer.
		stepSize = Math.max(stepInterval * rewardCount / 1000, 1);
		
		// A true flag marks a star not yet drawn; each flag is cleared once, so its star and sound
		// happen only once.
		starFlags = new boolean[numStars];
		for (int i = 0; i < numStars; i++) {
			starFlags[i] = true;
		}
		
		this.counting = false;
		this.step = 0;
		this.starDelay = 460;
		setPending(true);
	}
	
	private void drawCountLabel(int count) {
		if (countNode == null) {
			return;
		}
		Renderable r = countNode.getDrawable();
		if (r == null) {
			return;
		}

		Model model = r.getModel();
		if (model == null) {
			return;
		}

		String countLabel = Integer.toString(count);
		// The label is rebuilt from the base bitmap each time, so earlier digits never pile up.
		Bitmap source = TextureUtils.loadBitmap(R.raw.rlabel1);
		Bitmap label = TextureUtils.resizeBitmap(source, 128, 128);
		// The original is recycled only when resizing produced a new bitmap; otherwise label is
		// that same bitmap.
		if (label != source) {
			source.recycle();
		}
		
		Bitmap coin = TextureUtils.loadBitmap(R.raw.coin);
		
		// Draw the count, centred in the label, next to the coin.
		int labelLeft = 32 + (int) (0.5f * (96 - TextureUtils.measureText(countLabel, 24.0f).width()));
		TextureUtils.drawTextAndBitmapOnto(countLabel, label, labelLeft, 76, 24, Color.rgb(255,244,191), coin, 16, 32, 32, 64);
		coin.recycle();

		// Apply the new label texture.
		BitmapTexture texture = new BitmapTexture(new Bitmap[] {label},
				model.getAmbient(), model.getDiffuse(),
				model.getSpecular(), model.getShininess(), true);
		r.setModel(texture);
		// The old model is released after the new texture takes over its geometry.
		model.onRelease();
	}
	
	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface surface) {
		// Collecting this group ends it; it has no scene items of its own.
		setFinished(true);
		return null;
	}
	
	@Override
	public synchronized void draw(RenderSurface rs) {
		if (isFinished()) { // already complete
			return;
		}
		// On the first drawing pass, record the starting time of this task so that the timer advance
		// begins on its very next pass.
		if (isPending()) {
			startTime = System.currentTimeMillis();
			setPending(false);
			return;
		}
		try {
			// Milliseconds since the task started.
			long elapsed = System.currentTimeMillis() - startTime;
			Bitmap badge = TextureUtils.loadBitmap(R.raw.gstar);
			// Stamp up to three stars in sequence onto the target's texture.
			if (elapsed > 100 && starCount > 0 && starFlags[0]) {
				starFlags[0] = false;
				Model model = target.getDrawable().getModel();
				Bitmap[] bitmaps = model.getBitmaps();
				Bitmap face = bitmaps[0];
				TextureUtils.drawBitmapOnto(face, badge, 128,40,64,64);
				// Apply the new label texture.
				BitmapTexture texture = new BitmapTexture(new Bitmap[] {face},
						model.getAmbient(), model.getDiffuse(),
						model.getSpecular(), model.getShininess(), true);
				target.getDrawable().setModel(texture);
				// The face bitmap now belongs to the new texture, so the model drops its reference
				// before it is released.
				model.setBitmaps(null);
				model.onRelease();
				// Play a sound and spawn particles at the star.
				SoundManager.getInstance().playSound(R.raw.tic3);
				ObjectPool pool = ObjectPool.getInstance();
				Vector3f pos = pool.obtainVector();
				target.getPosition().getTranslation(pos);
				pos.x += -0.9f; // left star
				pos.y += 0.4875f; // up to the star row
				Vector3f direction = pool.obtainVector();
				direction.set(0,0,-1);
				world.spawnParticles(rs, (byte) 1, pos, direction, 0.25f, 2.5f, 2.7f, 5, 750, 0.075f, true);
				pool.release(direction);
				pool.release(pos);
			}
			if (elapsed > 100 + starDelay && starCount > 1 && starFlags[1]) {
				starFlags[1] = false;
				Model model = target.getDrawable().getModel();
				Bitmap[] bitmaps = model.getBitmaps();
				Bitmap face = bitmaps[0];
				TextureUtils.drawBitmapOnto(face, badge, 224,40,64,64);
				// Apply the new label texture.
				BitmapTexture texture = new BitmapTexture(new Bitmap[] {face},
						model.getAmbient(), model.getDiffuse(),
						model.getSpecular(), model.getShininess(), true);
				target.getDrawable().setModel(texture);
				model.setBitmaps(null);
				model.onRelease();
				// Play a sound and spawn particles at the star.
				SoundManager.getInstance().playSound(R.raw.tic3);
				ObjectPool pool = ObjectPool.getInstance();
				Vector3f pos = pool.obtainVector();
				target.getPosition().getTranslation(pos);
				pos.y += 0.4875f; // up to the star row
				Vector3f direction = pool.obtainVector();
				direction.set(0,0,-1);
				world.spawnParticles(rs, (byte) 1, pos, direction, 0.25f, 2.5f, 2.7f, 5, 750, 0.075f, true);
				pool.release(direction);
				pool.release(pos);
			}
			if (elapsed > 100 + starDelay * 2 && starCount > 2 && starFlags[2]) {
				starFlags[2] = false;
				Model model = target.getDrawable().getModel();
				Bitmap[] bitmaps = model.getBitmaps();
				Bitmap face = bitmaps[0];
				TextureUtils.drawBitmapOnto(face, badge, 320,40,64,64);
				// Apply the new label texture.
				BitmapTexture texture = new BitmapTexture(new Bitmap[] {face},
						model.getAmbient(), model.getDiffuse(),
						model.getSpecular(), model.getShininess(), true);
				target.getDrawable().setModel(texture);
				model.setBitmaps(null);
				model.onRelease();
				// Play a sound and spawn particles at the star.
				SoundManager.getInstance().playSound(R.raw.tic3);
				ObjectPool pool = ObjectPool.getInstance();
				Vector3f pos = pool.obtainVector();
				target.getPosition().getTranslation(pos);
				pos.x += 0.9f; // right star
				pos.y += 0.4875f; // up to the star row
				Vector3f direction = pool.obtainVector();
				direction.set(0,0,-1);
				world.spawnParticles(rs, (byte) 1, pos, direction, 0.25f, 2.5f, 2.7f, 5, 750, 0.075f, true);
				pool.release(direction);
				pool.release(pos);
			}
			badge.recycle();
			// Time left after all stars have been shown.
			elapsed -= 100 + starDelay * starCount;
			if (elapsed <= 0) {
				return;
			}
			
			// Advance the displayed count once per step interval.
			if (counting) {
				// The number of whole steps passed; extra frames within the same step return early
				// without redrawing.
				int steps = (int) (elapsed / stepInterval);
				if (steps <= step) {
					return;
				}
				step = steps;

				int amount = stepSize * step;
				// The final label always shows exactly the total, even when stepSize does not
				// divide it evenly.
				if (amount >= total) {
					drawCountLabel(total);
					// Show the completion item.
					if (completeNode != null) {
						rs.enqueueAdd(completeNode);
					}
					world.spawnCoin(rs, countNode, target, true);
					setFinished(true);
					return;
				}
				
				// Show the intermediate count.
				drawCountLabel(amount);
			} else {
				// Show the count item before counting starts.
				if (countNode != null) {
					rs.enqueueAdd(countNode);
				}
				SoundManager sm = SoundManager.getInstance();
				sm.playSound(R.raw.tic4);
				counting = true;
			}
		} catch (Exception rex) {
			// Any failure ends the task.
			setFinished(true);
		}
	}
}
