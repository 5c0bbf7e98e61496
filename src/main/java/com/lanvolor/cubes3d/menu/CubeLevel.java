/*
 * Runs one cube-tapping level as a scene node. It loads one or more step files into buckets, lays
 * the current step's cells out as textured physics boxes, and reacts to taps by raising a cell's
 * state from 0 to 1 to 2 and removing it on the next tap, spreading the change through connected
 * same-state groups of three or more. Heads-up boards for missiles, level, time and score, plus
 * step markers, are drawn in drawOverlay and repainted only when a dirty flag or the timer step
 * asks for it. Every animation, burst, button pulse and delayed task goes into the shared effects
 * list, which updateGroups draws and prunes each frame, feeding finished pulses back into
 * handleAction. Play starts in initialize and each tap counts an attempt in handleEventAt; once
 * attempts reach maxAttempts or time runs out a DelayedTask is queued, showResultScreen builds the
 * end panel, and release must run before initialize is called again, as the HELP_SCREEN action
 * does.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.EffectManager;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.PlayerState;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.CoinDropAnimation;
import com.lanvolor.cubes3d.animation.DelayedAction;
import com.lanvolor.cubes3d.animation.DelayedTask;
import com.lanvolor.cubes3d.animation.InterpolateAnimation;
import com.lanvolor.cubes3d.animation.MissileVolley;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.ParticleBurst;
import com.lanvolor.cubes3d.animation.ScoreRevealAnimation;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.VertexFactory;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.texture.BounceTexture;
import com.lanvolor.pulse.PulseAnimator;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class CubeLevel implements SceneNode {
	
	/**
	 * Wall-clock start of the timer in ms once play begins. The help screens set it to -1 and it
	 * is 0 before initialize; any value of 0 or below keeps the clock stopped and lets a
	 * non-button tap start the game through handleEvent.
	 */
	long startTime;
	/**
	 * Shown elapsed time in milliseconds during play, written by advance and by drawOverlay's
	 * repaint step; on a win showResultScreen turns it into whole seconds.
	 */
	long elapsedTime;
	/**
	 * Latest raw elapsed reading; while the quit prompt is up drawOverlay sets startTime to now
	 * minus this value, so the clock does not move.
	 */
	long lastElapsed;

	/**
	 * Action codes carried by PulseAnimator from handleEvent to handleAction; buttons[0] to
	 * buttons[5] map to these six codes in order.
	 */
	public static final int HELP_SCREEN = 21;
	public static final int RETRY = 22;
	public static final int STAGE = 23;
	public static final int NEXT = 24;
	public static final int YES = 25;
	public static final int NO = 26;


	/**
	 * Last action taken; HELP_SCREEN makes initialize show the simulation help and makes
	 * showResultScreen show the simulation panel instead of a win or loss.
	 */
	int resultState;
	int level;
	
	/**
	 * Total taps allowed: the sum of every step's size. It is a byte, so a total above 127 wraps
	 * to a negative value.
	 */
	protected byte maxAttempts;
	
	/**
	 * One raw resource per step, read in order by loadStep.
	 */
	private int[] resourceIds;
	/**
	 * Index of the step whose cells are on the board; buildCells, advanceStep and isLevelLost read
	 * it, and the HELP_SCREEN action puts it back to 0.
	 */
	int stepIndex;
	Bucket[] steps;

	/**
	 * state sets the cell's starting state and its material, so it must be 0, 1 or 2.
	 */
	private Slot createSlot(Shader shader, com.bulletphysics.linearmath.Transform transform, int index, int state, float mass) {
		Slot s = new Slot(this);
		s.index = index;
		s.state = state;
		s.node = createNode(shader, transform, state, mass);
		return s;
	}

	/**
	 * Builds the visible box and its physics body for one cell. JBullet's BoxShape takes half
	 * extents, so each cube is 1.8 units wide and, with the 2-unit spacing set in buildCells, a
	 * 0.2 gap stays between neighbours; 0.9 * SQRT3 is the distance from that box's centre to a
	 * corner.
	 */
	private SceneItem createNode(Shader shader, com.bulletphysics.linearmath.Transform transform, int state, float mass) {
		SimpleRenderable r = new SimpleRenderable(VertexFactory.createBox(0.9f, 0.9f, 0.9f), stateMaterials[state], shader);
		com.bulletphysics.collision.shapes.BoxShape shape = new com.bulletphysics.collision.shapes.BoxShape(new javax.vecmath.Vector3f(0.9f, 0.9f, 0.9f));
		DynamicBody body = new DynamicBody(mass, 0.9f * SQRT3, transform, shape, false);
		return new SceneItem(r, body);
	}

	/**
	 * Every running effect, animation, pulse and delayed task; updateGroups draws the unfinished
	 * ones and removes the finished ones, drawOverlay draws the TimedEffect ones, and release
	 * empties it.
	 */
	protected List<Group> effects;
	/**
	 * Cells of the current step indexed by their key index; a null slot is an unused place or a
	 * removed cell, and an all-null array means the step is cleared.
	 */
	private Slot[] cells;
	/**
	 * Six tappable cubes matched by handleEvent; slots 4 and 5 are the quit prompt's yes and no
	 * and are filled only while it is up. Created in initialize and set to null by release.
	 */
	private SceneItem[] buttons;
	/**
	 * Materials for cell states 0, 1 and 2, shared by all cells; built once in initialize and
	 * freed and nulled in release.
	 */
	private BitmapTexture[] stateMaterials;

	protected int attempts;
	private SceneItem scoreDisplay;
	private SceneItem missilesDisplay;
	private SceneItem timerDisplay;
	private SceneItem levelDisplay;
	private SceneItem skybox;
	
	/**
	 * True while the quit prompt is shown; read and flipped under synchronized(this) in
	 * toggleQuitPrompt and handleAction.
	 */
	private boolean quitPrompt;
	
	/**
	 * Set by onMissileLaunched and markScoreDirty; drawOverlay repaints the matching board once
	 * and clears the flag.
	 */
	private boolean missilesDirty;
	private boolean scoreDirty;
	/**
	 * Two entries per step: even indexes hold the marker circle, odd indexes the step text board.
	 */
	private SceneItem[] stepLabels;
	private SceneItem quitPanel;
	/**
	 * Help and result boards built by this class, kept so release can take them off the surface.
	 */
	List<SceneItem> sceneNodes;
	
	/**
	 * Single-step level with one resource.
	 */
	public CubeLevel(int level, int resourceId) {
		this(level, new int[]{resourceId});
	}
	
	/**
	 * Every step is read up front, so each bucket's size is known before play and maxAttempts
	 * covers the whole level; two steps of sizes 3 and 4 give 7.
	 */
	public CubeLevel(int level, int[] resourceIds) {
		this.level = level;
		this.resourceIds = resourceIds;
		stepIndex = 0;
		maxAttempts = 0;
		steps = new Bucket[resourceIds.length];
		
		for (int i = 0; i < steps.length; i++) {
			steps[i] = loadStep(i);
			maxAttempts += steps[i].size;
		}
		effects = new ArrayList<Group>();
		sceneNodes = new ArrayList<SceneItem>();
		quitPrompt = false;
		missilesDirty = false;
		scoreDirty = false;
	}
	
	/**
	 * Raises by one the state of every neighbour of the given cells, once per neighbour, capped at
	 * state 2. A cell of the list goes into processed only on its own turn, and each later member
	 * of the group is a neighbour of an earlier one, so the group rises with the hit cell along with
	 * its outer neighbours.
	 */
	private void upgradeCells(ArrayList<Slot> cellsToUpdate, int kind) {
		ArrayList<Slot> processed = new ArrayList<Slot>();
		Slot s;
		for (int i = 0; i < cellsToUpdate.size(); i++) {
			s = cellsToUpdate.get(i);
			if (s != null) {
				processed.add(s);
				int[] neighbors = CubeNeighbors.getNeighbors(s.index, kind);
				if (neighbors != null && neighbors.length > 0) {
					for (int j = 0; j < neighbors.length; j++) {
						Slot h = cells[neighbors[j]];
						// A neighbour already at state 2 is neither raised nor marked, and state
						// and material change together only when the neighbour has a drawable, so
						// its look always matches its state.
						if (h != null && h.state < 2 && !processed.contains(h)) {
							processed.add(h);
							Renderable drawable = h.node.getDrawable();
							if (drawable != null) {
								h.state += 1;
								drawable.setModel(stateMaterials[h.state]);
							}
						}
					}
				}
			}
		}
		processed.clear();
	}
	/**
	 * Flood fill from source over neighbours whose state equals state, using queued as a stack so
	 * the search runs depth first. The source is always first in the result whatever its own
	 * state, so the list has at least one entry; a source with two matching neighbours, one of
	 * which touches a third matching cell, yields four.
	 */
	private ArrayList<Slot> collectConnected(Slot source,int state, int kind) {
		ArrayList<Slot> nodes = new ArrayList<Slot>();
		nodes.add(source);
		ArrayList<Slot> queued = new ArrayList<Slot>();
		Slot s = source;
		do {
			// Neighbour indexes come from CubeNeighbors for the step's kind; a null or empty array
			// just ends this cell's expansion.
			int[] neighbors = CubeNeighbors.getNeighbors(s.index, kind);
			if (neighbors != null && neighbors.length > 0) {
				for (int i = 0; i < neighbors.length; i++) {
					Slot h = cells[neighbors[i]];
					// Testing against nodes rather than queued stops a cell from being queued
					// again after it was popped, which is what keeps the loop finite.
					if (h != null && !nodes.contains(h) && h.state == state) {
						nodes.add(h);
						queued.add(h);
					}
				}
			}
			if (queued.size() > 0) {
				s = queued.remove(queued.size() - 1);
			} else {
				s = null;
			}
		} while(s != null);
		return nodes;
	}

	/**
	 * Reads one step file: kind byte, size byte, a count of target bytes, then a count of
	 * five-byte keys. On any read failure the error is logged and a partly filled or null bucket
	 * is returned.
	 */
	private Bucket loadStep(int i) {
		Bucket bucket = null;
		ObjectInputStream objectInputStream = null;
		try {
			// ObjectInputStream reads a serialization stream header in its constructor, so each
			// step resource must begin with that header before the kind byte.
			objectInputStream = new ObjectInputStream(GameActivity.getInstance().getResources().openRawResource(resourceIds[i]));
			byte kind = objectInputStream.readByte();
			byte size = objectInputStream.readByte();
			bucket = new Bucket(this, kind, size);
			byte targetCount = objectInputStream.readByte();
			// The target count is a signed byte; a value above 127 reads as negative and the loop
			// reads nothing.
			for (int k = 0; k < targetCount; k++) {
				bucket.targets[k] = objectInputStream.readByte();
			}

			// A key count above 127 also reads as negative, and then no keys are read.
			byte keyCount = objectInputStream.readByte();

			for (int j = 0; j < keyCount; j++) {
				FiveByteKey key = new FiveByteKey();
				key.readFrom(objectInputStream);
				bucket.items.add(key);
			}
		} catch (Exception ex) {
			Log.d("ERROR", "Could not read file: " + resourceIds[i] + "Exceptionmessage: " + ex.getLocalizedMessage());
		} finally {
			try {
				objectInputStream.close();
			} catch (IOException ex) {
				Log.d("ERROR", "Could not close file: " + resourceIds[i] + "Exceptionmessage: " + ex.getLocalizedMessage());
			}
		}
		return bucket;
	}
	
	/**
	 * Time runs out once elapsedTime reaches the level limit in milliseconds; a limit of 60000
	 * ends play at one minute.
	 */
	private boolean isTimeUp() {
		return elapsedTime >= LevelManager.getTimeLimit(level);
	}
	
	/**
	 * Picks a bigger sound for bigger groups: counts 1 to 2 play the first, 3 to 4 the second, 5
	 * and up the third, and above 6 a WowSoundTask also runs 1100 ms later. A group of four passes
	 * 5 and gets the third sound with no follow-up.
	 */
	private void playExplosion(int count) {
		if (count < 3) {
			SoundManager.getInstance().playSound(R.raw.explosion1);
		} else if (count < 5) {
			SoundManager.getInstance().playSound(R.raw.explosion2);
		} else {
			SoundManager.getInstance().playSound(R.raw.explosion3);
	   }
		if (count > 6) {
			effects.add(new DelayedAction(new WowSoundTask(this), 1100));
		}
	}

	/**
	 * Finds the first RANGES row whose inclusive bounds hold the level and returns that row's
	 * index minus 9; with no matching row it returns 0. The value goes to surface.onEvent when
	 * leaving through the quit prompt.
	 */
	private int getStageIndex() {
		int stageIndex = 0;
		for (int i = 0; i < LevelManager.RANGES.length; i++) {
			if (level >= LevelManager.RANGES[i][0] && level <= LevelManager.RANGES[i][1]) {
				stageIndex = i - 9;
				break;
			}
		}
		return stageIndex;
	}
	
	/**
	 * Returns the scene item of cell i, or null when no board is built or that cell is gone.
	 */
	public SceneItem getCellNode(int i) {
		if (cells != null) {
			Slot slot = cells[i];
			if (slot != null) {
				return slot.node;
			}
		}
		return null;
	}
	
	static final float SQRT3 = 1.7320508f; // sqrt(3)
	/**
	 * Closes the quit prompt: releases its panel, removes the yes and no cubes, and adds every
	 * cell node to the surface. toggleQuitPrompt took the old cell nodes off and stored rebuilt
	 * ones in the slots without adding them, so this add is what brings the board back.
	 */
	private void clearMenu(RenderSurface surface) {
		if (quitPanel != null) {
			quitPanel.release(surface);
			quitPanel = null;
		}
		if (buttons[4] != null) {
			surface.enqueueRemove(buttons[4]);
			buttons[4] = null;
		}
		if (buttons[5] != null) {
			surface.enqueueRemove(buttons[5]);
			buttons[5] = null;
		}
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				Slot slot = cells[i];
				if (slot != null && slot.node != null) {
					surface.enqueueAdd(slot.node);
				}
			}
			
		}
	}
	/**
	 * Lays out the current step: each key becomes a cell at twice its grid coordinates, shifted so
	 * the grid is centred on the origin, with key z growing away from the camera. One pooled
	 * vector and transform are reused for every cell and released at the end.
	 */
	final void buildCells(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f p = pool.obtainVector();
		p.set(0, 0, 0);
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();

		Shader shader  = ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED);
		float size = 1.0f;
		float ox, oy, oz;
		// The shift for a kind-k grid is k-1 units on each axis; kind 3 moves the start to (-2,
		// -2, 2), so keys 0 to 2 land at -2, 0 and 2 on x and y and at 2, 0 and -2 on z.
		if (steps[stepIndex].kind == 5) {
			ox = p.x - 4 * size;
			oy = p.y - 4 * size;
			oz = p.z + 4 * size;
		} else if (steps[stepIndex].kind == 4) {
			ox = p.x - 3 * size;
			oy = p.y - 3 * size;
			oz = p.z + 3 * size;
		} else if (steps[stepIndex].kind == 3) {
			ox = p.x - 2 * size;
			oy = p.y - 2 * size;
			oz = p.z + 2 * size;
		} else if (steps[stepIndex].kind == 2) {
			ox = p.x - 1 * size;
			oy = p.y - 1 * size;
			oz = p.z + 1 * size;
		} else {
			ox = p.x;
			oy = p.y;
			oz = p.z;
		}
		
		ArrayList<FiveByteKey> keys = steps[stepIndex].items;
		if (keys != null) {
			int count;
			int k = steps[stepIndex].kind;
			if (k == 1) {
				count = k; 
			} else {
				// The array length comes from kind alone as k*k*k - (k-2)*(k-2): kind 3 gives 27 -
				// 1 = 26 and kind 2 gives 8. Every key index must be below this length.
				count = k * k * k - (k -2) * (k - 2);
			}
			
			cells = new Slot[count];
			FiveByteKey linkKey;
			for (int i = 0; i < keys.size(); i++) {
				linkKey = keys.get(i);
				if (linkKey != null) {
					p.set(linkKey.x * 2.0f + ox, linkKey.y * 2.0f + oy, oz - linkKey.z * 2.0f);
					transform = MatrixUtils.applyTransform(transform, p, null);
					// Each cell starts in its key's stored state, with mass size, which is 1.0.
					cells[linkKey.index] = createSlot(shader, transform, linkKey.index, linkKey.state, size);				
					surface.enqueueAdd(cells[linkKey.index].node);
				}
			}
			
			
		}
		
		pool.release(p);
		pool.release(transform);
	}

	/**
	 * Puts up the help boards for the solution replay: a 512x256 board with three centred lines at
	 * (0, 0.4, -6) and a small board turned 0.1 radians about z at (0.5, -0.5, -5). Both go into
	 * sceneNodes and onto the surface.
	 */
	private void showSimulationHelp(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f p = pool.obtainVector();
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
		Bitmap source = TextureUtils.loadBitmap(R.raw.rlabel10);
		Bitmap label = TextureUtils.resizeBitmap(source, 512, 256);
		// resizeBitmap may hand back the same bitmap; the source is recycled only when a new one
		// was made, so the label stays usable.
		if (label != source) {
			source.recycle();
		}
		int textColor = Color.WHITE;
		String text = ResourceUtil.getString2(R.string.simulation1);
		Rect bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			// Centring: x = (512 - text width) / 2, so a 200-pixel line starts at 156.
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 80, 22, textColor);
		}
		text = ResourceUtil.getString2(R.string.simulation2);
		bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 120, 22, textColor);
		}
		text = ResourceUtil.getString2(R.string.simulation3);
		bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 160, 22, textColor);
		}

		final float[] glow = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		final float[] sp = new float[]{0.5f, 0.5f, 0.5f};
		float fxb = 0.5f;
		float[] ambient = new float[]{fxb * glow[0], fxb * glow[1], fxb * glow[2]};
		float fx = 2.5f;
		BitmapTexture texture = new BitmapTexture(new Bitmap[]{label}, glow, sp, ambient, fx, true);
		
		p.set(0, 0.4f, -6.0f);
		com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, p, null);
		SceneItem helpBoard = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.4f, 1.3f, true);
		sceneNodes.add(helpBoard);
		surface.enqueueAdd(helpBoard);

		javax.vecmath.Quat4f rotation = pool.obtainQuaternion();
		p.set(0, 0, 1.0f);
		MatrixUtils.setFromAxisAngle(p, 0.1f, rotation);
		source = TextureUtils.loadBitmap(R.raw.rlabel6);
		label = TextureUtils.resizeBitmap(source, 256, 128);
		if (label != source) {
			source.recycle();
		}
		text = ResourceUtil.getString2(R.string.help7_5);
		bounds = TextureUtils.measureText(text, 18);
		if (bounds != null) {
			int px = (int)(0.5f * (256 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 64, 18, textColor);
		}

		final float[] shadowLight = new float[]{1f, 1f, 1f, 0.96f};
		float[] paintLight = new float[]{0.5f * shadowLight[0], 0.5f * shadowLight[1], 0.5f * shadowLight[2]};
		fx = 2.5f;
		texture = new BitmapTexture(new Bitmap[]{label}, shadowLight, sp, paintLight, fx, true);
		p.set(0.5f, -0.5f, -5.0f);
		transform2 = MatrixUtils.applyTransform(transform, p, null);
		helpBoard = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1f, 0.4f, true);
		helpBoard.getPosition().rotate(rotation);
		sceneNodes.add(helpBoard);
		surface.enqueueAdd(helpBoard);
		
		// A negative start keeps the timer stopped and makes the next tap that misses every button
		// queue StartGameTask in handleEvent.
		startTime = -1L;
		pool.release(rotation);
		pool.release(p);
		pool.release(transform);
	}
	/**
	 * Same two boards as the simulation help, shown before a level of several steps; every # in
	 * the first line becomes the step count, so with three steps it reads 3. Its lines sit at y
	 * 70, 100, 140 and 170.
	 */
	private void showHelpScreen(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f p = pool.obtainVector();
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
		Bitmap source = TextureUtils.loadBitmap(R.raw.rlabel10);
		Bitmap label = TextureUtils.resizeBitmap(source, 512, 256);
		if (label != source) {
			source.recycle();
		}
		int textColor = Color.WHITE;
		String helpMsg = ResourceUtil.getString2(R.string.help7_1);
		String replacement = Integer.toString(steps.length);
		String text = helpMsg.replace("#", replacement);
		Rect bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 70, 22, textColor);
		}
		text = ResourceUtil.getString2(R.string.help7_2);
		bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 100, 22, textColor);
		}
		text = ResourceUtil.getString2(R.string.help7_3);
		bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 140, 22, textColor);
		}
		text = ResourceUtil.getString2(R.string.help7_4);
		bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 170, 22, textColor);
		}

		final float[] glow = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
		final float[] sp = new float[]{0.5f, 0.5f, 0.5f};
		float fxb = 0.5f;
		float[] ambient = new float[]{fxb * glow[0], fxb * glow[1], fxb * glow[2]};
		float fx = 2.5f;
		BitmapTexture texture = new BitmapTexture(new Bitmap[]{label}, glow, sp, ambient, fx, true);
		
		p.set(0, 0.4f, -6.0f);
		com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, p, null);
		SceneItem helpBoard = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.4f, 1.3f, true);
		sceneNodes.add(helpBoard);
		surface.enqueueAdd(helpBoard);

		javax.vecmath.Quat4f rotation = pool.obtainQuaternion();
		p.set(0, 0, 1.0f);
		MatrixUtils.setFromAxisAngle(p, 0.1f, rotation);
		source = TextureUtils.loadBitmap(R.raw.rlabel6);
		label = TextureUtils.resizeBitmap(source, 256, 128);
		if (label != source) {
			source.recycle();
		}
		text = ResourceUtil.getString2(R.string.help7_5);
		bounds = TextureUtils.measureText(text, 18);
		if (bounds != null) {
			int px = (int)(0.5f * (256 - bounds.width()));
			TextureUtils.drawTextOnto(text, label, px, 64, 18, textColor);
		}

		final float[] shadowLight = new float[]{1f, 1f, 1f, 0.96f};
		float[] paintLight = new float[]{0.5f * shadowLight[0], 0.5f * shadowLight[1], 0.5f * shadowLight[2]};

		texture = new BitmapTexture(new Bitmap[]{label}, shadowLight, sp, paintLight, fx, true);
		p.set(0.5f, -0.5f, -5.0f);
		transform2 = MatrixUtils.applyTransform(transform, p, null);
		helpBoard = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1f, 0.4f, true);
		helpBoard.getPosition().rotate(rotation);
		sceneNodes.add(helpBoard);
		surface.enqueueAdd(helpBoard);
		
		// As in showSimulationHelp, the timer waits for the player's tap.
		startTime = -1L;
		pool.release(rotation);
		pool.release(p);
		pool.release(transform);
	}	

	// Hook called when the last missile is fired; subclasses may override.
	protected void onEmpty(RenderSurface surface) {
		
	}
	
	/**
	 * Places the eye at (1, -1, 25) looking at the origin with +y up; buildCells centres every
	 * grid on that origin.
	 */
	protected void setupCamera(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f eye = pool.obtainVector();
		eye.set(1.0f, -1.0f, 25.0f);
		javax.vecmath.Vector3f up = pool.obtainVector();
		up.set(0.0f, 1.0f, 0.0f);
		javax.vecmath.Vector3f look = pool.obtainVector();
		look.set(0.0f, 0.0f, 0.0f);
		surface.getCamera().lookAt(eye, up, look);
		pool.release(eye);
		pool.release(up);
		pool.release(look);
	}

	/**
	 * Rebuilds graphics state for everything this level draws itself: each board's model is
	 * unloaded and its shader program fetched again from ShaderHelper, the three state materials
	 * are unloaded and set back on the cells by state, and unfinished spark emitters refresh their
	 * sparks.
	 */
	@Override
	public void reset() {
		if (skybox != null) {
			skybox.getDrawable().getModel().onUnload();
			skybox.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
		}
		if (levelDisplay != null) {
			levelDisplay.getDrawable().getModel().onUnload();
			levelDisplay.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (quitPanel != null) {
			quitPanel.getDrawable().getModel().onUnload();
			quitPanel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (timerDisplay != null) {
			timerDisplay.getDrawable().getModel().onUnload();
			timerDisplay.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (scoreDisplay != null) {
			scoreDisplay.getDrawable().getModel().onUnload();
			scoreDisplay.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		if (missilesDisplay != null) {
			missilesDisplay.getDrawable().getModel().onUnload();
			missilesDisplay.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
		
		if (stepLabels != null) {
			for (int i = 0; i < stepLabels.length; i++) {
				SceneItem label = stepLabels[i];
				if (label != null) {
					label.getDrawable().getModel().onUnload();
					label.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
				}
			}
			
		}
		if (stateMaterials != null) {
			stateMaterials[0].onUnload();
			stateMaterials[1].onUnload();
			stateMaterials[2].onUnload();
		}
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				Slot cell = cells[i];
				if (cell != null && cell.node != null) {
					// Any state other than 0 or 1 gets the state 2 material.
					if (cell.state == 0) {
						cell.node.getDrawable().setModel(stateMaterials[0]);
					} else if (cell.state == 1) {
						cell.node.getDrawable().setModel(stateMaterials[1]);
					} else {
						cell.node.getDrawable().setModel(stateMaterials[2]);
					}
				}
			}
		}
		
		Group group;
		// Walks the list from the end, like the other loops over effects.
		for (int i = effects.size() - 1; i > -1; i--) {
			group = effects.get(i);
			if (!group.isFinished() && group instanceof SparkEmitter) {
				((SparkEmitter)group).refreshSparks();
			}
		}
	}

	/**
	 * Moves the clock only while attempts remain, time is not up and the timer has started. Each
	 * call first pushes startTime forward by dt and then reads elapsed as now minus startTime, so
	 * the value shown trails wall time by the summed dt.
	 */
	@Override
	public void advance(long dt) {
		if (attempts < maxAttempts) {
			if (!isTimeUp()) {
				if (startTime > 0)  {
					startTime += dt;
					lastElapsed = System.currentTimeMillis() - startTime;
					elapsedTime = lastElapsed;
				}
			}
		} 
	}
	

	/**
	 * Sets up a fresh run of the level: state materials (built once until release frees them), the
	 * player record, camera, tinted skybox, the four heads-up boards, a spark emitter, then either
	 * a help screen or the board. attempts goes back to 0 here, so calling it again restarts the
	 * tap count.
	 */
	@Override
	public void initialize(RenderSurface surface) {
		if (stateMaterials == null) {
			stateMaterials = new BitmapTexture[3];
			final float[] sp1 = new float[]{0.5f, 0.5f, 0.5f};
			final float[] glow = new float[]{1,1,1,1};
			final float[] sp = new float[]{1, 1, 1};
			Bitmap source1 = TextureUtils.loadBitmap(R.raw.bp);
			Bitmap state1 = TextureUtils.resizeBitmap(source1, 256, 256);
			source1.recycle();
			Bitmap overlay1 = TextureUtils.loadBitmap(LevelManager.randomTexture());
			// Each state material is its base picture scaled to 256x256 with a random overlay
			// drawn into the 192x192 square at (32, 32), leaving a 32-pixel border.
			TextureUtils.drawBitmapOnto(state1, overlay1, 32, 32, 192, 192);
			overlay1.recycle();
			stateMaterials[0] = new BitmapTexture(new Bitmap[]{state1}, glow, sp1, sp, 2.5f, false, true);
			final float[] sp2 = new float[]{0.5f, 0.5f, 0.5f};
			final float[] glow2 = new float[]{1,1,1,1};
			final float[] sp_2 = new float[]{1, 1, 1};
			Bitmap source2 = TextureUtils.loadBitmap(R.raw.yp);
			Bitmap state2 = TextureUtils.resizeBitmap(source2, 256, 256);
			source2.recycle();
			Bitmap overlay2 = TextureUtils.loadBitmap(LevelManager.randomTexture());
			TextureUtils.drawBitmapOnto(state2, overlay2, 32, 32, 192, 192);
			overlay2.recycle();
			stateMaterials[1] = new BitmapTexture(new Bitmap[]{state2}, glow2, sp2, sp_2, 2.5f, false, true);
			final float[] sp3 = new float[]{0.5f, 0.5f, 0.5f};
			final float[] glow3 = new float[]{1,1,1,1};
			final float[] sp_3 = new float[]{1, 1, 1};
			Bitmap source3 = TextureUtils.loadBitmap(R.raw.rp);
			Bitmap state3 = TextureUtils.resizeBitmap(source3, 256, 256);
			source3.recycle();
			Bitmap overlay3 = TextureUtils.loadBitmap(LevelManager.randomTexture());
			TextureUtils.drawBitmapOnto(state3, overlay3, 32, 32, 192, 192);
			overlay3.recycle();
			stateMaterials[2] = new BitmapTexture(new Bitmap[]{state3}, glow3, sp3, sp_3, 2.5f, false, true);
			
		}
		PlayerState state = LevelManager.getLevel(level);
		// A missing record is created first, so setPlayCount below and showResultScreen later find
		// one.
		if (state == null) {
			LevelManager.ensureLevel(level);
			state = LevelManager.getLevel(level);
		}
		attempts = 0;
		setupCamera(surface);
		// Each colour channel is drawn from 0.7 up to 1.0, so the sky tint is always light.
		float[] skyColor = new float[]{0.7f + 0.3f * (float)Math.random(), 0.7f + 0.3f * (float)Math.random(),0.7f + 0.3f * (float)Math.random(), 1.0f};
		skybox = ShapeFactory.createSkybox(surface, skyColor);

		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f axis = pool.obtainVector();
		axis.set(1.0f, 1.0f, 0.0f);
		// Turns the skybox about the (1, 1, 0) axis; 180 is passed through to OrbitEffect.
		effects.add(new OrbitEffect(skybox, axis, 180));
		
		javax.vecmath.Vector3f p1 = pool.obtainVector();
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
		
		// Six button slots; showResultScreen and toggleQuitPrompt fill them later by index.
		buttons = new SceneItem[6];
		float[] sp = new float[]{0.5f, 0.5f, 0.5f};
		// Boards sit at x = ±5.2, y = ±3, z = -10: missiles bottom right, level top left, time
		// bottom left, score top right.
		float offset = 5.2f;
		float y = -3.0f;
		float depth = -10.0f;
		p1.set(offset, y, depth); 
		
		Bitmap board = TextureUtils.resizeBitmap(LevelManager.rocketLabel, 128, 128);
		int textColor = Color.rgb(64, 0, 0);
		String text = ResourceUtil.getString2(R.string.missiles);
		Rect bounds = TextureUtils.measureText(text, 20);
		// The title is centred over 128 pixels and shifted 4 right; the count below is centred the
		// same way without the shift.
		TextureUtils.drawTextOnto(text, board, (int)(0.5f * (128 - bounds.width())) + 4, 50, 20, textColor);
		text = Integer.toString(maxAttempts - attempts);
		bounds = TextureUtils.measureText(text, 22);
		TextureUtils.drawTextOnto(text, board, (int)(0.5f * (128 - bounds.width())), 88, 22, textColor);
		com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, p1, null);
		final float[] shadowLight = new float[]{1f, 1f, 1f, 0.95f};
		
		final float[] ambient = new float[]{0.5f * shadowLight[0], 0.5f * shadowLight[1], 0.5f * shadowLight[2]};
		float fx = 1.0f;
		BounceTexture texture = new BounceTexture(new Bitmap[]{board}, shadowLight, new float[]{0f, 0f, 0f, 0.0244f}, ambient, sp, fx,  -1, true);
		missilesDisplay = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 1.4f, 0.7f, false);
		
		// -y flips the row, so the top boards sit at y = 3.
		p1.set(-offset, -y, depth);
		board = TextureUtils.resizeBitmap(LevelManager.levelLabel, 128, 128);
		textColor = Color.rgb(255, 244, 191);
		text = Integer.toString(level);
		bounds = TextureUtils.measureText(text, 22);
		TextureUtils.drawTextOnto(text, board, (int)(0.5f * (128 - bounds.width())), 88, 22, textColor);
		transform2 = MatrixUtils.applyTransform(transform2, p1, null);
		final float[] shadowLight2 = new float[]{1f, 1f, 1f, 0.95f};
		
		final float[] ambient2 = new float[]{0.5f * shadowLight2[0], 0.5f * shadowLight2[1], 0.5f * shadowLight2[2]};
		float fx2 = 1.0f;
		BitmapTexture texture2 = new BitmapTexture(new Bitmap[]{board}, shadowLight2, ambient2, sp, fx2, true);
		levelDisplay = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture2, 1.4f, 0.7f, true);

		p1.set(-offset, y, depth);
		board = TextureUtils.resizeBitmap(LevelManager.timeLabel, 128, 128);
		textColor = Color.WHITE;
		text = ResourceUtil.getString2(R.string.time);
		bounds = TextureUtils.measureText(text, 20);
		TextureUtils.drawTextOnto(text, board, (int)(0.5f * (128 - bounds.width())) + 4, 50, 20, textColor);
		text = "00:00";
		// The timer starts as 00:00 at a fixed x of 42; drawOverlay redraws it in the same place.
		TextureUtils.drawTextOnto(text, board, 42, 88, 22, textColor);
		transform2 = MatrixUtils.applyTransform(transform2, p1, null);
		final float[] shadowLight3 = new float[]{1f, 1f, 1f, 0.95f};
		
		final float[] ambient3 = new float[]{0.5f * shadowLight3[0], 0.5f * shadowLight3[1], 0.5f * shadowLight3[2]};
		float fx3 = 1.0f;
		BounceTexture texture3 = new BounceTexture(new Bitmap[]{board}, shadowLight3, new float[]{0f, 0f, 0f, 0.0333f}, ambient3, sp, fx3, -1, true);
		timerDisplay = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture3, 1.4f, 0.7f, true);
		
		p1.set(offset, -y, depth);
		board = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128, 128);
		textColor = Color.rgb(255, 244, 191);
		int total = LevelManager.getTotalScore();
		text = Integer.toString(total);
		int textSize = 22;
		// Long totals shrink the text: 6 digits use size 18, 7 use 16, 8 use 14.
		if (text.length() > 5) {
			textSize = 18 - (text.length() - 6) * 2;
		}
		// A zero total is one digit and starts further right at 60; any other total starts at 44.
		TextureUtils.drawTextOnto(text, board, total == 0 ? 60 : 44, 88, textSize, textColor);
		transform2 = MatrixUtils.applyTransform(transform2, p1, null);
		final float[] shadowLight4 = new float[]{1f, 1f, 1f, 0.95f};
		
		final float[] ambient4 = new float[]{0.5f * shadowLight4[0], 0.5f * shadowLight4[1], 0.5f * shadowLight4[2]};
		float fx4 = 1.0f;
		BitmapTexture texture4 = new BitmapTexture(new Bitmap[]{board}, shadowLight4, ambient4, sp, fx4, true);
		scoreDisplay = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture4, 1.4f, 0.7f, false);
		
		SparkEmitter emitter = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 0.1f, 0.1f, 0.03f, 0.09f, 3, 0.1f);
		p1.set(4.3f, 2.9f, depth);
		emitter.emit(surface, p1);
		effects.add(emitter);		


		// After the HELP_SCREEN action the simulation help is shown, with step markers only for
		// multi-step levels; otherwise a one-step level starts at once and counts a play, while a
		// multi-step level waits on its help screen.
		if (resultState == HELP_SCREEN) {
			if (steps.length > 1) {
				createStepLabels();
			}
			showSimulationHelp(surface);
		} else {
			if (steps.length == 1) {
				state.setPlayCount((byte)(state.getPlayCount() + 1));
				buildCells(surface);
				// Setting the start here lets advance and drawOverlay run the timer; the help
				// screens leave it at -1 instead.
				startTime = System.currentTimeMillis();
				elapsedTime = 0L;
				lastElapsed = 0L;
			} else {
				createStepLabels();
				showHelpScreen(surface);
			}
		}
		pool.release(p1);
		pool.release(transform2);
	}

	/**
	 * Builds the tilted board shown when the player beats an earlier result. The message is split
	 * at a space and drawn on two centred rows only when it has exactly two words; otherwise the
	 * board stays blank. p is overwritten with the board position.
	 */
	private SceneItem createLabelNode(RenderSurface surface, javax.vecmath.Vector3f p, com.bulletphysics.linearmath.Transform transform,
			javax.vecmath.Quat4f rotation) {
		Bitmap imposterData = TextureUtils.loadBitmap(R.raw.rlabel9);
		Bitmap resizedBitmap = TextureUtils.resizeBitmap(imposterData, 256, 256);
		if (resizedBitmap != imposterData) {
			imposterData.recycle();
		}
		String msg = ResourceUtil.getString2(R.string.betterscore);
		String[] stringparts = msg.split(" ");
		if (stringparts != null && stringparts.length == 2) {
			Rect bounds = TextureUtils.measureText(stringparts[0], 30);
			if (bounds != null) {
				int px = (int)(0.5f * (256 - bounds.width()));
				TextureUtils.drawTextOnto(stringparts[0], resizedBitmap, px, 120, 30, Color.WHITE);
			}
			bounds = TextureUtils.measureText(stringparts[1], 30);
			if (bounds != null) {
				int px = (int)(0.5f * (256 - bounds.width()));
				TextureUtils.drawTextOnto(stringparts[1], resizedBitmap, px, 170, 30, Color.WHITE);
			}
		}
		
		final float[] sp = new float[]{0.5f, 0.5f, 0.5f};
		final float[] sp_3 = new float[]{0.5f, 0.5f, 0.5f}; 
		final float[] glow3 = new float[]{1.0f,1.0f,1.0f,1.0f};
		float fx = 2.5f;
		BitmapTexture txBonus = new BitmapTexture(new Bitmap[]{resizedBitmap}, glow3, sp, sp_3, fx, true);
	    p.set(1.1f, -0.3f, -4.96f);
	    com.bulletphysics.linearmath.Transform transformB = MatrixUtils.applyTransform(transform, p, null);
	    
		SceneItem bonusNode = ShapeFactory.createImposter(transformB,
				ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), txBonus, 0.5f, 0.24f, true);
		bonusNode.getPosition().rotate(rotation);
		return bonusNode;
	}

	@Override
	public void setPickRay(javax.vecmath.Vector3f near, javax.vecmath.Vector3f far) {
	}	
	
	/**
	 * Handles a tap that hit a physics object. The hit cell moves one state up, or leaves the
	 * board at state 2, and when it connects to at least two cells of its previous state the
	 * change spreads: at states 0 and 1 upgradeCells raises the group and its rim, and at state 2
	 * the rim is raised and the whole group removed. Each tap on a cell counts one attempt and
	 * returns true; a hit on anything else returns false.
	 */
	@Override
	public boolean handleEventAt(RenderSurface surface, com.bulletphysics.collision.dispatch.CollisionObject event, javax.vecmath.Vector3f pointer, 
			javax.vecmath.Vector3f p) {
		if (event != null && cells != null) {
			for (int i = 0; i < cells.length; i++) {
				Slot cell = cells[i];
				// A tap matches a cell when the event is the same object as that cell body's
				// motion state.
				if (cell != null && cell.node != null && event.equals(((DynamicBody)cell.node.getPosition()).getRigidBody())) {
					// This is the tap that uses the last attempt, so onEmpty runs before the board
					// changes.
					if (attempts == (maxAttempts - 1)) {
						onEmpty(surface);
					}
					ObjectPool pool = ObjectPool.getInstance();
					ArrayList<Slot> targets;
					Slot neighbor;
					Renderable drawable;
					if (cell.state == 0) {
						drawable = cell.node.getDrawable(); 
						if (drawable != null) {
							drawable.setModel(stateMaterials[1]);
							cell.state  = 1;
							// emitBurst shifts pointer in place; nothing later in this tap reads
							// pointer again.
							emitBurst(surface, (byte) 0, pointer, surface.getCamera().getForward(), 0.2f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
							// The search matches the old state 0 although the tapped cell is now
							// 1; collectConnected adds the source anyway, so the group is the
							// tapped cell plus its connected state-0 cells.
							targets = collectConnected(cell, 0, steps[stepIndex].kind);
							// Three or more cells, the tapped one included, trigger the spread;
							// with one or two nothing else changes.
							if (targets != null && targets.size() > 2) {
								upgradeCells(targets, steps[stepIndex].kind);
								javax.vecmath.Vector3f npos = pool.obtainVector();
								javax.vecmath.Vector3f dist = pool.obtainVector();
								javax.vecmath.Vector3f direction = surface.getCamera().getForward();
								dist.set(direction);
								dist.negate();
								// Group bursts start 3.464 units from each cell centre against the
								// camera's forward vector, and emitBurst then moves them 2.0
								// further the same way.
								dist.scale(3.464f);
								for (int j = 0; j < targets.size(); j++) {
									neighbor = targets.get(j);
									if (neighbor != null && neighbor.node != null) {
										neighbor.node.getPosition().getTranslation(npos);
										npos.add(dist);
										
										emitBurst(surface, (byte) 0, npos, surface.getCamera().getForward(), 2.0f, 3.0f, 3.2f, 4, 1250, 0.4f, false);

									}
									
								}
								pool.release(dist);
								pool.release(npos);
							}
							// The sound count is the group size plus one: a lone tap passes 2 and
							// a group of four passes 5.
							playExplosion(targets.size() + 1);
						}
							
					} else if (cell.state == 1) {
						drawable = cell.node.getDrawable(); 
						if (drawable != null) {
							drawable.setModel(stateMaterials[2]);
							cell.state  = 2;
							emitBurst(surface, (byte) 1, pointer, surface.getCamera().getForward(), 0.2f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
							targets = collectConnected(cell, 1, steps[stepIndex].kind);
							if (targets != null && targets.size() > 2) {
								upgradeCells(targets, steps[stepIndex].kind);
								javax.vecmath.Vector3f npos = pool.obtainVector();
								javax.vecmath.Vector3f dist = pool.obtainVector();
								javax.vecmath.Vector3f direction = surface.getCamera().getForward();
								dist.set(direction);
								dist.negate();
								dist.scale(3.464f);
								for (int j = 0; j < targets.size(); j++) {
									neighbor = targets.get(j);
									if (neighbor != null && neighbor.node != null) {
										neighbor.node.getPosition().getTranslation(npos);
										npos.add(dist);
										emitBurst(surface, (byte) 1, npos, surface.getCamera().getForward(), 2.0f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
									}
									
								}
								pool.release(dist);
								pool.release(npos);
							}
							playExplosion(targets.size() + 1);
						}
					} else {
						// At state 2 the cell leaves the board and its slot is cleared before the
						// search; collectConnected starts from the Slot object itself, so its
						// neighbours are still found.
						surface.enqueueRemove(cell.node);
						emitBurst(surface, (byte) 2, pointer, surface.getCamera().getForward(), 0.2f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
						cells[i] = null;
						targets = collectConnected(cell, 2, steps[stepIndex].kind);
						if (targets != null && targets.size() > 2) {
							// Every group member is at state 2, so upgradeCells skips them and
							// raises only the surrounding cells before the group is removed.
							upgradeCells(targets, steps[stepIndex].kind);
							javax.vecmath.Vector3f npos = pool.obtainVector();
							javax.vecmath.Vector3f dist = pool.obtainVector();
	
							javax.vecmath.Vector3f direction = surface.getCamera().getForward();
							dist.set(direction);
							dist.negate();
							dist.scale(3.464f);
							
							for (int j = 0; j < targets.size(); j++) {
								neighbor = targets.get(j);
								// The tapped cell was removed above, so it is skipped by index.
								if (neighbor != null && neighbor.node != null && neighbor.index != i) {
									cells[neighbor.index] = null;
									neighbor.node.getPosition().getTranslation(npos);
									surface.enqueueRemove(neighbor.node);
									npos.add(dist);
									emitBurst(surface, (byte) 2, npos, surface.getCamera().getForward(), 2.0f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
								}
								
							}
							pool.release(dist);
							pool.release(npos);
						}
						playExplosion(targets.size() + 1);
					}
					
					// empty is true when no cell of the current step remains.
					boolean empty = true;
					if (cells != null) {
						for (int j = 0; j < cells.length; j++) {
							if (cells[j] != null) {
								empty = false;
								break;
							}
						}
					}
					// The last attempt queues the end task, 1200 ms on a cleared board or 1800 ms
					// with cells left; an earlier attempt that clears the board with steps left
					// queues GameStepTask after 1400 ms.
					attempts++;
					if (attempts == maxAttempts) {
						if (empty) {
						    effects.add(new DelayedTask(this, 1200));
						} else {
							effects.add(new DelayedTask(this, 1800));
						}
					} else if (stepIndex < (steps.length - 1)) {
						if (empty) {
							effects.add(new DelayedAction(new GameStepTask(this, surface), 1400));
						} 
					} 
					return true;
				}
			}
		}
		return false;	
	}
	
	/**
	 * True when the level was not won: cells remain, steps remain, or time ran out.
	 */
	private boolean isLevelLost() {
		boolean notEmpty = false;
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null) {
					notEmpty = true;
					break;
				}
			}
		}
		return notEmpty || stepIndex < (steps.length - 1) || isTimeUp();
	}
	
	final void advanceStep() {
		if (stepLabels != null) {
			BounceTexture texture;
			if (stepIndex > 0) {
				BounceTexture tx = (BounceTexture) stepLabels[(stepIndex - 1)*2].getDrawable().getModel();
				if (tx.isAnimating()) {
					tx.stop();
				}
			}
			SceneItem stepLabel = stepLabels[stepIndex*2];
			texture = (BounceTexture) stepLabel.getDrawable().getModel();
			Bitmap tex = TextureUtils.loadBitmap(R.raw.greencircle);
			BounceTexture tx  = new BounceTexture(new Bitmap[]{tex}, texture.getAmbient(), texture.getSpeeds(), texture.getDiffuse(), texture.getSpecular(), texture.getShininess(), -1, true);
			tx.reset();
			stepLabel.getDrawable().setModel(tx);
			texture.onRelease();
			ObjectPool pool = ObjectPool.getInstance();
			javax.vecmath.Vector3f axis = pool.obtainVector();
			axis.set(0, 0, -1.0f);
			if (!quitPrompt) {
				effects.add(new InterpolateAnimation(stepLabels[(stepIndex*2 + 1)], axis, 512.0f, 512.0f));
			}
			pool.release(axis);
		}
	}

	private void createStepLabels() {
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f p1 = pool.obtainVector();
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
		final float[] sp = new float[]{0.5f, 0.5f, 0.5f};
		float offset = 5.5f;
		float x = -offset - 0.75f;
		float y = 1.6f;
		
		stepLabels = new SceneItem[steps.length * 2];
		for (int i = 0; i < steps.length; i++) {
			y =  1.6f - i * 0.5f;
			p1.set(x, y, -10.0f); 
			com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, p1, null);
			final float[] shadowLight = new float[]{1f, 1f, 1f, 0.9f};
			final float[] ambient = new float[]{0.5f * shadowLight[0], 0.5f * shadowLight[1], 0.5f * shadowLight[2]};
			Bitmap tex = TextureUtils.loadBitmap(R.raw.greycircle);
			BounceTexture tx  = new BounceTexture(new Bitmap[]{tex}, shadowLight, new float[]{0f, 0f, 0f, 0.0244f}, ambient, sp, 1.0f,  -1, true);
			stepLabels[i*2] = ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), tx, 0.2f, 0.2f, true);

			p1.set(-offset, y, -10.0f); 
			transform = MatrixUtils.applyTransform(transform2, p1, null);
			
			final float[] shadowLight2 = new float[]{1f, 1f, 1f, 0.9f};
			final float[] ambient2 = new float[]{0.5f * shadowLight2[0], 0.5f * shadowLight2[1], 0.5f * shadowLight2[2]};
			Bitmap board = TextureUtils.createTextBitmap(ResourceUtil.getString2(R.string.step) + (i + 1), 256, 64, 48);
			float fx = 1f;
			BitmapTexture texture = new BitmapTexture(new Bitmap[]{board}, shadowLight2, ambient2, sp, fx, true);
			stepLabels[i*2 + 1] = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 0.8f, 0.2f, true);
		}
		pool.release(p1);
		pool.release(transform);
	}

	
	public void emitBurst(RenderSurface surface, byte type, javax.vecmath.Vector3f p, javax.vecmath.Vector3f direction, float offset, float minRadius, float maxRadius, int segments, int lifespan, float size, boolean anchored) {
		p.x -= direction.x * offset;
		p.y -= direction.y * offset;
		p.z -= direction.z * offset;
		ParticleBurst emitter = new ParticleBurst(ShaderHelper.getProgram(ShaderType.PARTICLES), type, minRadius, maxRadius, segments, lifespan, size);
		emitter.setAnchored(anchored);
		emitter.emit(surface, p);
		effects.add(emitter);
	}
	
	public void spawnCoin(RenderSurface surface, SceneItem labelNode, SceneItem origin, boolean scored) {
		ObjectPool pool = ObjectPool.getInstance();
		javax.vecmath.Vector3f eye = pool.obtainVector();
		if (scored) {
			if (origin != null) {
				com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
				SceneItem[] coinHolder = new SceneItem[]{null};
				Bitmap tex = TextureUtils.loadBitmap(R.raw.coin);
				final float[] shadowLight2 = new float[]{1f, 1f, 1f, 0.94f};
				final float[] ambient2 = new float[]{0f, 0f, 0f};
				final float[] sp = new float[]{0f, 0f, 0f};
				
				BitmapTexture texture = new BitmapTexture(new Bitmap[]{tex}, shadowLight2, ambient2, sp, 2.5f, true);
				origin.getPosition().getTranslation(eye);
				eye.x += -0.4f;
				eye.y += -0.8f;
				eye.z += 2.0f;
				com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, eye, null);
				
				coinHolder[0] =  ShapeFactory.createImposter(transform2, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 0.14f, 0.14f, false);
				effects.add(new CoinDropAnimation(surface, this, coinHolder, scoreDisplay));
				SoundManager.getInstance().playSound(R.raw.shortmissile);
				pool.release(transform);
			}
		}
		SparkEmitter emitter = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 1.5f, 0.8f, 0.02f, 0.06f, 4, 0.1f);
		eye.set(0, 0.3f, -5.0f);
		emitter.emit(surface, eye);
		effects.add(emitter);		
		
		pool.release(eye);
	}

	/**
	 * Handles taps on buttons: a hit starts a PulseAnimator carrying the button's action code, and
	 * updateGroups hands it to handleAction once the pulse finishes. If no button was hit and the
	 * timer has not started, StartGameTask is queued after 100 ms, so any such tap on a help
	 * screen starts play.
	 */
	@Override
	public boolean handleEvent(RenderSurface surface, com.bulletphysics.collision.dispatch.CollisionObject event) {
		boolean handled = false;
		
		if (buttons != null && event != null) {
			if (buttons[0] != null && event.equals(((DynamicBody)buttons[0].getPosition()).getRigidBody())) {
				effects.add(new PulseAnimator(HELP_SCREEN, buttons[0]));
				handled = true;
			} else if (buttons[1] != null && event.equals(((DynamicBody)buttons[1].getPosition()).getRigidBody())) {
				effects.add(new PulseAnimator(RETRY, buttons[1]));
				handled = true;
			} else if (buttons[2] != null && event.equals(((DynamicBody)buttons[2].getPosition()).getRigidBody())) {
				effects.add(new PulseAnimator(STAGE, buttons[2]));
				handled = true;
			} else if (buttons[3] != null && event.equals(((DynamicBody)buttons[3].getPosition()).getRigidBody())) {
				effects.add(new PulseAnimator(NEXT, buttons[3]));
				handled = true;
			} else if (buttons[4] != null && event.equals(((DynamicBody)buttons[4].getPosition()).getRigidBody())) {
				effects.add(new PulseAnimator(YES, buttons[4]));
				handled = true;
			} else if (buttons[5] != null && event.equals(((DynamicBody)buttons[5].getPosition()).getRigidBody())) {
				effects.add(new PulseAnimator(NO, buttons[5]));
				handled = true;
			}
		}
		if (!handled && startTime <= 0) {
			effects.add(new DelayedAction(new StartGameTask(this, surface), 100));
			handled = true;
		}
		return handled;
	}
	
	
	/**
	 * PulseAnimator's action id is the button code, which picks the action.
	 */
	private void handleAction(RenderSurface surface, PulseAnimator action) {
		if (action != null) {
			if (action.getActionId() == HELP_SCREEN) {
				SoundManager.getInstance().playSound(R.raw.click);
				PlayerState state = LevelManager.getLevel(level);
				if (!state.isSolutionViewed()) {
					state.setSolutionViewed(true);
				}
				// HELP_SCREEN restarts the level for the replay: stepIndex back to 0, everything
				// released, resultState set before initialize so initialize takes the help branch,
				// then the activity's startGame runs.
				stepIndex = 0;
				release(surface);
				resultState = HELP_SCREEN;
				initialize(surface);
				GameActivity.getInstance().startGame();
			} else if (action.getActionId() == RETRY) {
				resultState = RETRY;
				SoundManager.getInstance().playSound(R.raw.click);
				// RETRY passes the same level number to the surface; NEXT below increments level
				// first, so level 7 passes 8.
				surface.onEvent(level);
			} else if (action.getActionId() == STAGE) {
				resultState = STAGE;
				surface.handleBack();
			} else if (action.getActionId() == NEXT) {
				resultState = NEXT;
				SoundManager.getInstance().playSound(R.raw.click);
				surface.onEvent(++level);
			} else if (action.getActionId() == YES) {
				if (quitPrompt) {
					SoundManager.getInstance().playSound(R.raw.click);
					// YES acts only while the prompt is up and leaves with the stage index.
					surface.onEvent(getStageIndex());
				}
			} else if (action.getActionId() == NO) {
				// The check and clear use the same lock as toggleQuitPrompt, so a NO that arrives
				// after the prompt closed does nothing.
				synchronized (this) {
					if (!quitPrompt) {
						return;
					}
					quitPrompt = false;
				}
				SoundManager.getInstance().playSound(R.raw.click);
				clearMenu(surface);
			}
		}
	}

	/**
	 * Only the skybox is drawn in the main pass; cells and buttons are handed to the surface with
	 * enqueueAdd, and the boards are drawn in drawOverlay.
	 */
	@Override
	public void draw(RenderSurface surface, Camera camera) {
		if (skybox != null) {
			skybox.drawWithShader(surface, camera, null);
		}
	}

	/**
	 * Draws the heads-up items in this order: level, quit panel, timer, missiles, score, step
	 * markers, then unfinished TimedEffect groups from newest to oldest, and last the
	 * EffectManager.
	 */
	@Override
	public void drawOverlay(RenderSurface surface, Camera camera) {
		
		
		if (levelDisplay != null) {
			levelDisplay.drawWithShader(surface, camera, null);
		}
		if (quitPanel != null) {
			quitPanel.drawWithShader(surface, camera, null);
		}
		if (timerDisplay != null) {
			if (attempts < maxAttempts) {
				if (!isTimeUp()) {
					if (startTime > 0)  {
						if (quitPrompt) {
							// Pause: this sets startTime to now minus lastElapsed, so elapsed
							// stays still; with now at 10000 and lastElapsed at 3000, startTime
							// becomes 7000, and one frame later at 10016 it becomes 7016, still
							// 3000 behind.
							startTime += System.currentTimeMillis() - startTime - lastElapsed;
						} else {
							lastElapsed = System.currentTimeMillis() - startTime;
							// The timer board is repainted only when more than a second has passed
							// since the last shown value.
							if (lastElapsed - elapsedTime > 1000L) {
								elapsedTime = lastElapsed;
								Model tx = timerDisplay.getDrawable().getModel();
								if (tx != null) {
									int textColor;
									// Colour by the level's time thresholds: below
									// getTimeLimitThird green, below getTimeLimitTwoThirds olive,
									// below getTimeLimitFiveSixths dark olive, past that dark red,
									// where the board also bounces and the time sound plays on
									// each repaint.
									if (elapsedTime < LevelManager.getTimeLimitThird(level)) {
										textColor = Color.rgb(0, 128, 0);
									} else if (elapsedTime < LevelManager.getTimeLimitTwoThirds(level)) {
										textColor = Color.rgb(128, 128, 0);
									} else if (elapsedTime < LevelManager.getTimeLimitFiveSixths(level)) {
										textColor = Color.rgb(64, 64, 0);
									} else {
										textColor = Color.rgb(64, 0, 0);
										if (timerDisplay != null) {
											BounceTexture texture = (BounceTexture) timerDisplay.getDrawable().getModel();
											if (!texture.isAnimating()) {
												texture.reset();
											}
										}
										SoundManager.getInstance().playSound(R.raw.time);
									}
									Bitmap[] textures = tx.getBitmaps();
									if (textures != null && textures.length > 0) {
										// The whole board is redrawn from the time label bitmap
										// with the new time at (42, 88), the title is drawn over
										// it in the same colour, and the model is unloaded after
										// the bitmap changes, as on every board repaint.
										TextureUtils.drawTextAndBitmapOnto(formatTime((int)elapsedTime), textures[0],  42, 88, 22, textColor, LevelManager.timeLabel, 0, 0, 128, 128);
										String text = ResourceUtil.getString2(R.string.time);
										Rect dim = TextureUtils.measureText(text, 20);
										TextureUtils.drawTextOnto(text, textures[0], (int)(0.5f * (128 - dim.width())) + 4, 50, 20, textColor);
										tx.onUnload();
									}
								}
							}
							// Queued once: from the next frame on, the isTimeUp check above skips
							// this whole block.
							if (isTimeUp()) {
								if (timerDisplay != null) {
									BounceTexture texture = (BounceTexture) timerDisplay.getDrawable().getModel();
									if (texture.isAnimating()) {
										texture.stop();
									}
								}
								effects.add(new DelayedTask(this, 500));
							}
						}
					}
				}
			}
			timerDisplay.drawWithShader(surface, camera, null);
		}
		
		if (missilesDisplay != null) {
			if (missilesDirty) {
				Model tx = missilesDisplay.getDrawable().getModel();
				if (tx != null) {
					Bitmap[] textures = tx.getBitmaps();
					if (textures != null && textures.length > 0) {
						int textColor = Color.rgb(64, 0, 0); 
						// The repainted count is maxAttempts - attempts - 1; with 7 allowed and 2
						// used it shows 4.
						String msg = Integer.toString(maxAttempts - attempts - 1);
						Rect dim = TextureUtils.measureText(msg, 22);
						int px = (int)(0.5f * (128 - dim.width()));
						TextureUtils.drawTextAndBitmapOnto(msg, textures[0],  px, 88, 22, textColor, LevelManager.rocketLabel, 0, 0, 128, 128);
						
						msg = ResourceUtil.getString2(R.string.missiles);
						dim = TextureUtils.measureText(msg, 20);
						int py = 50;
						px = (int)(0.5f * (128 - dim.width())) + 4;
						TextureUtils.drawTextOnto(msg, textures[0], px, py, 20, textColor);
						tx.onUnload();
					}
				}
				missilesDirty = false;
			}
			BounceTexture texture = (BounceTexture) missilesDisplay.getDrawable().getModel();
			// The missiles board bounces while the EffectManager is busy and stops when it is
			// idle.
			if (EffectManager.getInstance().isIdle()) {
				if (texture.isAnimating()) {
					texture.stop();
				}
			} else {
				if (!texture.isAnimating()) {
					texture.reset();
				}
			}	
			missilesDisplay.drawWithShader(surface, camera, null);
		}
		
		if (scoreDisplay != null) {
			if (scoreDirty) {
				Model tx = scoreDisplay.getDrawable().getModel();
				if (tx != null) {
					Bitmap[] textures = tx.getBitmaps();
					if (textures != null && textures.length > 0) {
						int total = LevelManager.getTotalScore();
						String s = Integer.toString(total);
						int textColor = Color.rgb(255, 244, 191);
						// Same size and position rules as when the board was built in initialize.
						int px = total == 0 ? 60 : 44;
						int textSize = 22;
						if (s.length() > 5) {
							textSize = 18 - (s.length() - 6) * 2;
						}
						TextureUtils.drawTextAndBitmapOnto(s, textures[0],  px, 88, textSize, textColor, LevelManager.scoreLabel, 0, 0, 128, 128);
						tx.onUnload();
					}
				}
				scoreDirty = false;
			}
			scoreDisplay.drawWithShader(surface, camera, null);
		}
		
		if (stepLabels != null) {
			for (int i = 0; i < stepLabels.length; i++) {
				SceneItem label = stepLabels[i];
				if (label != null) {
					label.drawWithShader(surface, camera, null);
				}
			}
			
		}
		
		Group group;
		for (int i = effects.size() - 1; i > -1; i--) {
			group = effects.get(i);
			if (!group.isFinished()) {
				if (group instanceof TimedEffect) {
					((TimedEffect)group).draw(surface, camera);
				}
			}
		}
		
		EffectManager.getInstance().updateAndDraw(surface, camera, this);
	}
	

	/**
	 * Returns false while the solution replay's volley flies, and when idle and the level is over,
	 * out of time or the quit prompt is up; otherwise true.
	 */
	@Override
	public boolean acceptsInput() {
		boolean accepts = true;
		boolean idle = !hasMissileInFlight();
		if (idle) {
			// While the replay flies no rotation or tap is taken, so the board stays as it plays.
			if (attempts >= maxAttempts || isTimeUp() || quitPrompt) {
				accepts = false;
			}
		} else {
			accepts = idle;
		}
		return accepts;
	}


	/**
	 * Whole minutes and seconds in short form: 65000 ms gives 1m5s, 120000 gives 2m, and anything
	 * under one second gives 0s.
	 */
	public String formatDuration(int duration) {
		int secs = duration / 1000;
		int minutes = secs / 60;
		secs -= (minutes * 60);
		StringBuilder sb = new StringBuilder();
		if (minutes > 0) {
			sb.append(minutes);
			sb.append("m");
		}
		if (secs > 0) {
			sb.append(secs);
			sb.append("s");
		}
		String text = sb.toString();
		if (text == null || text.length() == 0) {
			text = "0s";
		}
		return text;
	}

	/**
	 * Zero-padded mm:ss: 65000 ms gives 01:05 and 754000 gives 12:34; minutes above 99 are printed
	 * in full.
	 */
	public String formatTime(int elapsed) {
		int secs = elapsed / 1000;
		int minutes = secs / 60;
		secs -= (minutes * 60);
		StringBuilder sb = new StringBuilder();
		if (minutes > 0) {
			if (minutes < 10) {
				sb.append("0");
				sb.append(minutes);
				sb.append(":");
			} else {
				sb.append(minutes);
				sb.append(":");
			}
		} else {
			sb.append("00:");
		}
		if (secs > 0) {
			if (secs < 10) {
				sb.append("0");
				sb.append(secs);
			} else {
				sb.append(secs);
			}
		} else {
			sb.append("00");
		}
		String text = sb.toString();
		if (text == null || text.length() == 0) {
			text = "00:00";
		}
		return text;
	}
	
	/**
	 * Takes everything this level put on the surface off again: effect items, tracked boards,
	 * buttons, cells, step markers, heads-up boards and skybox, then frees the state materials.
	 * buttons, cells and stateMaterials end up null, so initialize must run before the level is
	 * shown or showResultScreen is called again.
	 */
	@Override
	public void release(RenderSurface surface) {
		Group group;
		for (int i = effects.size() - 1; i > -1; i--) {
			// Removing from the end keeps the remaining indexes valid while the list shrinks.
			group = effects.remove(i);
			if (group != null) {
				List<SceneItem> items = group.collectItems(surface);
				if (items != null) {
					for (int j = 0; j < items.size(); j++) {
						surface.enqueueRemove(items.get(j));
					}
					items.clear();
				}
			}
		}
		SceneItem item;
		for (int i = sceneNodes.size() - 1; i > -1; i--) {
			item = sceneNodes.remove(i);
			if (item != null) {
				surface.enqueueRemove(item);
			}
		}
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				item = buttons[i];
				if (item != null) {
					surface.enqueueRemove(item);
				}
			}
			buttons = null;
		}
		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				Slot cell = cells[i];
				if (cell != null && cell.node != null) {
					surface.enqueueRemove(cell.node);
				}
			}
			cells = null;
		}
		if (stepLabels != null) {
			for (int i = 0; i < stepLabels.length; i++) {
				SceneItem tip = stepLabels[i];
				if (tip != null) {
					tip.release(surface);
				}
			}
			stepLabels = null;
		}
		if (quitPanel != null) {
			quitPanel.release(surface);
			quitPanel = null;
		}
		if (levelDisplay != null) {
			levelDisplay.release(surface);
			levelDisplay = null;
		}
		if (timerDisplay != null) {
			timerDisplay.release(surface);
			timerDisplay = null;
		}
		if (missilesDisplay != null) {
			missilesDisplay.release(surface);
			missilesDisplay = null;
		}
		if (scoreDisplay != null) {
			scoreDisplay.release(surface);
			scoreDisplay = null;
		}
		if (skybox != null) {
			skybox.release(surface);
			skybox  = null;
		}
		if (stateMaterials != null) {
			stateMaterials[0].setOwnsBitmaps(true);
			stateMaterials[0].onRelease();
			stateMaterials[1].setOwnsBitmaps(true);
			stateMaterials[1].onRelease();
			stateMaterials[2].setOwnsBitmaps(true);
			stateMaterials[2].onRelease();
			stateMaterials = null;
		}
	}


	public int getLevel() {
		return level;
	}

	/**
	 * Only sets the flag; the score board is repainted on the next drawOverlay.
	 */
	public void markScoreDirty(RenderSurface surface) {
		scoreDirty = true;
	}
	
	/**
	 * A second call closes the prompt. Opening sets the flag under the lock, and when play cannot
	 * be paused (all attempts used, timer not started, time up or a missile in flight) leaves at
	 * once with the stage index, the flag still set. Otherwise each cell is swapped for a rebuilt
	 * node kept off the surface, and yes and no cubes plus a message board appear.
	 */
	public void toggleQuitPrompt(RenderSurface surface) {
		synchronized(this) {
			if (quitPrompt) {
				clearMenu(surface);
				quitPrompt = false;
				return;
			}
			quitPrompt = true;
		}
	
		if (attempts == maxAttempts || startTime <= 0 || isTimeUp() || hasMissileInFlight()) {
			surface.onEvent(getStageIndex());
			return;
		}
		ObjectPool pool = ObjectPool.getInstance();
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
		javax.vecmath.Vector3f p1 = pool.obtainVector();

		if (cells != null) {
			for (int i = 0; i < cells.length; i++) {
				Slot cell = cells[i];
				if (cell != null && cell.node != null) {
					// The rebuilt node copies the old one's place, state material, shader and
					// mass; clearMenu adds it to the surface later.
					SceneItem n = rebuildNode(cell.node, cell.state, p1, transform);
					surface.enqueueRemove(cell.node);
					cell.node = n;
				}
			}
		}
		
		Bitmap message = TextureUtils.loadBitmap(R.raw.ok);
		String text = ResourceUtil.getString2(R.string.yes);
		Bitmap bitmap = TextureUtils.drawText(text, message, 128, 128, 32, true, Color.WHITE);
		if (bitmap != message) {
			message.recycle();
		}
		final float[] shadowLight = new float[]{1f, 1f, 1f, 0.94f};
		final float[] ambient = new float[]{0f, 0f, 0f};
		final float[] sp = new float[]{0f, 0f, 0f};
		BitmapTexture texture = new BitmapTexture(new Bitmap[]{bitmap}, shadowLight, ambient, sp, 2.5f, true);
		p1.set(-0.7f, -1.1f, 5.0f);
		com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, p1, null);
		SceneItem button = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 0.25f, false, 1);
		ShapeFactory.applyRotation(button, surface.getCamera(), p1);
		buttons[4] = button;
		surface.enqueueAdd(buttons[4]);
		
		message = TextureUtils.loadBitmap(R.raw.cancel);
		text = ResourceUtil.getString2(R.string.no);
		bitmap = TextureUtils.drawText(text, message, 128, 128, 32, true, Color.WHITE);
		if (bitmap != message) {
			message.recycle();
		}
		texture = new BitmapTexture(new Bitmap[]{bitmap}, shadowLight, ambient, sp, 2.5f, true);
		p1.set(0.7f, -1.1f, 5.0f);
		transform2 = MatrixUtils.applyTransform(transform, p1, null);
		button = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 0.25f, false, 2);
		ShapeFactory.applyRotation(button, surface.getCamera(), p1);
		buttons[5] = button;
		surface.enqueueAdd(buttons[5]);
		
		Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel8);
		Bitmap board = TextureUtils.resizeBitmap(label, 512, 256);
		if (board != label) {
			label.recycle();
		}
		int textColor = Color.WHITE;
		text = ResourceUtil.getString2(R.string.quitlevel);
		String replacement = Integer.toString(level);
		// Every # in the message becomes the level number.
		text = text.replace("#", replacement);
		Rect bounds = TextureUtils.measureText(text, 22);
		if (bounds != null) {
			int px = (int)(0.5f * (512 - bounds.width()));
			TextureUtils.drawTextOnto(text, board, px, 128, 22, textColor);
		}
		final float[] shadowLight2 = new float[]{1f, 1f, 1f, 1f};
		final float[] ambient2 = new float[]{0.5f, 0.5f, 0.5f};
		final float[] sp2 = new float[]{0.5f, 0.5f, 0.5f};
		BitmapTexture txStep = new BitmapTexture(new Bitmap[]{board}, shadowLight2, ambient2, sp2, 2.5f, true);
		p1.set(0, 0.4f, -6.0f);
		com.bulletphysics.linearmath.Transform transform3 = MatrixUtils.applyTransform(transform, p1, null);
		quitPanel = ShapeFactory.createImposter(transform3, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), txStep, 2.4f, 1.3f, true);
		
		
		pool.release(p1);
		pool.release(transform);
	}

	/**
	 * Marks the missiles board for one repaint.
	 */
	@Override
	public void onMissileLaunched() {
		missilesDirty = true;
	}

	/**
	 * True when any unfinished MissileVolley is in effects; toggleQuitPrompt and acceptsInput rely
	 * on it.
	 */
	public boolean hasMissileInFlight() {
		boolean flight = false;
		Group group;
		for (int i = effects.size() - 1; i > -1; i--) {
			group = effects.get(i);
			if (!group.isFinished()) {
				if (group instanceof MissileVolley) {
					flight = true;
					break;
				}
			}
		}
		return flight;
	}

	/**
	 * Finished groups are removed and their items taken off the surface; the last pulse action
	 * found is run after the loop so buttons act once their pulse ends.
	 */
	@Override
	public void updateGroups(RenderSurface surface) {
		PulseAnimator action = null;
		Group group;
		for (int i = effects.size() - 1; i > -1; i--) {
			group = effects.get(i);
			if (group.isFinished()) {
				// Only a group this call actually removed has its items taken off the surface.
				if (effects.remove(group)) {
					if (group instanceof PulseAnimator) {
						action = (PulseAnimator) group;
					} else {
						List<SceneItem> items = group.getItems();
						if (items != null) {
							for (int j = 0; j < items.size(); j++) {
								surface.enqueueRemove(items.get(j));
							}
						}
					}
					
				}
			} else {
				group.draw(surface);
			}
		}

		// Null is passed when no pulse finished, and handleAction then does nothing.
		handleAction(surface, action);
	}

	/**
	 * Builds the end-of-level screen: stops the step and timer bounces, adds retry and back cubes,
	 * then one of three panels. After the replay it shows the simulation panel and a help cube; on
	 * a loss it clears the board, shows empty stars, the reason and a help cube, and logs the
	 * failure; on a win it grades stars by time, stores best time and stars, and starts
	 * ScoreRevealAnimation with the new score.
	 */
	public void showResultScreen(RenderSurface surface) {
		
		if (stepLabels != null) {
			BounceTexture texture = (BounceTexture) stepLabels[stepIndex*2].getDrawable().getModel();
			if (texture.isAnimating()) {
				texture.stop();
			}
		}
		if (timerDisplay != null) {
			BounceTexture texture = (BounceTexture) timerDisplay.getDrawable().getModel();
			if (texture.isAnimating()) {
				texture.stop();
			}
		}
		
		ObjectPool pool = ObjectPool.getInstance();
		com.bulletphysics.linearmath.Transform transform = pool.obtainTransform();
		javax.vecmath.Vector3f p1 = pool.obtainVector();
		javax.vecmath.Vector3f p = pool.obtainVector();
		javax.vecmath.Quat4f nodeData = pool.obtainQuaternion();
		javax.vecmath.Quat4f rotation = pool.obtainQuaternion();
		
		Bitmap board = TextureUtils.loadBitmap(R.raw.refresh);
		final float[] shadowLight = new float[]{1f, 1f, 1f, 0.94f};
		final float[] ambient = new float[]{0f, 0f, 0f};
		final float[] sp = new float[]{0f, 0f, 0f};
		BitmapTexture texture = new BitmapTexture(new Bitmap[]{board}, shadowLight, ambient, sp, 2.5f, true);
		p1.set(0.0f, -1.2f, 5.0f);
		com.bulletphysics.linearmath.Transform transform2 = MatrixUtils.applyTransform(transform, p1, null);
		
		SceneItem refresh = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 0.25f, false, 1);
		ShapeFactory.applyRotation(refresh, surface.getCamera(), p1);
		// Cube buttons fill fixed slots: refresh at (0, -1.2, 5) in slot 1, back at (-1, -1.2, 5)
		// in slot 2, and the third at (1, -1.2, 5) in slot 0 for help or slot 3 for next.
		buttons[1] = refresh;
		surface.enqueueAdd(buttons[1]);

		board = TextureUtils.loadBitmap(R.raw.back);
		texture = new BitmapTexture(new Bitmap[]{board}, shadowLight, ambient, sp, 2.5f, true);
		p1.set(-1.0f, -1.2f, 5.0f);
		transform2 = MatrixUtils.applyTransform(transform, p1, null);
		
		SceneItem stages = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 0.25f, false, 2);
		ShapeFactory.applyRotation(stages, surface.getCamera(), p1);
		buttons[2] = stages;
		surface.enqueueAdd(buttons[2]);
		
		PlayerState state = LevelManager.getLevel(level);
		if (resultState == HELP_SCREEN) {
			Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel3);
			board = TextureUtils.resizeBitmap(label, 512, 256);
			if (board != label) {
				label.recycle();
			}
			int textColor = Color.WHITE;
			String text = ResourceUtil.getString2(R.string.simulation4);
			Rect bounds = TextureUtils.measureText(text, 22);
			if (bounds != null) {
				int px = (int)(0.5f * (512 - bounds.width()));
				TextureUtils.drawTextOnto(text, board, px, 110, 22, textColor);
			}
			text = ResourceUtil.getString2(R.string.simulation5);
			bounds = TextureUtils.measureText(text, 22);
			if (bounds != null) {
				int px = (int)(0.5f * (512 - bounds.width()));
				TextureUtils.drawTextOnto(text, board, px, 140, 22, textColor);
			}
			final float[] shadowLight2 = new float[]{1f, 1f, 1f, 1f};
			final float[] ambient2 = new float[]{0.5f, 0.5f, 0.5f};
			final float[] sp2 = new float[]{0.5f, 0.5f, 0.5f};
			BitmapTexture txStep = new BitmapTexture(new Bitmap[]{board}, shadowLight2, ambient2, sp2, 2.5f, true);
			p1.set(0, 0.4f, -6.0f);
			com.bulletphysics.linearmath.Transform transform3 = MatrixUtils.applyTransform(transform, p1, null);
			SceneItem help = ShapeFactory.createImposter(transform3, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), txStep, 2.4f, 1.3f, true);
			sceneNodes.add(help);
			surface.enqueueAdd(help);
			
			board = TextureUtils.loadBitmap(R.raw.help);
			
			final float[] sp3 = new float[]{0f, 0f, 0f};
			final float[] shadowLight3 = new float[]{1f, 1f, 1f, 1f};
			final float[] ambient3 = new float[]{0, 0f, 0f};
			BounceTexture texture2 = new BounceTexture(new Bitmap[]{board}, shadowLight3, new float[]{0f, 0f, 0f, 0.0333f}, ambient3, sp3, 2.5f, -1, true);
			texture2.reset();
			p1.set(1.0f, -1.2f, 5.0f);
			transform2 = MatrixUtils.applyTransform(transform, p1, null);
			SceneItem helpButton = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture2, 0.25f, false, 3);
			ShapeFactory.applyRotation(helpButton, surface.getCamera(), p1);
			buttons[0] = helpButton;
			surface.enqueueAdd(buttons[0]);
		
		} else {
			// Lost covers cells left, steps left or time up, checked before the board is cleared.
			if (isLevelLost()) {
				if (cells != null) {
					for (int i = 0; i < cells.length; i++) {
						Slot cell = cells[i];
						if (cell != null && cell.node != null) {
							surface.enqueueRemove(cell.node);
						}
					}
					cells = null;
				}
				String result;
				Bitmap emptyStar = TextureUtils.loadBitmap(R.raw.dstar);
				Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel8);
				board = TextureUtils.resizeBitmap(label, 512, 256);
				if (board != label) {
					label.recycle();
				}
				TextureUtils.drawBitmapOnto(board, emptyStar, 128, 40, 64, 64);
				TextureUtils.drawBitmapOnto(board, emptyStar, 224, 40, 64, 64);
				TextureUtils.drawBitmapOnto(board, emptyStar, 320, 40, 64, 64);
				emptyStar.recycle();
				int textColor = Color.WHITE;
				String text = ResourceUtil.getString2(R.string.unresolved);
				Rect bounds = TextureUtils.measureText(text, 22);
				if (bounds != null) {
					int px = (int)(0.5f * (512 - bounds.width()));
					TextureUtils.drawTextOnto(text, board, px, 130, 22, textColor);
				}
				boolean timeUp = isTimeUp();
				if (timeUp) {
					// The limit's whole minutes choose singular or plural text: 60000 gives 1,
					// 120000 gives 2.
					int minutes = LevelManager.getTimeLimit(level) / 60000;
					if (minutes == 1) {
						result = Integer.toString(minutes) + " " + ResourceUtil.getString2(R.string.timeover);
					} else {
						result = Integer.toString(minutes) + " " + ResourceUtil.getString2(R.string.timeover2);
					}
					SoundManager.getInstance().playSound(R.raw.timerror);
				} else {
					// Otherwise the reason is the attempt limit, with # set to maxAttempts.
					result = ResourceUtil.getString2(R.string.maxattemptsreached).replace("#", Integer.toString(maxAttempts));
					SoundManager.getInstance().playSound(R.raw.unsuccess);
				}
				text = result;
				bounds = TextureUtils.measureText(text, 22);
				if (bounds != null) {
					int px = (int)(0.5f * (512 - bounds.width()));
					TextureUtils.drawTextOnto(text, board, px, 160, 22, textColor);
				}
				final float[] shadowLight2 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient2 = new float[]{0.5f, 0.5f, 0.5f};
				final float[] sp2 = new float[]{0.5f, 0.5f, 0.5f};
				BitmapTexture txStep = new BitmapTexture(new Bitmap[]{board}, shadowLight2, ambient2, sp2, 2.5f, true);
				p1.set(0, 0.4f, -6.0f);
				com.bulletphysics.linearmath.Transform transform3 = MatrixUtils.applyTransform(transform, p1, null);
				SceneItem resultPanel = ShapeFactory.createImposter(transform3, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), txStep, 2.4f, 1.3f, true);
				sceneNodes.add(resultPanel);
				surface.enqueueAdd(resultPanel);

				Bitmap helpSource = TextureUtils.loadBitmap(R.raw.rlabel10);
				Bitmap helpBitmap = TextureUtils.resizeBitmap(helpSource, 256, 128);
				if (helpBitmap != helpSource) {
					helpSource.recycle();
				}
				String msg = ResourceUtil.getString2(R.string.help);
				// The help message splits at # into two rows and is drawn only when exactly two
				// parts result.
				String[] stringparts = msg.split("#");
				if (stringparts != null && stringparts.length == 2) {
					bounds = TextureUtils.measureText(stringparts[0], 22);
					if (bounds != null) {
						int px = (int)(0.5f * (256 - bounds.width()));
						TextureUtils.drawTextOnto(stringparts[0], helpBitmap, px, 54, 22, textColor);
					}
					bounds = TextureUtils.measureText(stringparts[1], 22);
					if (bounds != null) {
						int px = (int)(0.5f * (256 - bounds.width()));
						TextureUtils.drawTextOnto(stringparts[1], helpBitmap, px, 84, 22, textColor);
					}
				}
				final float[] shadowLight3 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient3 = new float[]{0.5f, 0.5f, 0.5f};
				final float[] sp3 = new float[]{0.5f, 0.5f, 0.5f};
				BitmapTexture txHelp = new BitmapTexture(new Bitmap[]{helpBitmap}, shadowLight3, ambient3, sp3, 2.5f, true);
				p1.set(0.3f, -0.4f, -5.0f); 
				com.bulletphysics.linearmath.Transform transform4 = MatrixUtils.applyTransform(transform, p1, null); 
				SceneItem helpLabel = ShapeFactory.createImposter(transform4, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), txHelp, 1.0f, 0.4f, true);
				sceneNodes.add(helpLabel);
				surface.enqueueAdd(helpLabel);
				
				board = TextureUtils.loadBitmap(R.raw.help);
				
				final float[] sp4 = new float[]{0f, 0f, 0f};
				final float[] shadowLight4 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient4 = new float[]{0, 0f, 0f};
				BounceTexture texture2 = new BounceTexture(new Bitmap[]{board}, shadowLight4, new float[]{0f, 0f, 0f, 0.0333f}, ambient4, sp4, 2.5f, -1, true);
				texture2.reset();
				p1.set(1.0f, -1.2f, 5.0f);
				transform2 = MatrixUtils.applyTransform(transform, p1, null);
				SceneItem helpButton = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture2, 0.25f, false, 3);
				ShapeFactory.applyRotation(helpButton, surface.getCamera(), p1);
				buttons[0] = helpButton;
				surface.enqueueAdd(buttons[0]);
				GameActivity.getInstance().logLevelFailed(level, timeUp);
			} else {
				Bitmap emptyStar = TextureUtils.loadBitmap(R.raw.dstar);
				Bitmap bgSource = TextureUtils.loadBitmap(R.raw.rlabel2);
				Bitmap bg = TextureUtils.resizeBitmap(bgSource, 512, 256);
				if (bg != bgSource) {
					bgSource.recycle();
				}
				TextureUtils.drawBitmapOnto(bg, emptyStar, 128, 40, 64, 64);
				TextureUtils.drawBitmapOnto(bg, emptyStar, 224, 40, 64, 64);
				TextureUtils.drawBitmapOnto(bg, emptyStar, 320, 40, 64, 64);
				emptyStar.recycle();
				int textColor = Color.WHITE;
				String text = ResourceUtil.getString2(R.string.resolved);
				Rect bounds = TextureUtils.measureText(text, 22);
				if (bounds != null) {
					int px = (int)(0.5f * (512 - bounds.width()));
					TextureUtils.drawTextOnto(text, bg, px, 130, 22, textColor);
				}
				if (maxAttempts == 1) {
					text = ResourceUtil.getString2(R.string.levelsolved1) + " " + formatDuration((int)elapsedTime);
				} else {
					text = ResourceUtil.getString2(R.string.levelsolved).replace("#", Integer.toString(maxAttempts)) + " " + formatDuration((int)elapsedTime);
				}
				bounds = TextureUtils.measureText(text, 22);
				if (bounds != null) {
					int px = (int)(0.5f * (512 - bounds.width()));
					TextureUtils.drawTextOnto(text, bg, px, 160, 22, textColor);
				}
				final float[] shadowLight2 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient2 = new float[]{0.5f, 0.5f, 0.5f};
				final float[] sp2 = new float[]{0.5f, 0.5f, 0.5f};
				BitmapTexture txStep = new BitmapTexture(new Bitmap[]{bg}, shadowLight2, ambient2, sp2, 2.5f, true);
				p1.set(0, 0.4f, -6.0f);
				com.bulletphysics.linearmath.Transform transform3 = MatrixUtils.applyTransform(transform, p1, null);
				SceneItem resultPanel = ShapeFactory.createImposter(transform3, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), txStep, 2.4f, 1.3f, true);
				sceneNodes.add(resultPanel);
				surface.enqueueAdd(resultPanel);
				
				board = TextureUtils.loadBitmap(R.raw.fort);
				
				final float[] sp3 = new float[]{0f, 0f, 0f};
				final float[] shadowLight3 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient3 = new float[]{0, 0f, 0f};
				BounceTexture texture2 = new BounceTexture(new Bitmap[]{board}, shadowLight3, new float[]{0f, 0f, 0f, 0.0333f}, ambient3, sp3, 2.5f, -1, true);
				texture2.reset();
				p1.set(1.0f, -1.2f, 5.0f);
				transform2 = MatrixUtils.applyTransform(transform, p1, null);
				SceneItem nextButton = ShapeFactory.createCube(transform2, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture2, 0.25f, false, 3);
				ShapeFactory.applyRotation(nextButton, surface.getCamera(), p1);
				buttons[3] = nextButton;
				surface.enqueueAdd(buttons[3]);
				
				  
				// Stored stars and best time are read before any update below, so every comparison
				// uses the previous result.
				byte stars = state.getByte();
				long bestTime = state.getInt();
				
				SceneItem bonusNode = null;
				board = TextureUtils.loadBitmap(R.raw.rlabel3);
				
				String result;
				int newStars;
				Bitmap bitmap;
				
				// Grade: below getTimeLimitThird, or any time below level 7, earns 3; below
				// getTimeLimitTwoThirds earns 2; else 1. If those return 30000 and 60000 at level
				// 10, a 40000 ms finish earns 2.
				if (elapsedTime >= LevelManager.getTimeLimitThird(level) && level >= 7) {
					if (elapsedTime < LevelManager.getTimeLimitTwoThirds(level)) {
						// The bonus board shows when the stored stars are at least 1 and below the
						// new grade: for 2 new stars only a stored 1 qualifies, for 3 a stored 1
						// or 2; a stored 0 never does.
						if (stars < 2 && stars > 0) {
							p.set(0, 0, 1.0f);
							MatrixUtils.setFromAxisAngle(p, 0.3f, rotation);
							bonusNode = createLabelNode(surface, p1, transform, rotation);
						}
						result = ResourceUtil.getString2(R.string.amazing);
						bitmap = TextureUtils.drawText(result, board, 256, 256, 44, true, Color.WHITE);
						newStars = 2;
					} else {
						result = ResourceUtil.getString2(R.string.good);
						bitmap = TextureUtils.drawText(result, board, 256, 256, 44, true, Color.WHITE);
						newStars = 1;
						bonusNode = null;
					}
				} else {
					if (stars < 3 && stars > 0) {
						p.set(0, 0, 1.0f);
						MatrixUtils.setFromAxisAngle(p, 0.3f, rotation);
						bonusNode = createLabelNode(surface, p1, transform, rotation);
					}
					result = ResourceUtil.getString2(R.string.perfect);
					bitmap = TextureUtils.drawText(result, board, 256, 256, 44, true, Color.WHITE);
					newStars = 3;
				}
				if (bitmap != board) {
					board.recycle();
				}
				// From here on elapsedTime holds whole seconds, not milliseconds; the best-time
				// compare, the stored best time and the score below all rely on that unit. For
				// example, 12345 ms becomes 12; a finish under one second counts as 1, since a
				// best of 0 means none is stored and the score divides by it.
				elapsedTime = Math.max(1, (int)(0.001 * elapsedTime));
				
				// Without a star bonus, a new whole-second time below a stored best above 0 earns
				// the same board.
				if (bonusNode == null) {
					if (elapsedTime < bestTime) {
						if (bestTime > 0) {
							p.set(0, 0, 1.0f);
							MatrixUtils.setFromAxisAngle(p, 0.3f, rotation);
							bonusNode = createLabelNode(surface, p1, transform, rotation);
						}
					}
				}
				if (bonusNode != null) {
					sceneNodes.add(bonusNode);
				}
				
				// A stored best of 0 counts as none, so the first win always stores its time.
				if (bestTime == 0L) {
					state.setInt((int)elapsedTime);
				} else {
					if (elapsedTime < bestTime) {
						state.setInt((int)elapsedTime);
					}
				}
				// diff is the gain over the stored grade; only a gain is saved and submitted, and
				// diff is also handed to ScoreRevealAnimation.
				int diff = newStars - state.getByte();
				if (diff > 0) {
					state.setByte((byte)newStars);
					GameActivity.getInstance().submitScores();
				}
				GameActivity.getInstance().logLevelResult(state);
				final float[] shadowLight4 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient4 = new float[]{0.5f, 0.5f, 0.5f};
				final float[] sp4 = new float[]{0.5f, 0.5f, 0.5f};
				BitmapTexture result2 = new BitmapTexture(new Bitmap[]{bitmap}, shadowLight4, ambient4, sp4, 2.5f, true);
				p1.set(-0.3f, 1.32f, -5.0f); 
				com.bulletphysics.linearmath.Transform transform4 = MatrixUtils.applyTransform(transform, p1, null); 
				SceneItem praise = ShapeFactory.createImposter(transform4, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), result2, 0.6f, 0.26f, true);
				p.set(0, 0, 1);
				MatrixUtils.setFromAxisAngle(p, 0.08f, rotation);
				praise.getPosition().rotate(rotation);
				sceneNodes.add(praise);
				
				Bitmap starsSource = TextureUtils.loadBitmap(R.raw.rlabel1);
				Bitmap scoreBitmap = TextureUtils.resizeBitmap(starsSource, 128, 128);
				if (scoreBitmap != starsSource) {
					starsSource.recycle();
				}
				Bitmap coins = TextureUtils.loadBitmap(R.raw.coin);
				String s = "0";
				text = s;
				bounds = TextureUtils.measureText(text, 24);
				// The score board starts showing 0 beside a coin drawn in the 32x64 area at (16,
				// 32).
				TextureUtils.drawTextAndBitmapOnto(text, scoreBitmap, (int)(0.5f * (96 - bounds.width())) + 32, 76, 24, Color.rgb(255, 244, 191), coins, 16, 32, 32, 64);
				coins.recycle();
				final float[] shadowLight5 = new float[]{1f, 1f, 1f, 1f};
				final float[] ambient5 = new float[]{0.5f, 0.5f, 0.5f};
				final float[] sp5 = new float[]{0.5f, 0.5f, 0.5f};
				BitmapTexture result3 = new BitmapTexture(new Bitmap[]{scoreBitmap}, shadowLight5, ambient5, sp5, 2.5f, true);
				p1.set(0, -0.4f, -5.0f); 
				com.bulletphysics.linearmath.Transform transform5 = MatrixUtils.applyTransform(transform, p1, null); 
				SceneItem scoreLabel = ShapeFactory.createImposter(transform5, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), result3, 0.7f, 0.3f, true);
				
				sceneNodes.add(scoreLabel);
				
				// Score is level factor times 1000 times stars divided by whole seconds; 3 stars
				// in 12 s gives factor times 250. elapsedTime was cut to whole seconds, at least 1,
				// just above.
				int newScore = LevelManager.getLevelFactor(getLevel()) * (int)(1000.0 * newStars / elapsedTime);
				effects.add(new ScoreRevealAnimation(this, resultPanel, newStars, diff, scoreLabel, bonusNode, praise, newScore)); 
				// Makes sure the next level's record exists when there is a next level.
				if (level < LevelManager.levels.length) LevelManager.ensureLevel(level + 1);
			}
		}
		pool.release(rotation);
		pool.release(nodeData);
		pool.release(p);
		pool.release(p1);
		pool.release(transform);
	}

	/**
	 * Builds a new cell node at the old node's spot with the material for state; transform and
	 * position are overwritten.
	 */
	private SceneItem rebuildNode(SceneItem oldNode, int state, javax.vecmath.Vector3f position,
			com.bulletphysics.linearmath.Transform transform) {
		oldNode.getPosition().getTranslation(position);
		MatrixUtils.applyTransform(transform, position, null);
		SimpleRenderable r = new SimpleRenderable(VertexFactory.createBox(0.9f, 0.9f, 0.9f), stateMaterials[state], oldNode.getDrawable().getShader());
		com.bulletphysics.collision.shapes.BoxShape shape = new com.bulletphysics.collision.shapes.BoxShape(new javax.vecmath.Vector3f(0.9f, 0.9f, 0.9f));
		DynamicBody body = new DynamicBody(oldNode.getPosition().getMass(), 0.9f * SQRT3, transform, shape, false);
		return new SceneItem(r, body);
		
	}

}
