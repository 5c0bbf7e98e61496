/*
 * Holds static game progress and shared graphics: a table of per-level PlayerState records indexed
 * by level number minus one, grouped by RANGES into nine blocks of sixteen levels, plus particle
 * textures and label bitmaps. loadLevels fills the table from saved records, while getLevel,
 * ensureLevel and the range, score and time helpers read it, all taking one-based level numbers.
 * loadResources builds each texture or label only while its field is null, and releaseResources
 * frees it and nulls the field, so the two can be called repeatedly in pairs. Score factors and
 * time limits follow the same block layout, in which the last level of each range gets a larger
 * value.
 */
package com.lanvolor.cubes3d;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.lanvolor.engine.NamedValue;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.b.spatial.MatrixUtils;

public class LevelManager {

	/**
	 * Slot i holds level i+1, and null means no record yet; several scans below stop at the first
	 * null slot.
	 */
	public static final PlayerState[] levels = new PlayerState[144];
	public static int arcadeBestScore = 0;
	public static int currentLevel = 0;
	public static int bestLevel = 0;

	/**
	 * Any index not matched by an earlier branch, including 32, falls to the final else and
	 * returns tex132.
	 */
	public static int randomTexture()
	{
		// Indices 0 to 32 map one to one onto tex100 to tex132.
		int random = MatrixUtils.randomIndex(33);

		if (random==0)
			return R.raw.tex100;
		else if (random==1)
			return R.raw.tex101;
		else if (random==2)
			return R.raw.tex102;
		else if (random==3)
			return R.raw.tex103;
		else if (random==4)
			return R.raw.tex104;
		else if (random==5)
			return R.raw.tex105;
		else if (random==6)
			return R.raw.tex106;
		else if (random==7)
			return R.raw.tex107;
		else if (random==8)
			return R.raw.tex108;
		else if (random==9)
			return R.raw.tex109;
		else if (random==10)
			return R.raw.tex110;
		else if (random==11)
			return R.raw.tex111;
		else if (random==12)
			return R.raw.tex112;
		else if (random==13)
			return R.raw.tex113;
		else if (random==14)
			return R.raw.tex114;
		else if (random==15)
			return R.raw.tex115;
		else if (random==16)
			return R.raw.tex116;
		else if (random==17)
			return R.raw.tex117;
		else if (random==18)
			return R.raw.tex118;
		else if (random==19)
			return R.raw.tex119;
		else if (random==20)
			return R.raw.tex120;
		else if (random==21)
			return R.raw.tex121;
		else if (random==22)
			return R.raw.tex122;
		else if (random==23)
			return R.raw.tex123;
		else if (random==24)
			return R.raw.tex124;
		else if (random==25)
			return R.raw.tex125;
		else if (random==26)
			return R.raw.tex126;
		else if (random==27)
			return R.raw.tex127;
		else if (random==28)
			return R.raw.tex128;
		else if (random==29)
			return R.raw.tex129;
		else if (random==30)
			return R.raw.tex130;
		else if (random==31)
			return R.raw.tex131;
		else
			return R.raw.tex132;
	}

	/**
	 * Holds as many entries as RANGES has ranges, in the listed order rather than in numeric
	 * order.
	 */
	public static final int[] SBUTTON_RESIDS = new int[] { R.raw.sbutton6,
			R.raw.sbutton7, R.raw.sbutton8, R.raw.sbutton9, R.raw.sbutton1,
			R.raw.sbutton2, R.raw.sbutton4, R.raw.sbutton5, R.raw.sbutton3 };

	/**
	 * Inclusive one-based level bounds of sixteen levels each; the last upper bound, 144, equals
	 * levels.length and is what getLastLevel returns.
	 */
	public static final int[][] RANGES = new int[][] { { 1, 16 }, { 17, 32 },
			{ 33, 48 }, { 49, 64 }, { 65, 80 }, { 81, 96 }, { 97, 112 },
			{ 113, 128 }, { 129, 144 } };

	/**
	 * Built during class initialization, so the first use of LevelManager makes ten
	 * ResourceUtil.getString2 calls.
	 */
	public static NamedValue[] achievements = new NamedValue[] {
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_1)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_2)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_3)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_4)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_5)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_6)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_7)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_8)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_9)),
			new NamedValue(
					ResourceUtil.getString2(R.string.achievement_id_10)) };

	public static BitmapTexture smokeParticles;

	public static BitmapTexture bulletParticles;

	/**
	 * Three colour rows (blue, olive, orange) of five spark textures each, set by loadResources
	 * and nulled by releaseResources.
	 */
	public static BitmapTexture[][] sparkParticles;

	/**
	 * The four label bitmaps are 128 by 128, drawn in loadResources and null before that and after
	 * releaseResources.
	 */
	public static Bitmap timeLabel;

	public static Bitmap scoreLabel;

	public static Bitmap rocketLabel;

	public static Bitmap levelLabel;

	/**
	 * range counts levels, not a RANGES index, so range 16 covers slots 0 to 15; the result is 0
	 * when level 1 has no record or no stars.
	 */
	public static long getTotalTimeUpTo(int range) {
		long time = 0;

		for (int i=0; i < levels.length; i++)
		{
			if (levels[i]==null)
				break;
			
			// A null slot or a level without stars ends the scan, so only the leading run of
			// starred levels counts; a later starred level after a gap adds nothing.
			if (levels[i].getByte()==0)
				break;
			
			// Only indices below range contribute, e.g. range 16 sums the best times of levels 1 to
			// 16, provided none of them ends the scan first.
			if (i < range)
				time = time + levels[i].getInt();
		}
		
		return time;
	}

	/**
	 * Each saved record goes to the slot given by its getShort level number minus one. Null
	 * records and numbers outside 1 to 144 are skipped, and a later duplicate number overwrites an
	 * earlier one. Slots the input does not name keep their contents, and null input only ensures
	 * level 1.
	 */
	public static void loadLevels(PlayerState[] loaded) {
		if (loaded == null) {
			ensureLevel(1);
		} else {
			for (int i = 0; i < loaded.length; i++) {
				if (loaded[i] != null) {
					int id = loaded[i].getShort() - 1;

					if (id > -1 && id < levels.length) {
						levels[id] = loaded[i];
					}
				}
			}
		}
	}

	/**
	 * Synchronized on the class, as releaseResources is, so loading and releasing never
	 * interleave; a second call reuses every field that is still set.
	 */
	public static synchronized void loadResources() {
		if (LevelManager.smokeParticles == null) {
			LevelManager.smokeParticles = new BitmapTexture(
					new Bitmap[] { TextureUtils
							.loadBitmap(R.raw.smoke) },
					new float[] { 1, 1, 1, 0.8f }, null, null, 0, false, true);
		}

		if (LevelManager.bulletParticles == null) {
			LevelManager.bulletParticles = new BitmapTexture(
					new Bitmap[] { TextureUtils
							.loadBitmap(R.raw.bullet) },
					new float[] { 1, 1, 1, 1 }, null, null, 0, false, true);
		}

		if (LevelManager.sparkParticles == null) {
			// Each colour array is shared by all five textures in its row.
			float[] blue = new float[] { 0.1f, 0.5f, 1f, 0.95f };
			float[] olive = new float[] { 0.5f, 0.6f, 0.0f, 0.95f };
			float[] orange = new float[] { 1f, 0.4f, 0f, 0.95f };

			LevelManager.sparkParticles = new BitmapTexture[][] {
					new BitmapTexture[] {
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark1) },
									blue, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark2) },
									blue, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark3) },
									blue, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark4) },
									blue, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark5) },
									blue, null, null, 0, false, true) },
					new BitmapTexture[] {
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark1) },
									olive, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark2) },
									olive, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark3) },
									olive, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark4) },
									olive, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark5) },
									olive, null, null, 0, false, true) },
					new BitmapTexture[] {
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark1) },
									orange, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark2) },
									orange, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark3) },
									orange, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark4) },
									orange, null, null, 0, false, true),
							new BitmapTexture(
									new Bitmap[] { TextureUtils
											.loadBitmap(R.raw.spark5) },
									orange, null, null, 0, false, true) } };
		}

		if (timeLabel == null) {
			Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel7);
			timeLabel = TextureUtils.resizeBitmap(label, 128, 128);

			// The loaded source is recycled only when resizeBitmap returned a different bitmap,
			// since recycling the returned one would leave the label unusable.
			if (timeLabel != label)
				label.recycle();

			Bitmap image = TextureUtils.loadBitmap(
					R.raw.zeit);
			TextureUtils.drawBitmapOnto(timeLabel, image, 13, 40, 26, 52);
			// The overlay image is only needed while drawing, so it is recycled right after being
			// drawn onto the label.
			image.recycle();
		}

		if (scoreLabel == null) {
			Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel1);
			scoreLabel = TextureUtils.resizeBitmap(label, 128, 128);

			if (scoreLabel != label)
				label.recycle();

			// The text x position centres the measured width in the 128-pixel label and then
			// shifts it 5 pixels right, e.g. a width of 60 gives (68 * 0.5) + 5 = 39.
			Rect bounds = TextureUtils.measureText("Score", 20f);
			Bitmap image = TextureUtils.loadBitmap(
					R.raw.treasure);
			TextureUtils.drawTextAndBitmapOnto("Score", scoreLabel,
					((int) ((128 - bounds.width()) * 0.5f)) + 5, 50, 20,
					Color.rgb(220, 240, 255), image, 13, 40, 26, 52);
			image.recycle();
		}

		if (rocketLabel == null) {
			Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel4);
			rocketLabel = TextureUtils.resizeBitmap(label, 128, 128);

			if (rocketLabel != label)
				label.recycle();

			Bitmap image = TextureUtils.loadBitmap(
					R.raw.rocket);
			TextureUtils.drawBitmapOnto(rocketLabel, image, 10, 40, 26, 52);
			image.recycle();
		}

		if (levelLabel == null) {
			Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel5);
			levelLabel = TextureUtils.resizeBitmap(label, 128, 128);

			if (levelLabel != label)
				label.recycle();

			Rect bounds = TextureUtils.measureText("Level", 20f);
			Bitmap image = TextureUtils.loadBitmap(
					R.raw.level);
			// Same centring as the score label, but shifted 4 pixels instead of 5.
			TextureUtils.drawTextAndBitmapOnto("Level", levelLabel,
					((int) ((128 - bounds.width()) * 0.5f)) + 4, 50, 20,
					Color.rgb(220, 240, 255), image, 13, 40, 26, 52);
			image.recycle();
		}
	}

	/**
	 * Creates a record only when the slot is null, so existing progress is never replaced; level
	 * must be 1 to 144 or the array access throws.
	 */
	public static void ensureLevel(int level) {
		if (levels[level - 1] == null) {
			PlayerState entry = new PlayerState();
			entry.setShort((short) level);

			// Only levels 1 to 6 start with the solution viewed.
			if (level < 7) {
				entry.setSolutionViewed(true);
			}

			levels[level - 1] = entry;
		}
	}

	/**
	 * Returns the stored record or null; only level 1 is created on demand, so callers looping
	 * over a range see null for any other level without a record.
	 */
	public static PlayerState getLevel(int level) {
		PlayerState state = levels[level - 1];

		if (level == 1 && state == null) {
			ensureLevel(level);
			state = levels[level - 1];
		}

		return state;
	}

	/**
	 * Each texture gets setOwnsBitmaps(true) before onRelease, and each field is nulled afterwards
	 * so a later loadResources builds it again.
	 */
	public static synchronized void releaseResources() {
		if (LevelManager.smokeParticles != null) {
			LevelManager.smokeParticles.setOwnsBitmaps(true);
			LevelManager.smokeParticles.onRelease();
			LevelManager.smokeParticles = null;
		}

		if (LevelManager.bulletParticles != null) {
			LevelManager.bulletParticles.setOwnsBitmaps(true);
			LevelManager.bulletParticles.onRelease();
			LevelManager.bulletParticles = null;
		}

		if (LevelManager.sparkParticles != null) {
			// All fifteen spark textures are released one by one, matching the three-by-five
			// layout that loadResources builds.
			LevelManager.sparkParticles[0][0].setOwnsBitmaps(true);
			LevelManager.sparkParticles[0][0].onRelease();
			LevelManager.sparkParticles[0][1].setOwnsBitmaps(true);
			LevelManager.sparkParticles[0][1].onRelease();
			LevelManager.sparkParticles[0][2].setOwnsBitmaps(true);
			LevelManager.sparkParticles[0][2].onRelease();
			LevelManager.sparkParticles[0][3].setOwnsBitmaps(true);
			LevelManager.sparkParticles[0][3].onRelease();
			LevelManager.sparkParticles[0][4].setOwnsBitmaps(true);
			LevelManager.sparkParticles[0][4].onRelease();

			LevelManager.sparkParticles[1][0].setOwnsBitmaps(true);
			LevelManager.sparkParticles[1][0].onRelease();
			LevelManager.sparkParticles[1][1].setOwnsBitmaps(true);
			LevelManager.sparkParticles[1][1].onRelease();
			LevelManager.sparkParticles[1][2].setOwnsBitmaps(true);
			LevelManager.sparkParticles[1][2].onRelease();
			LevelManager.sparkParticles[1][3].setOwnsBitmaps(true);
			LevelManager.sparkParticles[1][3].onRelease();
			LevelManager.sparkParticles[1][4].setOwnsBitmaps(true);
			LevelManager.sparkParticles[1][4].onRelease();

			LevelManager.sparkParticles[2][0].setOwnsBitmaps(true);
			LevelManager.sparkParticles[2][0].onRelease();
			LevelManager.sparkParticles[2][1].setOwnsBitmaps(true);
			LevelManager.sparkParticles[2][1].onRelease();
			LevelManager.sparkParticles[2][2].setOwnsBitmaps(true);
			LevelManager.sparkParticles[2][2].onRelease();
			LevelManager.sparkParticles[2][3].setOwnsBitmaps(true);
			LevelManager.sparkParticles[2][3].onRelease();
			LevelManager.sparkParticles[2][4].setOwnsBitmaps(true);
			LevelManager.sparkParticles[2][4].onRelease();

			LevelManager.sparkParticles = null;
		}

		if (timeLabel != null) {
			timeLabel.recycle();
			timeLabel = null;
		}

		if (scoreLabel != null) {
			scoreLabel.recycle();
			scoreLabel = null;
		}

		if (rocketLabel != null) {
			rocketLabel.recycle();
			rocketLabel = null;
		}

		if (levelLabel != null) {
			levelLabel.recycle();
			levelLabel = null;
		}
	}

	/**
	 * Starts at slot 1, so level 1's own stars are never checked. Returns the first level whose
	 * record has zero stars, or 1 when a null slot comes first or no starless record exists. E.g.
	 * levels 1 to 3 starred and level 4 starless gives 4, but levels 1 to 3 starred with slot 3
	 * null gives 1.
	 */
	public static int getNextLevel() {
		int level = 1;

		for (int i = 1; i < levels.length; i++) {
			if (levels[i] == null)
				break;

			if (levels[i] != null && levels[i].getByte() == 0) {
				level = i+1;
				break;
			}
		}

		return level;
	}

	/**
	 * num is a zero-based RANGES index. Sums getByte over the existing records in the range and
	 * skips null ones; returns -1 when none exist, which cannot happen for range 0 because
	 * getLevel creates level 1.
	 */
	public static int getRangeStars(int num) {
		int[] range = RANGES[num];
		int total = -1;

		for (int i = range[0]; i <= range[1]; i++) {
			PlayerState level = getLevel(i);

			if (level != null) {
				if (total == -1) {
					total = (level.getByte());
				} else {
					total += level.getByte();
				}
			}
		}

		return total;
	}

	public static int getLastLevel() {
		return RANGES[LevelManager.RANGES.length - 1][1];
	}

	/**
	 * Counts starred levels from the start of the range up to the first null or starless record.
	 * Returns -1 only when the first level of the range is null, and 0 when it exists with zero
	 * stars. E.g. in range 1, levels 17 and 18 starred and 19 starless give 2.
	 */
	public static int getCompletedCount(int num) {
		int[] range = RANGES[num];
		int total = -1;

		for (int i = range[0]; i <= range[1]; i++) {
			PlayerState level = getLevel(i);

			if (level == null) {
				break;
			} else {
				if (total == -1)
					total = 0;

				if (level.getByte() > 0)
					total = total + 1;
				else
					break;
			}
		}

		return total;
	}

	/**
	 * Adds getLevelScore for levels 1 to 144, and levels without a record add 0.
	 */
	public static int getTotalScore() {
		int total = 0;

		if (levels != null && levels.length > 0) {
			for (int i = 0; i < levels.length; i++) {
				total = total + getLevelScore(i+1);
			}
		}
		
		return total;
	}

	/**
	 * The score is the factor times 1000 * stars / time, truncated to int. E.g. level 16 with 3
	 * stars and a time of 20 gives 16 * 150 = 2400. When both stars and time are 0, 0.0 / 0 is
	 * NaN, which the cast turns into 0.
	 */
	public static int getLevelScore(int levelNo) {
		PlayerState level = getLevel(levelNo);
		
		if (level!=null)
			return getLevelFactor(levelNo) * (int) (1000.0 * level.getByte() / level.getInt());
		else
			return 0;
	}

	/**
	 * Levels below 7, including zero and negative numbers, give 1. In each later block, ordinary
	 * levels get a base factor and the range's last level gets a larger one: 2 and 16 through
	 * level 32, 4 and 32 through 96, and 6 and 72 through 144. E.g. level 40 gives 4 and level 48
	 * gives 32, while numbers above 144 fall to the final branch and give 6.
	 */
	public static int getLevelFactor(int levelNo) {
		int factor = 1;

		if (levelNo < 7) {
			factor = 1;
		} else if (levelNo < 17) {
			if (levelNo == 16)
				factor = 16;
			else
				factor = 2;
		} else if (levelNo < 33) {
			if (levelNo == 32)
				factor = 16;
			else
				factor = 2;
		} else if (levelNo < 49) {
			if (levelNo == 48)
				factor = 32;
			else
				factor = 4;
		} else if (levelNo < 65) {
			if (levelNo == 64)
				factor = 32;
			else
				factor = 4;
		} else if (levelNo < 81) {
			if (levelNo == 80)
				factor = 32;
			else
				factor = 4;
		} else if (levelNo < 97) {
			if (levelNo == 96)
				factor = 32;
			else
				factor = 4;
		} else if (levelNo < 113) {
			if (levelNo == 112)
				factor = 72;
			else
				factor = 6;
		} else if (levelNo < 129) {
			if (levelNo == 128)
				factor = 72;
			else
				factor = 6;
		} else {
			if (levelNo == 144)
				factor = 72;
			else
				factor = 6;
		}

		return factor;
	}

	/**
	 * Same block layout as getLevelFactor, with smaller values: the time limit in minutes for
	 * levels 7 and up.
	 */
	public static int getTimeLimitMinutes(int levelNo) {
		int factor = 1;

		// Levels below 7 get 1 here, but getTimeLimit never uses this value for them because it
		// substitutes 60.
		if (levelNo < 7) {
			factor = 1;
		} else if (levelNo < 17) {
			if (levelNo == 16)
				factor = 2;
			else
				factor = 1;
		} else if (levelNo < 33) {
			if (levelNo == 32)
				factor = 2;
			else
				factor = 1;
		} else if (levelNo < 49) {
			if (levelNo == 48)
				factor = 4;
			else
				factor = 2;
		} else if (levelNo < 65) {
			if (levelNo == 64)
				factor = 4;
			else
				factor = 2;
		} else if (levelNo < 81) {
			if (levelNo == 80)
				factor = 4;
			else
				factor = 2;
		} else if (levelNo < 97) {
			if (levelNo == 96)
				factor = 4;
			else
				factor = 2;
		} else if (levelNo < 113) {
			// In the last three ranges, ordinary levels get 3 minutes and each range's final level
			// gets 9.
			if (levelNo == 112)
				factor = 9;
			else
				factor = 3;

		} else if (levelNo < 129) {
			if (levelNo == 128)
				factor = 9;
			else
				factor = 3;
		} else {
			if (levelNo == 144)
				factor = 9;
			else
				factor = 3;
		}

		return factor;
	}

	public static int getTimeLimit(int levelNo) {
		// Levels 1 to 6 get 60 minutes; others get getTimeLimitMinutes, e.g. level 48 gives
		// 4 * 60000 = 240000 ms.
		return ((levelNo < 7) ? 60 : getTimeLimitMinutes(levelNo)) * 60000;
	}

	/**
	 * Integer division truncates; e.g. level 7's 60000 ms limit gives 20000 here, 40000 for two
	 * thirds and 50000 for five sixths.
	 */
	public static int getTimeLimitThird(int levelNo) {
		return getTimeLimit(levelNo) / 3;
	}

	public static int getTimeLimitTwoThirds(int levelNo) {
		// The multiply comes before the divide, so no fraction is lost first; at most 540000 * 5
		// stays far inside int range.
		return getTimeLimit(levelNo) * 2 / 3;
	}

	public static int getTimeLimitFiveSixths(int levelNo) {
		return getTimeLimit(levelNo) * 5 / 6;
	}
}
