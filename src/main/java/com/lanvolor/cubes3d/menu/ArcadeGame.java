/*
 * Runs a timed arcade mode as a scene node. Levels load in levelResources order and become
 * textured physics cubes; tapping a cube raises its colour index from 0 to 1 to 2, and a third tap
 * removes it. initialize builds the HUD and the first board. updateGroups advances actors and
 * hands each finished button pulse to handleButton. drawOverlay repaints HUD labels whose Changed
 * flag is set and runs two clocks: the 240000 ms main clock, then the time depot in
 * LevelManager.bestLevel. Dialogs form a small machine on state, where NONE means live play.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.EffectManager;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.PlayerState;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.CubeDropAnimation;
import com.lanvolor.cubes3d.animation.DelayedAction;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.ParticleBurst;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.StarRewardTask;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shapes.VertexFactory;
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

import javax.vecmath.Vector3f;

public class ArcadeGame implements SceneNode {

	/**
	 * Raw level files in play order. levelIndex indexes this array and levelProgress in step. The
	 * score weight depends on the array position, not on the number in the resource name: indexes
	 * below 18 weigh 2, indexes below 63 weigh 4, and the rest weigh 8.
	 */
	static final int [] levelResources = new int []{R.raw.level16, R.raw.level18, R.raw.level23, R.raw.level24, R.raw.level25, R.raw.level31, R.raw.level32, R.raw.level33, R.raw.level37,
		  R.raw.level39, R.raw.level40, R.raw.level44, R.raw.level45, R.raw.level47, R.raw.level48, R.raw.level49, R.raw.level50, R.raw.level51, R.raw.level87, R.raw.level105, R.raw.level111, R.raw.level61, R.raw.level119,
		  R.raw.level120, R.raw.level62, R.raw.level129, R.raw.level130, R.raw.level63, R.raw.level163, R.raw.level67, R.raw.level74, R.raw.level64, R.raw.level92,
		  R.raw.level93, R.raw.level69, R.raw.level107, R.raw.level118,
		  R.raw.level73, R.raw.level149, R.raw.level75, R.raw.level57, R.raw.level68, R.raw.level77, R.raw.level86, R.raw.level96, R.raw.level89, R.raw.level109, R.raw.level115, R.raw.level110,
		  R.raw.level128, R.raw.level121, R.raw.level84, R.raw.level85, R.raw.level132, R.raw.level95, R.raw.level102, R.raw.level144, R.raw.level135,
		  R.raw.level136, R.raw.level160, R.raw.level157, R.raw.level161, R.raw.level162, R.raw.level242, R.raw.level173, R.raw.level186, R.raw.level226, R.raw.level229, R.raw.level231, R.raw.level165, R.raw.level175, 
		  R.raw.level176, R.raw.level188, R.raw.level217, R.raw.level239, R.raw.level246, R.raw.level190, R.raw.level207, R.raw.level170, R.raw.level181, R.raw.level191, R.raw.level193, R.raw.level201, R.raw.level206, 
		  R.raw.level211, R.raw.level212, R.raw.level218, R.raw.level220, R.raw.level221, R.raw.level225, R.raw.level233, R.raw.level234, R.raw.level244, R.raw.level247, R.raw.level248, R.raw.level249, R.raw.level250, 
		  R.raw.level251, R.raw.level252};

	/**
	 * Milliseconds left on the main clock. initialize sets it to 240000, and drawOverlay lowers it
	 * by whole tick intervals and clamps it to 0 once it falls below 1000. loadLevel and nextLevel
	 * never touch it, so one clock spans every level of a run.
	 */
	int arcadeTimeLeft;

	/**
	 * Index of the level being played. Only nextLevel raises it, so at game over it equals the
	 * number of levels advanced through; showFinalResult prints it and uses it to pick its header.
	 */
	int levelIndex = 0;

    /**
     * Missile budget of the level, read from the board's size byte; showLevelResult compares
     * movesMade with it to award stars.
     */
    protected byte maxMoves = 0;
    /**
     * Missiles of the level still unspent. Each loadLevel that reads a board refills it to
     * maxMoves, and onMissileLaunched spends it first.
     */
    protected int movesLeft = 0;
    /**
     * Counts every launch, including one that found all counters empty; loadLevel resets it to 0,
     * and the level result prints it.
     */
    protected int movesMade = 0;
    /**
     * Reserve spent after movesLeft and bonusMoves. loadLevel never refills it, so whatever is
     * left carries from level to level; the missiles label shows it summed with bonusMoves.
     */
    protected int extraMoves = 5;
    /**
     * Second counter spent by onMissileLaunched, after movesLeft; loadLevel sets it back to 0 for
     * each level.
     */
    protected int bonusMoves = 0;
    /**
     * One PlayerState per level, created by loadLevel on first load. The byte holds stars, the int
     * holds elapsed milliseconds and the short holds the level index, and initialize bumps a play
     * count; computeScore sums over every non-null entry.
     */
    PlayerState [] levelProgress = new PlayerState [levelResources.length];

    /**
     * Skybox, drawn only by draw; initialize gives it a random tint and an orbit effect.
     */
    private SceneItem background;
	private Board board;
    /**
     * Three cube textures indexed by colour state 0, 1 and 2. CubeSlot.state indexes this array
     * directly in createCell, rebuildCell and the tap handler, so a state must stay within 0..2.
     */
    private BitmapTexture[] sprites;
    
    /**
     * Milliseconds played on the current level. loadLevel zeroes it, each tick of either clock
     * adds to it, and showLevelResult stores it in levelProgress.
     */
    private int elapsedMillis;
    /**
     * Cubes of the current board, indexed by their key index, with null for empty or cleared
     * slots; a board counts as solved once every slot is null.
     */
    private CubeSlot[] cells;
    /**
     * Four dialog buttons: slots 0 and 1 are yes and no, and slots 2 and 3 are the back and
     * refresh buttons of the game-over screen. handleEvent maps them to action ids 20, 21, 22 and
     * 23.
     */
    private SceneItem[] buttons;
	
    /**
     * HUD labels are never enqueued on the surface. drawOverlay draws each one directly and
     * repaints its bitmap only when the matching Changed flag is set.
     */
    private SceneItem scoreText;
    private SceneItem levelText;
    SceneItem timeText;
	SceneItem timeBonusText;
    private SceneItem missilesText;
    private SceneItem depotText;
    /**
     * Large centre panel of the open dialog or level result. drawOverlay draws it, and
     * clearOverlays or release frees it.
     */
    private SceneItem resultLabel;
    private SceneItem pauseButton;
    private SceneItem refreshButton;
		
    /**
     * Running animations and delayed tasks. updateGroups draws them and drops the finished ones,
     * and release removes whatever items remain.
     */
    protected List<Group> actors = new ArrayList<Group>();
    /**
     * Extra items of a result screen; clearOverlays and release remove them from the surface.
     */
    private List<SceneItem> overlays = new ArrayList<SceneItem>();
    
    /**
     * Start of the current clock tick in wall-clock milliseconds. Both clocks measure from it, and
     * setPaused(false) and advance move it to now, so time before that point is never charged.
     */
    private long lastTickMillis;
    /**
     * Set while the quit dialog is open. requestExit and handleButton read and write it under this
     * object's lock, and drawOverlay stops both clocks while it is set.
     */
    private boolean exiting = false;
    boolean missilesChanged = false;
    boolean scoreChanged = false;
    private boolean levelChanged = false;
    private boolean rocketsChanged = false;
    private boolean timeChanged = false;
	/**
	 * Starts true so that the first drawOverlay paints the time depot label.
	 */
	private boolean timeBonusChanged = true;
    /**
     * When set, a launch may draw on the depot count in LevelManager.currentLevel once every other
     * counter is empty, and acceptsInput keeps taking taps while that count is positive.
     */
    private boolean rocketsUnlocked = false;
	/**
	 * When set and the depot holds time, the depot drains after the main clock runs out instead of
	 * opening the use-time dialog.
	 */
	private boolean timeUnlocked = false;
	/**
	 * Stops both clocks, and acceptsInput refuses taps while it is set; setPaused is the only
	 * writer.
	 */
	private boolean paused = false;
	/**
	 * Dialog state. NONE is live play, and setState, showLevelResult and showFinalResult act only
	 * from NONE, so callers must clear the previous dialog first.
	 */
	private GameStage state = GameStage.NONE;
	/**
	 * Set by the pause hit test so that drawOverlay swaps the pause icon once.
	 */
	private boolean pauseChanged = false;

	/**
	 * Loads the first level's textures and board before any surface exists; initialize later
	 * builds the cubes from that board.
	 */
	public ArcadeGame() {
		loadLevel();
	}
	
	/**
	 * Score weight by position in levelResources. For example, index 20 gives 4, so three stars
	 * there are worth 4 * 1000 * 3 = 12000 points.
	 */
	private int weightForLevel(int index){
		if (index < 18){
			return 2;
		} else if (index < 63){
			return 4;
		} else {
			return 8;
		}
	}
    
    /**
     * Builds an unadded copy of a cube with the same position, mass and shader, textured for
     * textureIndex. vec and transform are caller-owned scratch objects that this call overwrites;
     * refreshCells swaps the copy in while it removes the old item from the scene.
     */
    private SceneItem rebuildCell(SceneItem cell, int textureIndex, Vector3f vec, Transform transform){
    	cell.getPosition().getTranslation(vec);
    	MatrixUtils.applyTransform(transform, vec, null);
    	Renderable effect = new SimpleRenderable(VertexFactory.createBox(0.9f, 0.9f, 0.9f), sprites[textureIndex], cell.getDrawable().getShader());
    	com.bulletphysics.collision.shapes.BoxShape box = new com.bulletphysics.collision.shapes.BoxShape(new Vector3f(0.9f, 0.9f, 0.9f));
    	DynamicBody physics = new DynamicBody(cell.getPosition().getMass(), CubeLevel.SQRT3 * 0.9f, transform, box, false);
    	return new SceneItem(effect, physics);
	}

    /**
     * Pairs a 0.9-sized box mesh, textured by the sprite of the given state, with a dynamic box
     * body of the given mass.
     */
    private SceneItem createCell(Shader shader, Transform transform, int state, float mass) {
        Renderable effect = new SimpleRenderable(VertexFactory.createBox(0.9f, 0.9f, 0.9f), sprites[state], shader);
    	com.bulletphysics.collision.shapes.BoxShape box = new com.bulletphysics.collision.shapes.BoxShape(new Vector3f(0.9f, 0.9f, 0.9f));
    	DynamicBody physics = new DynamicBody(mass, CubeLevel.SQRT3 * 0.9f, transform, box, false);
    	return new SceneItem(effect, physics);
    }
    
    /**
     * Wraps a new cube item in a CubeSlot that records its board index and colour state; the slot
     * refers back to this game.
     */
    private CubeSlot createSlot(Shader shader, Transform transform, int index, int state, float mass){
    	CubeSlot mesh = new CubeSlot(this);
    	mesh.index = index;
    	mesh.state = state;
    	mesh.effect = createCell(shader, transform, state, mass);
    	return mesh;
    }
    
    /**
     * Depth-first flood fill from start over CubeNeighbors for the board kind, collecting occupied
     * slots whose state equals the given one. start is always the first entry even when its own
     * state differs, which matters because the tap handler changes that state before calling. The
     * contains check keeps each slot once, at a cost that grows with the square of the group size.
     */
    private ArrayList<CubeSlot> findConnected(CubeSlot start, int state, int kind){
    	ArrayList<CubeSlot> results = new ArrayList<CubeSlot>();
    	results.add(start);
    	ArrayList<CubeSlot> worklist = new ArrayList<CubeSlot>();
    	CubeSlot current = start;
    	do {
    		// Neighbour indexes come from CubeNeighbors per board kind. A null or empty result
    		// adds nothing, and every index must fall inside cells.
    		int [] array = CubeNeighbors.getNeighbors(current.index, kind);
    		if (array != null && array.length > 0){
    			for (int n = 0; n < array.length; n++){
    				CubeSlot mesh = cells[array[n]];
    				if (mesh != null && !results.contains(mesh) && mesh.state == state){
    					results.add(mesh);
    					worklist.add(mesh);
    				}
    			}
    		}
    		// Popping from the end makes the search depth first; once no unvisited match remains,
    		// current becomes null and the loop ends.
    		if (worklist.size() > 0){
    			current = worklist.remove(worklist.size() - 1);
    		} else {
    			current = null;
    		}
    	} while (current != null);
    	return results;
    }
    
    /**
     * Runs the action of a finished PulseAnimator, where the id was fixed when the pulse was
     * created: 20 yes, 21 no, 22 back, 23 game-over refresh, 24 level restart and 25 time depot
     * toggle. An id of 0, or a null pulse, does nothing. For yes and no, the current dialog state
     * picks the effect.
     */
    private void handleButton(RenderSurface surface, PulseAnimator current){
    	if (current != null){
    		if (current.getActionId() == 23){
        		SoundManager.getInstance().playSound(R.raw.click);
                surface.onEvent(-12);
        	} else if (current.getActionId() == 22){
        		SoundManager.getInstance().playSound(R.raw.click);
                surface.onEvent(0);
        	} else if (current.getActionId() == 25){
        		// The time depot toggle waits for its pulse to finish, unlike the rocket depot,
        		// which setPickRay toggles at once.
        		timeUnlocked = !timeUnlocked;
        		timeBonusChanged = true;
        	} else if (current.getActionId() == 24){
    			// Restarts the current level: the cubes leave the scene at once, then the camera,
    			// textures, counters and board reload. arcadeTimeLeft is left running.
    			removeCells(surface, true);
    			setupCamera(surface);
    			loadLevel();
                buildCells(surface);
        	} else if (current.getActionId() == 20){
        		// Yes on the use-rockets dialog. clearOverlays resets state to NONE first, which
        		// showFinalResult needs on the branch where the depot is empty; with rockets in
        		// the depot, the hidden cubes return and launches may draw on the depot.
        		if (this.state.equals(GameStage.USING_ROCKETS)){
        			clearOverlays(surface, GameStage.NONE);
        			if (LevelManager.currentLevel > 0){
                		SoundManager.getInstance().playSound(R.raw.click);
    					addCellsToScene(surface);
    					rocketsChanged = true;
    					rocketsUnlocked = true;
        			} else {
                		SoundManager.getInstance().playSound(R.raw.error);
                		showFinalResult(surface);
                		removeCells(surface, false);
        			}
					// Runs on both branches, after showFinalResult has set the pause.
					setPaused(false);
        		} else if (this.state.equals(GameStage.USING_TIME)){
        			clearOverlays(surface, GameStage.NONE);
        			if (LevelManager.bestLevel > 0){
                		SoundManager.getInstance().playSound(R.raw.click);
    					addCellsToScene(surface);
    					timeBonusChanged = true;
    					timeUnlocked = true;
        			} else {
                		SoundManager.getInstance().playSound(R.raw.error);
                		showFinalResult(surface);
                		removeCells(surface, false);
        			}
					setPaused(false);
        		} else if (this.state.equals(GameStage.BUING_ROCKETS)){
            		SoundManager.getInstance().playSound(R.raw.click);
            		GameActivity.getInstance().onCloudSynced();
        		} else if (this.state.equals(GameStage.BUING_TIME)){
            		SoundManager.getInstance().playSound(R.raw.click);
            		GameActivity.getInstance().onSceneReady();
        		} else if (this.state.equals(GameStage.REPEAT_LEVEL)){
        			clearOverlays(surface, GameStage.NONE);
        			removeCells(surface, true);
        			setupCamera(surface);
        			loadLevel();
        			buildCells(surface);
        			setPaused(false);
        		} else if (this.state.equals(GameStage.EXITING)){
        			// Checked and cleared under the lock of requestExit and the "no" button.
        			synchronized (this) {
        				if (!exiting) {
        					return;
        				}
        				exiting = false;
        			}
            		// Yes on the quit dialog: the game-over screen replaces it, and the cubes,
            		// which the dialog had hidden, are released.
            		SoundManager.getInstance().playSound(R.raw.click);
            		clearOverlays(surface, GameStage.NONE);
            		showFinalResult(surface);
            		removeCells(surface, false);
        		} 
        	} else if (current.getActionId() == 21){
        		// No: on a rocket dialog it goes to repeatLevel, on a time dialog to exitArcade,
        		// on the repeat dialog it ends the run, and on the quit dialog it resumes play.
        		if (!this.state.equals(GameStage.USING_ROCKETS) && !this.state.equals(GameStage.BUING_ROCKETS)){
        			if (!this.state.equals(GameStage.USING_TIME) && !this.state.equals(GameStage.BUING_TIME)){
        				if (this.state.equals(GameStage.REPEAT_LEVEL)){
        					SoundManager.getInstance().playSound(R.raw.click);
        					clearOverlays(surface, GameStage.NONE);
        					removeCells(surface, false);
        					showFinalResult(surface);
        				} else if (this.state.equals(GameStage.EXITING)){
        					synchronized (this) {
        						if (exiting){
        							exiting = false;
        						} else {
        							return;
        						}
							}
        					SoundManager.getInstance().playSound(R.raw.click);
        					clearOverlays(surface, GameStage.NONE);
        					// The quit dialog hid the cubes through refreshCells, so they must be
        					// added back before play resumes.
        					addCellsToScene(surface);
        					setPaused(false);
        				}
        			} else {
        				this.exitArcade(surface);
        			}
        		} else {
        			this.repeatLevel(surface);
                }
        	}
    	}
	}

	/**
	 * Opens a yes/no dialog for newState, only from NONE. refreshCells swaps every cube for an
	 * unadded copy and removes the old one, so the board vanishes while the dialog shows. Every
	 * closing path must then call addCellsToScene to bring it back or removeCells to drop it.
	 * Panel text is drawn for the buy, use and repeat states.
	 */
	void setState(RenderSurface surface, GameStage newState) {
		if (this.state.equals(GameStage.NONE)){
			this.state = newState;
			this.refreshCells(surface);
            ObjectPool pool = ObjectPool.getInstance();
            Transform transform = pool.obtainTransform();
            Vector3f vector = pool.obtainVector();
            Bitmap source = TextureUtils.loadBitmap(R.raw.ok);
            // drawText may return a new bitmap. The source is recycled only when a different
            // bitmap came back, so the texture never holds a recycled one.
            Bitmap modified = TextureUtils.drawText(ResourceUtil.getString2(R.string.yes), source, 128, 128, 32, true, 0xFFFFFFFF);
            if (modified != source){
            	source.recycle();
            }
            BitmapTexture texture = new BitmapTexture(new Bitmap[]{modified}, new float[]{1.0f, 1.0f, 1.0f, 0.94f}, new float[]{0, 0, 0}, new float[]{0, 0, 0}, 2.5f, true);
            // The yes button sits left and the no button right, both at z 5, with
            // ShapeFactory.applyRotation receiving the camera so each cube is turned toward the
            // view.
            vector.set(-0.7f, -1.1f, 5.0f);
            buttons[0] = ShapeFactory.createCube(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
    				texture, 0.25f, false, 1);
            ShapeFactory.applyRotation(buttons[0], surface.getCamera(), vector);
            surface.enqueueAdd(buttons[0]);
        	source = TextureUtils.loadBitmap(R.raw.cancel);
            modified = TextureUtils.drawText(ResourceUtil.getString2(R.string.no), source, 128, 128, 32, true, 0xFFFFFFFF);
            if (modified != source){
            	source.recycle();
            }
            texture = new BitmapTexture(new Bitmap[]{modified}, new float[]{1.0f, 1.0f, 1.0f, 0.94f}, new float[]{0, 0, 0}, new float[]{0, 0, 0}, 2.5f, true);
            vector.set(0.7f, -1.1f, 5);
            buttons[1] = ShapeFactory.createCube(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
    				texture, 0.25f, false, 2);
            ShapeFactory.applyRotation(buttons[1], surface.getCamera(), vector);
            surface.enqueueAdd(buttons[1]);
            // Each branch resizes its panel image to 512 by 256 and draws three localized lines at
            // y 100, 136 and 160.
            if (this.state.equals(GameStage.BUING_ROCKETS)){
                source = TextureUtils.loadBitmap(R.raw.rlabel9);
                modified = TextureUtils.resizeBitmap(source, 512, 256);
                if (modified != source){
                	source.recycle();
                }
                String message = ResourceUtil.getString2(R.string.buyrockets1);
            	Rect bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 100, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.buyrockets2);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 136, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.buyrockets3);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 160, 22, 0XFFFFFFFF);
            	}
        	} else if (this.state.equals(GameStage.BUING_TIME)){
                source = TextureUtils.loadBitmap(R.raw.rlabel9);
                modified = TextureUtils.resizeBitmap(source, 512, 256);
                if (modified != source){
                	source.recycle();
                }
                String message = ResourceUtil.getString2(R.string.buytime1);
            	Rect bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 100, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.buytime2);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 136, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.buytime3);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 160, 22, 0XFFFFFFFF);
            	}
        	} else if (this.state.equals(GameStage.USING_ROCKETS)){
                source = TextureUtils.loadBitmap(R.raw.rlabel2);
                modified = TextureUtils.resizeBitmap(source, 512, 256);
                if (modified != source){
                	source.recycle();
                }
                String message = ResourceUtil.getString2(R.string.usestockrockets1);
            	Rect bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 100, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.usestockrockets2);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 136, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.usestockrockets3);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 160, 22, 0XFFFFFFFF);
            	}
        	} else if (this.state.equals(GameStage.USING_TIME)){
                source = TextureUtils.loadBitmap(R.raw.rlabel2);
                modified = TextureUtils.resizeBitmap(source, 512, 256);
                if (modified != source){
                	source.recycle();
                }
                String message = ResourceUtil.getString2(R.string.usestocktime1);
            	Rect bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 100, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.usestocktime2);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 136, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.usestocktime3);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 160, 22, 0XFFFFFFFF);
            	}
        	} else if (this.state.equals(GameStage.REPEAT_LEVEL)){
                source = TextureUtils.loadBitmap(R.raw.rlabel6);
                modified = TextureUtils.resizeBitmap(source, 512, 256);
                if (modified != source){
                	source.recycle();
                }
                String message = ResourceUtil.getString2(R.string.arcaderepeat1);
            	Rect bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 100, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.arcaderepeat2);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 136, 22, 0XFFFFFFFF);
            	}
        		message = ResourceUtil.getString2(R.string.arcaderepeat3);
            	bounds = TextureUtils.measureText(message, 22);
            	if (bounds != null){
            		int x = (int) ( (512 - bounds.width()) * 0.5f);
            		TextureUtils.drawTextOnto(message, modified, x, 160, 22, 0XFFFFFFFF);
            	}
        	}
    		// The panel is not enqueued; drawOverlay draws resultLabel directly.
    		texture = new BitmapTexture(new Bitmap[]{modified}, 
    				new float[]{1.0f, 1.0f, 1.0f, 1.0f}, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f}, 2.5f, true);
            vector.set(0, 0.4f, -6.0f); 
            resultLabel = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, vector, null), 
            		ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.4f, 1.3f, true);
            pool.release(vector);
            pool.release(transform);
		}
	}
	
    /**
     * Drops every cube and nulls the array. immediate selects enqueueRemove on the surface;
     * otherwise each item's own release runs, which is what the game-over paths use after a dialog
     * has hidden the cubes.
     */
    void removeCells(RenderSurface surface, boolean immediate){
        if (cells != null && cells.length > 0){
        	for (int n = 0; n < cells.length; n++){
        		CubeSlot mesh = cells[n];
        		if (mesh != null && mesh.effect != null){
                  	if (immediate){
                  		surface.enqueueRemove(mesh.effect);
                  	} else {
                  		mesh.effect.release(surface);
                  	}
                  	mesh.effect = null;
        		}
        		cells[n] = null;
    		}
            cells = null;
        }
	}
    
    // raises the colour of every cube next to the matched group
    private void boostNeighbours(ArrayList<CubeSlot> results, int kind){
    	// A member of the matched group goes into the worklist only on its own turn, so the members
    	// after the first, each next to an earlier one, rise with the group's neighbours; each cube
    	// is raised at most one step, and only if below the top colour 2.
    	ArrayList<CubeSlot> worklist = new ArrayList<CubeSlot>();
    	for (int m = 0; m < results.size(); m++){
    		CubeSlot mesh = results.get(m);
    		if (mesh != null){
    			worklist.add(mesh);
        		int [] array = CubeNeighbors.getNeighbors(mesh.index, kind);
        		if (array != null && array.length > 0){
        			for (int n = 0; n < array.length; n++){
        				CubeSlot nearby = cells[array[n]];
        				// Example: with group members A then B, a state-1 neighbour C of A becomes
        				// 2 and takes the top texture. If C is also next to B, it is already in
        				// the worklist and is not raised again. Neighbours already at state 2
        				// never change.
        				if (nearby != null && nearby.state < 2 && !worklist.contains(nearby)){
        					worklist.add(nearby);
        					Renderable drawable = nearby.effect.getDrawable();
        					if (drawable != null){
        						nearby.state = nearby.state + 1;
        						drawable.setModel(sprites[nearby.state]);
        					}
        				}
        			}
        		}
    		}
    	}
    	// Empties the worklist once every member of the group has been visited.
    	worklist.clear();
    }
    
    /**
     * Level file layout: kind byte, size byte, a count followed by that many cell bytes, then a
     * count followed by that many five-byte keys. On any read failure the error is logged and a
     * null or partly filled board is returned, which loadLevel treats as "keep the previous
     * counters".
     */
    private Board loadBoard(int index){
    	ObjectInputStream stream = null;
    	Board result = null;
    	try {
			// ObjectInputStream reads and checks a serialization stream header when it is
			// constructed, so each raw level file must begin with one, ahead of the bytes read
			// here.
			stream = new ObjectInputStream(GameActivity.getInstance().getResources().openRawResource(levelResources[index]));
			byte kind = stream.readByte();
			byte size = stream.readByte();
			result = new Board(this, kind, size);
			// Counts are signed bytes, so a count byte above 127 reads as negative and its loop
			// reads nothing; each list therefore holds at most 127 entries.
			byte count = stream.readByte();
			for (int n = 0; n < count; n++){
				byte value = stream.readByte();
				result.cells[n] = value;
			}
			count = stream.readByte();
			for (int n = 0; n < count; n++){
				FiveByteKey key = new FiveByteKey();
				key.readFrom(stream);
				result.entries.add(key);
			}
		} catch (Exception e){
			// The failure is only logged, and whatever result holds so far is returned.
			Log.d("ERROR", "Could not read file: " + levelResources[index] + "Exceptionmessage: " + e.getLocalizedMessage());
		} finally {
			try {
				stream.close();
			} catch (IOException e1) {
				Log.d("ERROR", "Could not close file: " + levelResources[index] + "Exceptionmessage: " + e1.getLocalizedMessage());
			}
		}
        return result;
    }
    
    /**
     * Closes the open dialog or result screen and sets nextState. The centre panel is released,
     * the yes and no buttons and every overlay leave the surface, and buttons 2 and 3 stay until
     * release. Cubes are not touched, so callers must restore or drop them.
     */
    private void clearOverlays(RenderSurface surface, GameStage nextState) {
    	if (resultLabel != null){
    		resultLabel.release(surface);
    		resultLabel = null;
    	}
    	if (buttons[0] != null){
    		surface.enqueueRemove(buttons[0]);
    		buttons[0] = null;
    	}
    	if (buttons[1] != null){
    		surface.enqueueRemove(buttons[1]);
    		buttons[1] = null;
    	}
		// Removing from the end keeps the indexes still to visit valid.
		int index = overlays.size() - 1;
		while (index > -1) {
			SceneItem node = overlays.remove(index);
			if (node != null) {
				surface.enqueueRemove(node);
			}
			index--;
		}
		this.state = nextState;
	}

	/**
	 * Picks the explosion sound by cleared count: 2 gives the small one, 3 or 4 the medium one,
	 * and 5 or more the large one. Above 6, for example 7, a random wow sound also plays 1100 ms
	 * later.
	 */
	private void playExplosion(int cleared){
		if (cleared < 3){
			SoundManager.getInstance().playSound(R.raw.explosion1);
		} else if (cleared < 5){
			SoundManager.getInstance().playSound(R.raw.explosion2);
		} else {
			SoundManager.getInstance().playSound(R.raw.explosion3);
		}
		if (cleared > 6){
			this.actors.add(new DelayedAction(new RandomWowSoundTask(this), 1100));
		}
	}
	
	/**
	 * Formats milliseconds as minutes and seconds with two-digit padding, dropping any remainder
	 * below a second: 65000 gives 01:05, 240000 gives 04:00 and 999 gives 00:00. Minutes of 100 or
	 * more print all their digits, and negative input gives 00:00 because both parts come out zero
	 * or below.
	 */
	private String formatTime(int time){
		int secs = time / 1000;
		int mins = secs / 60;
		secs = secs - (mins * 60);
		StringBuilder builder = new StringBuilder();
		if (mins > 0){
			if (mins < 10){
				builder.append("0").append(mins).append(":");
			} else {
				builder.append(mins).append(":");
			}
		} else {
			builder.append("00:");
		}
		if (secs > 0){
			if (secs < 10){
				builder.append("0").append(secs);
			} else {
				builder.append(secs);
			}
		} else {
			builder.append("00");
		}
		String message = builder.toString();
		if (message == null || message.length() == 0){
			message = "00:00";
		}
		return message;
	}
	
    /**
     * Time is up only when the main clock is at or below zero and the time depot cannot be used,
     * because it is locked or unlocked but empty. With the main clock at 0 and the depot unlocked
     * holding 30000, play continues.
     */
    private boolean isTimeUp(){
    	return (arcadeTimeLeft > 0) ? false :
    		(!this.timeUnlocked || (this.timeUnlocked && LevelManager.bestLevel <= 0));
    }
    
    /**
     * Frees the three cube textures of the previous level, then builds new ones: a base colour
     * tile per colour index (0, 1, 2) with a random pattern drawn in its centre 192x192 area.
     * Index order must match CubeSlot.state, which selects the sprite.
     */
    private void loadLevel(){
    	if (sprites != null){
        	// Each old texture is switched to own its bitmaps before onRelease runs, then the
        	// array is rebuilt.
        	sprites[0].setOwnsBitmaps(true);
        	sprites[0].onRelease();
        	sprites[1].setOwnsBitmaps(true);
        	sprites[1].onRelease();
        	sprites[2].setOwnsBitmaps(true);
        	sprites[2].onRelease();
            sprites = null;
    	}
    	sprites  = new BitmapTexture[3];
        float[] diffuse = new float[]{0.5f, 0.5f, 0.5f};
        float[] ambient = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        float[] specular  = new float[]{1.0f, 1.0f, 1.0f};
    	Bitmap base = TextureUtils.loadBitmap(R.raw.bp);
    	// The base is scaled to 256 pixels and the random pattern drawn at offset 32 with size
    	// 192, leaving a 32-pixel border on every side: 32 + 192 + 32 = 256.
    	Bitmap tile = TextureUtils.resizeBitmap(base, 256, 256);
    	Bitmap pattern = TextureUtils.loadBitmap(LevelManager.randomTexture());
    	TextureUtils.drawBitmapOnto(tile, pattern, 32, 32, 192, 192);
    	sprites[0] = new BitmapTexture(new Bitmap[]{tile}, 
    			ambient, diffuse, specular, 2.5f, false, true);
        diffuse = new float[]{0.5f, 0.5f, 0.5f};
        ambient = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        specular  = new float[]{1.0f, 1.0f, 1.0f};
    	base = TextureUtils.loadBitmap(R.raw.yp);
    	tile = TextureUtils.resizeBitmap(base, 256, 256);
    	pattern = TextureUtils.loadBitmap(LevelManager.randomTexture());
    	TextureUtils.drawBitmapOnto(tile, pattern, 32, 32, 192, 192);
    	sprites[1] = new BitmapTexture(new Bitmap[]{tile}, 
    			ambient, diffuse, specular, 2.5f, false, true);
        diffuse = new float[]{0.5f, 0.5f, 0.5f};
        ambient = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        specular  = new float[]{1.0f, 1.0f, 1.0f};
    	base = TextureUtils.loadBitmap(R.raw.rp);
    	tile = TextureUtils.resizeBitmap(base, 256, 256);
    	pattern = TextureUtils.loadBitmap(LevelManager.randomTexture());
    	TextureUtils.drawBitmapOnto(tile, pattern, 32, 32, 192, 192);
    	sprites[2] = new BitmapTexture(new Bitmap[]{tile}, 
    			ambient, diffuse, specular, 2.5f, false, true);
		// Set even when the board fails to load, so the level label repaints either way.
		levelChanged = true;
		board = loadBoard(levelIndex);
		// Only a loaded board resets the per-level counters. extraMoves and arcadeTimeLeft are
		// never touched here.
		if (board != null){
		    maxMoves = board.size;
		    movesLeft = maxMoves;
		    movesMade = 0;
		    bonusMoves = 0;
			elapsedMillis = 0;
			missilesChanged = true;
			// Entries are created on first load and kept on restarts and repeats, so a later
			// result overwrites the stars and time.
			if (levelProgress[levelIndex] == null){
				levelProgress[levelIndex] = new PlayerState();
				levelProgress[levelIndex].setShort((short) levelIndex);
			}
		}
    }
    
    /**
     * Sums weight * 1000 * stars over every stored result. For example, 3 stars at index 5 and 2
     * stars at index 40 give 2 * 1000 * 3 + 4 * 1000 * 2 = 14000.
     */
    private int computeScore(){
        int score = 0;
    	if (levelProgress != null && levelProgress.length > 0){
    		for (int n = 0; n < levelProgress.length; n++){
    			PlayerState result = levelProgress[n];
    			if (result != null){
    				score = score + (weightForLevel(n) * 1000 * result.getByte());
    			}
    		}
    	}
    	return score;
    }

	/**
	 * Builds the level-solved screen, only from NONE, and records the result. Stars come from
	 * movesMade against maxMoves: an equal count gives 3, one more gives 2, anything else gives 1.
	 * With maxMoves 4 and five launches on a weight-4 level, that is 2 stars and 4 * 1000 * 2 =
	 * 8000 points. The labels are not enqueued here; StarRewardTask receives them.
	 */
	final void showLevelResult(RenderSurface surface) {
		if (this.state.equals(GameStage.NONE)){
			this.state = GameStage.SHOWING_RESULT;
			ObjectPool pool = ObjectPool.getInstance();
			Transform transform = pool.obtainTransform();
			Vector3f translate = pool.obtainVector();
			Vector3f axis = pool.obtainVector();
			javax.vecmath.Quat4f scale = pool.obtainQuaternion();
			javax.vecmath.Quat4f temp = pool.obtainQuaternion();
	    	Bitmap bitmap = TextureUtils.loadBitmap(R.raw.rlabel2);
	    	Bitmap star = TextureUtils.resizeBitmap(bitmap, 512, 256);
	    	if (star != bitmap){
	    		bitmap.recycle();
	    	}
	    	bitmap = TextureUtils.loadBitmap(R.raw.dstar);
	    	Bitmap occluded = TextureUtils.loadBitmap(R.raw.rlabel2);
	    	Bitmap normal = TextureUtils.resizeBitmap(occluded, 512, 256);
	    	if (normal != occluded){
	    		occluded.recycle();
	    	}
            // The dstar image is drawn three times, 64 pixels wide, at x 128, 224 and 320, 96
            // pixels apart.
            TextureUtils.drawBitmapOnto(normal, bitmap, 128, 40, 64, 64);
            TextureUtils.drawBitmapOnto(normal, bitmap, 224, 40, 64, 64);
            TextureUtils.drawBitmapOnto(normal, bitmap, 320, 40, 64, 64);
            bitmap.recycle();
	    	String message = ResourceUtil.getString2(R.string.resolved);
	    	Rect bounds = TextureUtils.measureText(message, 22);
	    	if (bounds != null){
	    		int x = (int) ( (512 - bounds.width()) * 0.5f);
	    		TextureUtils.drawTextOnto(message, normal, x, 130, 22, 0XFFFFFFFF);
	    	}
	    	String number = ResourceUtil.getString2(R.string.levelsolvedarcade);
	    	// The '#' in the localized text becomes the launch count of this level.
	    	message = number.replace("#", Integer.toString(movesMade));
	    	bounds = TextureUtils.measureText(message, 22);
	    	if (bounds != null){
	    		int x = (int) ( (512 - bounds.width()) * 0.5f);
	    		TextureUtils.drawTextOnto(message, normal, x, 160, 22, 0XFFFFFFFF);
	    	}
	    	bitmap = normal;
    		BitmapTexture texture = new BitmapTexture(new Bitmap[]{bitmap}, 
    				new float[]{1.0f, 1.0f, 1.0f, 1.0f}, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f}, 2.5f, true);
            translate.set(0, 0.4f, -6.0f); 
            resultLabel = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, translate, null), 
            		ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.4f, 1.3f, true);
			bitmap = TextureUtils.loadBitmap(R.raw.rlabel3);
			Bitmap resultImage = null;
			int stars = 3;
			if (movesMade == maxMoves) {
				resultImage = TextureUtils.drawText(ResourceUtil.getString2(R.string.perfect), bitmap, 256, 256, 44, true, 0XFFFFFFFF);
			} else if (movesMade == maxMoves + 1) {
				stars = 2;
				resultImage = TextureUtils.drawText(ResourceUtil.getString2(R.string.amazing), bitmap, 256, 256, 44, true, 0XFFFFFFFF);
			} else {
				stars = 1;
				resultImage = TextureUtils.drawText(ResourceUtil.getString2(R.string.good), bitmap, 256, 256, 44, true, 0XFFFFFFFF);
			}
			if (resultImage != bitmap) {
				bitmap.recycle();
			}
			BitmapTexture texture2 = new BitmapTexture(new Bitmap[] { resultImage },	new float[] { 1.0f, 1.0f, 1.0f, 0.95f }, new float[] { 0.5f, 0.5f, 0.5f }, new float[] { 0.5f, 0.5f, 0.5f }, 2.5f, true);
			translate.set(-0.3f, 1.32f, -5); 
            SceneItem starLabel = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, translate, null), 
            		ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture2, 0.6f, 0.26f, true);
            axis.set(0, 0, 1);
            MatrixUtils.setFromAxisAngle(axis, 0.08f, temp);
            starLabel.getPosition().rotate(temp);
            overlays.add(starLabel);
	    	bitmap = TextureUtils.loadBitmap(R.raw.rlabel1);
	        normal = TextureUtils.resizeBitmap(bitmap, 128, 128);
	    	if (normal != bitmap){
	    		bitmap.recycle();
	    	}
	    	bitmap = TextureUtils.loadBitmap(R.raw.coin);
	    	String score = "0";
	    	bounds = TextureUtils.measureText(score, 24);
	    	// Centres the score text in the 96 pixels to the right of a 32-pixel inset, beside the
	    	// coin image.
	    	int x = 32 + (int) (0.5f * (96 - bounds.width()));
            TextureUtils.drawTextAndBitmapOnto(score, normal, x, 76, 24, Color.rgb(255, 244, 191), bitmap, 16, 32, 32, 64);
            bitmap.recycle();
    		texture2 = new BitmapTexture(new Bitmap[]{normal}, 
    				new float[]{1.0f, 1.0f, 1.0f, 0.95f}, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f}, 2.5f, true);
            translate.set(0, -0.4f, -5); 
            SceneItem scoreLabel = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, translate, null), 
            		ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture2, 0.7f, 0.3f, true);
            overlays.add(scoreLabel);
			// Overwrites any earlier result of this level, so a replay can lower the stored stars.
			levelProgress[levelIndex].setByte((byte) stars);
			levelProgress[levelIndex].setInt(this.elapsedMillis);
			int points = weightForLevel(levelIndex) * 1000 * stars;
			actors.add(new StarRewardTask(this, resultLabel, stars, scoreLabel, starLabel, points));
    		// GameActivity receives a 1-based level number along with the points and elapsed time.
    		GameActivity.getInstance().logArcadeResult(levelIndex + 1, points, this.elapsedMillis);
			pool.release(temp);
			pool.release(scale);
			pool.release(axis);
			pool.release(translate);
			pool.release(transform);
		}
	}

	/**
	 * Ends the run, only from NONE, and returns whether it acted. It pauses, frees the pause and
	 * refresh HUD buttons, adds back and refresh cubes in button slots 2 and 3, and enqueues the
	 * header and game-over panel. x first carries the header's text size (44, or 32 for the lowest
	 * tier) and is then reused as a horizontal position.
	 */
	final boolean showFinalResult(RenderSurface surface) {
		if (this.state.equals(GameStage.NONE)){
			this.setPaused(true);
			this.state = GameStage.SHOWING_FINAL_RESULT;
	    	if (pauseButton != null){
	    		pauseButton.release(surface);
	    		pauseButton = null;
	    	}
	    	if (refreshButton != null){
	    		refreshButton.release(surface);
	    		refreshButton = null;
	    	}
	    	ObjectPool pool = ObjectPool.getInstance();
			Transform transform = pool.obtainTransform();
            Vector3f vector = pool.obtainVector();
            Vector3f axis = pool.obtainVector();
            javax.vecmath.Quat4f temp = pool.obtainQuaternion();
            Bitmap bitmap = TextureUtils.loadBitmap(R.raw.back);
			BitmapTexture texture = new BitmapTexture(new Bitmap[]{bitmap}, new float[]{1.0f, 1.0f, 1.0f, 0.94f}, new float[]{0, 0, 0}, new float[]{0, 0, 0}, 2.5f, true);
            vector.set(-0.7f, -1.1f, 5);
            buttons[2] = ShapeFactory.createCube(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
    				texture, 0.25f, false, 1);
            ShapeFactory.applyRotation(buttons[2], surface.getCamera(), vector);
            surface.enqueueAdd(buttons[2]); 
            bitmap = TextureUtils.loadBitmap(R.raw.refresh);
            BounceTexture bounce = new BounceTexture(new Bitmap[]{bitmap}, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 
    				new float[]{0, 0, 0, 0.0333f}, new float[]{0, 0, 0}, new float[]{0, 0, 0}, 2.5f, -1, true);
            vector.set(0.7f, -1.1f, 5);
            buttons[3] = ShapeFactory.createCube(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), 
    				bounce, 0.25f, false, 2);
            ShapeFactory.applyRotation(buttons[3], surface.getCamera(), vector);
    		// The refresh button's bounce is restarted.
    		bounce.reset();
            surface.enqueueAdd(buttons[3]);
			int x = 44;
			String text;
			// Header tier by how far the run got: past index 62 the weight-4 levels are behind it,
			// past 44 comes next, and past 17 the weight-2 levels are done. At levelIndex 20, for
			// example, the third header is chosen.
			if (levelIndex > 62){
				text = ResourceUtil.getString2(R.string.perfect);
			} else if (levelIndex > 44){
				text = ResourceUtil.getString2(R.string.amazing);
			} else if (levelIndex > 17){
				text = ResourceUtil.getString2(R.string.good);
			} else {
				text = ResourceUtil.getString2(R.string.comeon);
				x = 32;
			}
			Bitmap label = TextureUtils.loadBitmap(R.raw.rlabel3);
			bitmap = TextureUtils.drawText(text, label, 256, 256, x, true, 0xFFFFFFFF);
			if (bitmap != label){
				label.recycle();
			}
    		texture = new BitmapTexture(new Bitmap[]{bitmap}, 
    				new float[]{1.0f, 1.0f, 1.0f, 1.0f}, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f}, 2.5f, true);
            vector.set(-0.3f, 1.2f, -5); 
            SceneItem header = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, vector, null), 
            		ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 0.7f, 0.3f, true);
            axis.set(0, 0, 1);
            MatrixUtils.setFromAxisAngle(axis, 0.08f, temp);
            header.getPosition().rotate(temp);
            overlays.add(header);
            surface.enqueueAdd(header);
	    	Bitmap frame = TextureUtils.loadBitmap(R.raw.rlabel10);
	        bitmap = TextureUtils.resizeBitmap(frame, 512, 256);
	        if (bitmap != frame){
	        	frame.recycle();
	        }
	        text = "Game Over";
	    	Rect bounds = TextureUtils.measureText(text, 44);
	    	if (bounds != null){
	    		x = (int) ( (512 - bounds.width()) * 0.5f);
	    		TextureUtils.drawTextOnto(text, bitmap, x, 100, 44, 0xFFFFFFFF);
	    	}
			// levelIndex below 2 selects the first finish text and any other value the second,
			// with '#' replaced by levelIndex.
			if (levelIndex < 2){
				text = ResourceUtil.getString2(R.string.arcadefinish1).replace("#", Integer.toString(levelIndex));
			} else {
				text = ResourceUtil.getString2(R.string.arcadefinish2).replace("#", Integer.toString(levelIndex));
			}
	    	bounds = TextureUtils.measureText(text, 20);
    		x = (int) ( (512 - bounds.width()) * 0.5f);
    		TextureUtils.drawTextOnto(text, bitmap, x, 140, 20, 0xFFFFFFFF);
	    	// The score line totals every stored level result through computeScore.
	    	text = "Score: " + Integer.toString(computeScore());
	    	bounds = TextureUtils.measureText(text, 28);
    		x = (int) ( (512 - bounds.width()) * 0.5f);
    		TextureUtils.drawTextOnto(text, bitmap, x, 180, 28, 0xFFFFFFFF);
    		texture = new BitmapTexture(new Bitmap[]{bitmap}, 
    				new float[]{1.0f, 1.0f, 1.0f, 1.0f}, new float[]{0.5f, 0.5f, 0.5f}, new float[]{0.5f, 0.5f, 0.5f}, 2.5f, true);
            vector.set(0, 0.4f, -6.0f); 
            SceneItem decal = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, vector, null), 
            		ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.4f, 1.3f, true);
            overlays.add(decal);
            surface.enqueueAdd(decal);
            SparkEmitter spark = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 1.5f, 0.8f, 0.02f, 0.06f, 4, 0.1f);
            vector.set(0.0f, 0.3f, -5.0f);
			spark.emit(surface, vector);
        	actors.add(spark);
			pool.release(temp);
			pool.release(axis);
			pool.release(vector);
			pool.release(transform);
			return true;
		}
		return false;
	}
	
	/**
	 * Swaps each cube for a fresh copy from rebuildCell and removes the old item without adding
	 * the copy, so the board stays hidden until addCellsToScene runs. setState and requestExit
	 * call it when a dialog opens.
	 */
	private void refreshCells(RenderSurface surface){
        if (cells != null && cells.length > 0){
        	ObjectPool pool = ObjectPool.getInstance();
        	Transform transform = pool.obtainTransform();
        	Vector3f vec = pool.obtainVector();
    		for (int n = 0; n < cells.length; n++){
        		CubeSlot mesh = cells[n];
        		if (mesh != null && mesh.effect != null){
        			SceneItem replacement = rebuildCell(mesh.effect, mesh.state, vec, transform);
        			surface.enqueueRemove(mesh.effect);
        			mesh.effect = replacement;
        		}
    		}
    		pool.release(vec);
    		pool.release(transform);
        }
	}

	/**
	 * Enqueues every remaining cube item; used when a dialog closes back into play.
	 */
	private void addCellsToScene(RenderSurface surface){
		if (cells != null){
    		for (int n = 0; n < cells.length; n++){
    			CubeSlot mesh = cells[n];
    			if (mesh != null && mesh.effect != null){
    				surface.enqueueAdd(mesh.effect);
    			}
    		}
		}
	}
	
	/**
	 * Places the board's cubes 2 units apart and centred, with an offset of k - 1 for board kind
	 * k. Kind 3 maps key (0, 2, 1) to x -2, y 2, z 0, and kind 5 spans -4 to 4 on each axis. The z
	 * value is negated, so keys with a larger z sit farther from the camera. board must be loaded,
	 * and each key's index must fall inside cells.
	 */
	private void buildCells(RenderSurface surface){
    	ObjectPool pool = ObjectPool.getInstance();
    	Vector3f vec = pool.obtainVector();
    	vec.set(0, 0, 0);
        Transform transform = pool.obtainTransform();
        Shader textured = ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED);
        float moveXBy = vec.x;
        float moveYBy = vec.y;
        float moveZBy = vec.z;
		if (board.kind == 5){
			moveXBy = vec.x - 4;
			moveYBy = vec.y - 4;
			moveZBy = vec.z + 4;
		} else if (board.kind == 4){
			moveXBy = vec.x - 3;
			moveYBy = vec.y - 3;
			moveZBy = vec.z + 3;
		} else if (board.kind == 3){
			moveXBy = vec.x - 2;
			moveYBy = vec.y - 2;
			moveZBy = vec.z + 2;
		}  else if (board.kind == 2){
			moveXBy = vec.x - 1;
			moveYBy = vec.y - 1;
			moveZBy = vec.z + 1;
		}
		ArrayList<FiveByteKey> elements = board.entries;
		if (elements != null){
			int size = board.kind;
			// number of slots reserved for a board of this edge length
			if (size != 1){
				// Worked sizes: kind 2 reserves 8 slots, kind 3 reserves 27 - 1 = 26, kind 4
				// reserves 64 - 4 = 60 and kind 5 reserves 125 - 9 = 116.
				size = size * (size * size) - (size - 2) * (size - 2);
			}
			cells = new CubeSlot[size];
			for (int n = 0; n < elements.size(); n++){
				FiveByteKey key = elements.get(n);
				if (key != null){
	    			vec.set((2 * key.x) + moveXBy, (2 * key.y) + moveYBy, (2 * key.z - moveZBy) * -1.0f);
	    			// transform is reassigned to whatever applyTransform returns, and that object
	    			// goes back to the pool at the end.
	    			transform = MatrixUtils.applyTransform(transform, vec, null);
	        		// Every cube gets mass 1 and the textured Phong shader, and its item is
	        		// enqueued at once.
	        		cells[key.index] = createSlot(textured, transform, key.index, key.state, 1);
	        		surface.enqueueAdd(cells[key.index].effect);
				}
			}
		}
		pool.release(vec);
		pool.release(transform);
	}

	/**
	 * Reloads the render-side state of everything this node draws. Each HUD model calls onUnload
	 * and takes its shader again from ShaderHelper. The three cube textures call onUnload and are
	 * set again on each cube by state, with any state other than 0 or 1 taking the top texture.
	 * Live spark emitters refresh.
	 */
	@Override
	public void reset() {
        if (background != null){
            background.getDrawable().getModel().onUnload();
            background.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
        }
        if (levelText != null){
            levelText.getDrawable().getModel().onUnload();
            levelText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
        if (pauseButton != null){
            pauseButton.getDrawable().getModel().onUnload();
            pauseButton.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
    	if (refreshButton != null){
            refreshButton.getDrawable().getModel().onUnload();
            refreshButton.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
    	if (resultLabel != null){
            resultLabel.getDrawable().getModel().onUnload();
            resultLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
        if (timeText != null){
            timeText.getDrawable().getModel().onUnload();
            timeText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
		if (timeBonusText != null){
            timeBonusText.getDrawable().getModel().onUnload();
            timeBonusText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
		}
        if (scoreText != null){
            scoreText.getDrawable().getModel().onUnload();
            scoreText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
        if (missilesText != null){
            missilesText.getDrawable().getModel().onUnload();
            missilesText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
        if (depotText != null){
            depotText.getDrawable().getModel().onUnload();
            depotText.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
        }
        if (sprites != null){
        	sprites[0].onUnload();
        	sprites[1].onUnload();
        	sprites[2].onUnload();
        }
        if (cells != null){
        	for (int n = 0; n < cells.length; n++){
        		CubeSlot mesh = cells[n];
        		if (mesh != null && mesh.effect != null){
        			if (mesh.state == 0){
        				mesh.effect.getDrawable().setModel(sprites[0]);
        			} else if (mesh.state == 1){
        				mesh.effect.getDrawable().setModel(sprites[1]);
        			} else {
        				mesh.effect.getDrawable().setModel(sprites[2]);
        			}
        		}
    		}
        }
    	int index = actors.size() - 1;
		while (index > -1) {
			Group effect = actors.get(index);
			if (!effect.isFinished() && effect instanceof SparkEmitter){
				((SparkEmitter)effect).refreshSparks();
			}
			index--;
		}
	}

	/**
	 * Only restarts the tick baseline. The clocks move in drawOverlay, which charges time once at
	 * least 1000 ms have passed since the latest restart.
	 */
	@Override
	public void advance(long timeMillis) {
        lastTickMillis = System.currentTimeMillis();
	}

	/**
	 * Builds the camera, skybox, HUD labels and the cubes of the loaded board, then starts the
	 * 240000 ms clock and counts a play of the current level. It relies on loadLevel having
	 * created levelProgress for levelIndex, which happens only when that board loaded.
	 */
	@Override
	public void initialize(RenderSurface surface) {
        setupCamera(surface);
        // Each colour channel of the skybox tint is drawn at random from 0.7 to 1.0, with alpha
        // fixed at 1.
        background = ShapeFactory.createSkybox(surface, new float [] {0.7f + (0.3f * (float) Math.random()), 0.7f + (0.3f * (float) Math.random()), 0.7f + (0.3f * (float) Math.random()), 1.0f});
        ObjectPool pool = ObjectPool.getInstance();
        Vector3f vector = pool.obtainVector();
        vector.set(1.0f, 1.0f, 0.0f);
        actors.add(new OrbitEffect(background, vector, 180));
        Vector3f translate = pool.obtainVector();
        Transform transform = pool.obtainTransform();
        // Four slots: dialogs fill 0 and 1, and showFinalResult fills 2 and 3.
        buttons = new SceneItem[4];
        Bitmap source = null;
        Bitmap modified = null;
        BounceTexture texture = null;
        int x;
        float[] specular = new float[] { 0.5f, 0.5f, 0.5f };
        
        // rockets depot
    	translate.set(5.2f, -2.0f, -9.5f);
    	source = LevelManager.rocketLabel;
    	modified = TextureUtils.resizeBitmap(source, 128, 128);
    	String text = ResourceUtil.getString2(R.string.depot);
    	Rect bounds = TextureUtils.measureText(text, 20);
    	// A green badge marks the rocket depot as unlocked and a grey one as locked; drawOverlay
    	// draws the same badge again whenever rocketsChanged is set.
    	Bitmap badge = rocketsUnlocked ? TextureUtils.loadBitmap(R.raw.greencircle) : TextureUtils.loadBitmap(R.raw.greycircle);
		TextureUtils.drawTextAndBitmapOnto(text, modified, (int)(0.5f * (128 - bounds.width())) + 4, 50, 20, Color.rgb(64, 0, 0), badge, 96, 48, 16, 32);
		badge.recycle();
		text = Integer.toString(LevelManager.currentLevel);
		bounds = TextureUtils.measureText(text, 22);
        x = (int) ( (128 - bounds.width()) * 0.5f);
		TextureUtils.drawTextOnto(text, modified, x, 88, 22, Color.rgb(64, 0, 0));
		float[] ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		float[] diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		texture =  new BounceTexture(new Bitmap[]{modified}, 
				ambient, new float[]{0, 0, 0, 0.0244f}, diffuse, specular, 1f, -1, true);
		transform = MatrixUtils.applyTransform(transform, translate, null);
        depotText = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture,
    			1f, 0.5f, true);
        
        // missiles text
    	translate.set(5.2f, -3.0f, -10);
    	source = LevelManager.rocketLabel;
    	modified = TextureUtils.resizeBitmap(source, 128, 128);
    	text = ResourceUtil.getString2(R.string.missiles);
    	bounds = TextureUtils.measureText(text, 19);
        x = 4 + (int) ( (128 - bounds.width()) * 0.5f);
		TextureUtils.drawTextOnto(text, modified, x, 50, 19, Color.rgb(64, 0, 0));
		// Shows movesLeft / (bonusMoves + extraMoves); a size-4 board with a full reserve starts
		// at 4 / 5.
		text = (new StringBuilder(String.valueOf(movesLeft))).append(" / ").append(Integer.toString(bonusMoves + extraMoves)).toString();
		bounds = TextureUtils.measureText(text, 22);
        x = (int) ( (128 - bounds.width()) * 0.5f);
		TextureUtils.drawTextOnto(text, modified, x, 88, 22, Color.rgb(64, 0, 0));
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		texture =  new BounceTexture(new Bitmap[]{modified}, 
				ambient, new float[]{0, 0, 0, 0.0244f}, diffuse, specular, 1f, -1, true);
		transform = MatrixUtils.applyTransform(transform, translate, null);
		missilesText = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture,
    			1.4f, 0.7f, true);
                
        // time depot
    	translate.set(-5.2f, -2.0f, -9.5f);
    	source = LevelManager.timeLabel;
    	modified = TextureUtils.resizeBitmap(source, 128, 128);
    	text = ResourceUtil.getString2(R.string.depot);
    	bounds = TextureUtils.measureText(text, 20);
    	badge = timeUnlocked ? TextureUtils.loadBitmap(R.raw.greencircle) : TextureUtils.loadBitmap(R.raw.greycircle);
		TextureUtils.drawTextAndBitmapOnto(text, modified, (int)(0.5f * (128 - bounds.width())) + 4, 50, 20, 0xFFFFFFFF, badge, 96, 48, 16, 32);
		badge.recycle();
		// The time depot shows LevelManager.bestLevel as milliseconds formatted as minutes and
		// seconds.
		text = formatTime(LevelManager.bestLevel);
		bounds = TextureUtils.measureText(text, 22);
        x = (int) ( (128 - bounds.width()) * 0.5f);
		TextureUtils.drawTextOnto(text, modified, x, 88, 22, 0xFFFFFFFF);
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		texture =  new BounceTexture(new Bitmap[]{modified}, 
				ambient, new float[]{0, 0, 0, 0.0244f}, diffuse, specular, 1f, -1, true);
		transform = MatrixUtils.applyTransform(transform, translate, null);
        timeBonusText = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture,
    			1f, 0.5f, true);
        
        // time amount label
    	translate.set(-5.2f, -3.0f, -10);
    	source = LevelManager.timeLabel;
    	modified = TextureUtils.resizeBitmap(source, 128, 128);
        text = ResourceUtil.getString2(R.string.time);
    	bounds = TextureUtils.measureText(text, 20);
        x = 4 + (int) ( (128 - bounds.width()) * 0.5f);
		TextureUtils.drawTextOnto(text, modified, x, 50, 20, 0xFFFFFFFF);
        // The main clock label starts at 04:00, matching the 240000 set below, with its text at a
        // fixed x of 42.
        text = formatTime(240000);
        x = 42;
		TextureUtils.drawTextOnto(text, modified, x, 88, 22, 0xFFFFFFFF);
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		texture =  new BounceTexture(new Bitmap[]{modified}, 
				ambient, new float[]{0, 0, 0, 0.0333f}, diffuse, specular, 1f, -1, true);
		transform = MatrixUtils.applyTransform(transform, translate, null);
		timeText = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture,
    			1.4f, 0.7f, true);
        
        // pause
    	translate.set(-5.8f, 0.5f, -10);
        source = TextureUtils.loadBitmap(R.raw.pause);
        source  = TextureUtils.resizeBitmap(source, 64, 64);
		transform = MatrixUtils.applyTransform(transform, translate, null);
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		texture =  new BounceTexture(new Bitmap[]{source}, 
				ambient, new float[]{0, 0, 0, 0.0333f}, diffuse, specular, 1f, -1, true);
        pauseButton = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture,
    			0.5f, 0.5f, true);
                
        // refresh
    	translate.set(5.8f, 0.5f, -10);
        source = TextureUtils.loadBitmap(R.raw.refresh);
        source  = TextureUtils.resizeBitmap(source, 64, 64);
		transform = MatrixUtils.applyTransform(transform, translate, null);
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		texture =  new BounceTexture(new Bitmap[]{source}, 
				ambient, new float[]{0, 0, 0, 0.0333f}, diffuse, specular, 1f, -1, true);
        refreshButton = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture,
    			0.5f, 0.5f, true);
                
        // level
    	translate.set(-5.2f, 3.0f, -10);
    	source = LevelManager.levelLabel;
    	modified = TextureUtils.resizeBitmap(source, 128, 128);
    	text = Integer.toString(levelIndex + 1);
    	bounds = TextureUtils.measureText(text, 22);
        x = (int) ( (128 - bounds.width()) * 0.5f);
		TextureUtils.drawTextOnto(text, modified, x, 88, 22, Color.rgb(255, 244, 191));
		transform = MatrixUtils.applyTransform(transform, translate, null);
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		BitmapTexture plainTexture =  new BitmapTexture(new Bitmap[]{modified}, 
				ambient, diffuse, specular, 1, true);
        levelText = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), plainTexture,
    			1.4f, 0.7f, true);
                
        // score
    	translate.set(5.2f, 3.0f, -10);
    	source = LevelManager.scoreLabel;
    	modified = TextureUtils.resizeBitmap(source, 128, 128);
    	text = Integer.toString(0);
        x = 60;
        // The score text shrinks with its length: size 22 below six characters, then 18 - 2 *
        // (length - 6), so 6 characters give 18 and 8 give 14.
        TextureUtils.drawTextOnto(text, modified, x, 88, text.length() < 6 ? 22 : 18 - (2 * (text.length() - 6)), Color.rgb(255, 244, 191));
		transform = MatrixUtils.applyTransform(transform, translate, null);
		ambient = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
		diffuse = new float[]{0.5f * ambient[0], 0.5f * ambient[1], 0.5f * ambient[2]};
		plainTexture =  new BitmapTexture(new Bitmap[]{modified}, 
				ambient, diffuse, specular, 1, true);
        scoreText = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), plainTexture,
    			1.4f, 0.7f, true);
                
        // sparkle beside the score
        SparkEmitter emitter = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 0.1f, 0.1f, 0.03f, 0.09f, 3, 0.1f);
        translate.set(4.3f, 2.9f, -10);
        emitter.emit(surface, translate);
        actors.add(emitter);
    	buildCells(surface);
    	arcadeTimeLeft = 240000;
		lastTickMillis = System.currentTimeMillis();
		PlayerState progress = levelProgress[levelIndex];
		// Counts this start as one more play of the level.
		progress.setPlayCount((byte) (progress.getPlayCount() + 1));
		pool.release(translate);
		pool.release(transform);
    }
	
    /**
     * Starts a particle burst at distance units back along unit from from, writing the shifted
     * point into from itself, so the caller's vector is changed. The remaining values pass
     * straight to ParticleBurst, and attach sets it anchored.
     */
    public void spawnParticles(RenderSurface surface, byte colorIndex, Vector3f from, Vector3f unit, 
            float distance, float minSpeed, float spread, int count, int lifetimeMillis, float size, boolean attach){
    	from.x = from.x - (unit.x * distance);
    	from.y = from.y - (unit.y * distance);
    	from.z = from.z - (unit.z * distance);
        ParticleBurst spark = new ParticleBurst(ShaderHelper.getProgram(ShaderType.PARTICLES), 
        		colorIndex, minSpeed, spread, count, lifetimeMillis, size);
        spark.setAnchored(attach);
        spark.emit(surface, from);
        actors.add(spark);
    }

	/**
	 * Draws only the skybox. Cubes and buttons are drawn as scene items, and the HUD is drawn by
	 * drawOverlay.
	 */
	@Override
	public void draw(RenderSurface surface, Camera camera) {
		if (background != null){
			background.drawWithShader(surface, camera, null);
		}
	}
	
	/**
	 * Only runs when scored is set and an origin is given; the coin flies from just below and in
	 * front of the origin to the score label and then runs the time bonus task.
	 */
	public void spawnCoin(RenderSurface surface, SceneItem labelNode, SceneItem origin, boolean scored) {
		if (scored && origin != null) {
			ObjectPool pool = ObjectPool.getInstance();
			Vector3f position = pool.obtainVector();
			Transform transform = pool.obtainTransform();
			SceneItem[] nodes = new SceneItem[1];
			Bitmap bitmap = TextureUtils.loadBitmap(R.raw.coin);
			BitmapTexture texture = new BitmapTexture(new Bitmap[] { bitmap }, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.5f, 0.5f, 0.5f }, new float[] { 0.5f, 0.5f, 0.5f }, 1.5f, true);
			origin.getPosition().getTranslation(position);
			// The coin starts 0.4 left of, 0.8 below and 2 nearer than the origin's position.
			position.x += -0.4f;
			position.y += -0.8f;
			position.z += 2.0f;
			nodes[0] = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, position, null), ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 0.14f, 0.14f, false);
			// The coin flies to the score label at speed factor 0.92 with the coins sound, and
			// TimeBonusTask runs when it arrives.
			actors.add(new CubeDropAnimation(surface, this, nodes, this.scoreText, 0.92f, R.raw.coins1, new TimeBonusTask(this, origin, surface)));
			SoundManager.getInstance().playSound(R.raw.shortmissile);
			pool.release(transform);
			pool.release(position);
		}
	}
	
	/**
	 * Hit-tests the HUD against a pick ray, in live play only. While paused, only the pause button
	 * answers, so play can always resume; the depot and refresh hits need an unpaused game. Each
	 * target is a flat box at the label's position, 2 by 1 for the depots and 1.1 by 1.1 for the
	 * buttons.
	 */
	@Override
	public void setPickRay(Vector3f origin, Vector3f direction) {
		if (this.state.equals(GameStage.NONE)){
			ObjectPool pool = ObjectPool.getInstance();
			Vector3f testPoint = pool.obtainVector();
			Vector3f testMin = pool.obtainVector();
			Vector3f testMax = pool.obtainVector();
			Vector3f point = pool.obtainVector();
			if (!paused){
				if (this.depotText != null){
					depotText.getPosition().getTranslation(testPoint);
					testMin.set(testPoint.x - 1.0f, testPoint.y - 0.5f, testPoint.z);
					testMax.set(testPoint.x + 1.0f, testPoint.y + 0.5f, testPoint.z);
					if (com.bulletphysics.linearmath.AabbUtil2.rayAabb(origin, direction, testMin, testMax, new float[]{1.0f}, point)){
						// The rocket depot toggles at once, and its pulse carries id 0, so
						// handleButton does nothing further.
						rocketsUnlocked = !rocketsUnlocked;
						rocketsChanged = true;
						actors.add(new PulseAnimator(0, depotText));
						SoundManager.getInstance().playSound(R.raw.tic2);
					}
				}
				if (this.timeBonusText != null){
					timeBonusText.getPosition().getTranslation(testPoint);
					testMin.set(testPoint.x - 1.0f, testPoint.y - 0.5f, testPoint.z);
					testMax.set(testPoint.x + 1.0f, testPoint.y + 0.5f, testPoint.z);
					if (com.bulletphysics.linearmath.AabbUtil2.rayAabb(origin, direction, testMin, testMax, new float[]{1.0f}, point)){
						// The time depot only pulses here, with id 25; handleButton toggles it
						// when the pulse finishes.
						actors.add(new PulseAnimator(25, timeBonusText));
						SoundManager.getInstance().playSound(R.raw.tic2);
					}
				}
	            if (this.refreshButton != null){
	            	refreshButton.getPosition().getTranslation(testPoint);
	                testMin.set(testPoint.x - 0.55f, testPoint.y - 0.55f, testPoint.z);
	                testMax.set(testPoint.x + 0.55f, testPoint.y + 0.55f, testPoint.z);
	                if (com.bulletphysics.linearmath.AabbUtil2.rayAabb(origin, direction, testMin, testMax, new float[]{1.0f}, point)){
	                	// Restart also waits for its pulse; id 24 reloads the level in
	                	// handleButton.
	                	actors.add(new PulseAnimator(24, refreshButton));
	            		SoundManager.getInstance().playSound(R.raw.tic2);
					}
	            }
			}
            if (this.pauseButton != null){
            	pauseButton.getPosition().getTranslation(testPoint);
                testMin.set(testPoint.x - 0.55f, testPoint.y - 0.55f, testPoint.z);
                testMax.set(testPoint.x + 0.55f, testPoint.y + 0.55f, testPoint.z);
                if (com.bulletphysics.linearmath.AabbUtil2.rayAabb(origin, direction, testMin, testMax, new float[]{1.0f}, point)) {
                	// Pause toggles at once, and pauseChanged tells drawOverlay to swap the icon.
                	setPaused(!paused);
    				pauseChanged = true;
                	actors.add(new PulseAnimator(0, pauseButton));
            		SoundManager.getInstance().playSound(R.raw.tic2);
				}
            }
			pool.release(testPoint);
			pool.release(testMin);
			pool.release(testMax);
			pool.release(point);
		}
	}

	/**
	 * Resuming resets the tick baseline, so time spent paused is not charged to either clock.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused){
			this.lastTickMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Maps a tapped physics body to one of the four buttons and starts a pulse carrying its action
	 * id; the action runs only once updateGroups sees the pulse finished. Returns whether a button
	 * was hit.
	 */
	@Override
	public boolean handleEvent(RenderSurface surface, com.bulletphysics.collision.dispatch.CollisionObject event) {
		if (buttons != null && event != null){
			if (buttons[0] != null && event.equals(((DynamicBody)buttons[0].getPosition()).getRigidBody())){
				this.actors.add(new PulseAnimator(20, buttons[0]));
				return true;
			} else if (buttons[1] != null && event.equals(((DynamicBody)buttons[1].getPosition()).getRigidBody())){
				this.actors.add(new PulseAnimator(21, buttons[1]));
				return true;
			} else if (buttons[2] != null && event.equals(((DynamicBody)buttons[2].getPosition()).getRigidBody())){
				this.actors.add(new PulseAnimator(22, buttons[2]));
				return true;
			} else if (buttons[3] != null && event.equals(((DynamicBody)buttons[3].getPosition()).getRigidBody())){
				this.actors.add(new PulseAnimator(23, buttons[3]));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handles a tap on a cube body. A cube at state 0 or 1 moves one colour up and a cube at state
	 * 2 is removed. A group of the tapped cube's old state with more than two entries, the tapped
	 * cube included, raises its neighbours, and at state 2 the whole group goes. Returns true on a
	 * cube hit, false otherwise.
	 */
	@Override
	public boolean handleEventAt(RenderSurface surface, com.bulletphysics.collision.dispatch.CollisionObject event, Vector3f hitPoint, Vector3f direction) {
		if (event != null && cells != null) {
			for (int n = 0; n < cells.length; n++) {
				CubeSlot mesh = cells[n];
				if (mesh != null && mesh.effect != null && event.equals(((DynamicBody)mesh.effect.getPosition()).getRigidBody())) {
					int cleared = 0;
					boolean bonus = false;
					ObjectPool pool = ObjectPool.getInstance();
					if (mesh.state == 0) {
						Renderable effect = mesh.effect.getDrawable();
						if (effect != null) {
							effect.setModel(sprites[1]);
							mesh.state = 1;
							// The burst starts 0.2 back along the camera's forward vector from the
							// hit point.
							spawnParticles(surface, (byte) 0, hitPoint, surface.getCamera().getForward(), 0.2f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
							ArrayList<CubeSlot> array = findConnected(mesh, 0, board.kind);
							if (array != null && array.size() > 2) {
								boostNeighbours(array, board.kind);
								Vector3f position = pool.obtainVector();
								Vector3f pos = pool.obtainVector();
								pos.set(surface.getCamera().getForward());
								pos.negate();
								// Each member's burst starts 3.464 opposite the camera forward
								// vector, and spawnParticles moves it 2 more the same way, for
								// 5.464 in total toward the camera.
								pos.scale(3.464f);
								for (int m = 0; m < array.size(); m++) {
									CubeSlot other = array.get(m);
									if (other != null && other.effect != null) {
										other.effect.getPosition().getTranslation(position);
										position.add(pos);
										spawnParticles(surface, (byte) 0, position, surface.getCamera().getForward(), 2.0f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
									}
								}
								pool.release(pos);
								pool.release(position);
							}
							// cleared is the list size plus one. A tapped cube with two matching
							// neighbours gives 3 + 1 = 4, which plays the medium explosion.
							cleared = array.size() + 1;
						}
					} else if (mesh.state == 1) {
						Renderable effect = mesh.effect.getDrawable();
						if (effect != null) {
							effect.setModel(sprites[2]);
							mesh.state = 2;
							spawnParticles(surface, (byte) 1, hitPoint, surface.getCamera().getForward(), 0.2f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
							ArrayList<CubeSlot> array = findConnected(mesh, 1, board.kind);
							if (array != null && array.size() > 2) {
								boostNeighbours(array, board.kind);
								Vector3f position = pool.obtainVector();
								Vector3f pos = pool.obtainVector();
								pos.set(surface.getCamera().getForward());
								pos.negate();
								pos.scale(3.464f);
								for (int m = 0; m < array.size(); m++) {
									CubeSlot other = array.get(m);
									if (other != null && other.effect != null) {
										other.effect.getPosition().getTranslation(position);
										position.add(pos);
										spawnParticles(surface, (byte) 1, position, surface.getCamera().getForward(), 2.0f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
									}
								}
								pool.release(pos);
								pool.release(position);
							}
							cleared = array.size() + 1;
						}
					} else {
						surface.enqueueRemove(mesh.effect);
						spawnParticles(surface, (byte) 2, hitPoint, surface.getCamera().getForward(), 0.2f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
						// The slot is emptied before the search, but findConnected still starts
						// from this cube, so it heads the list.
						cells[n] = null;
						ArrayList<CubeSlot> array = findConnected(mesh, 2, board.kind);
						if (array != null && array.size() > 2) {
							boostNeighbours(array, board.kind);
							Vector3f position = pool.obtainVector();
							Vector3f pos = pool.obtainVector();
							pos.set(surface.getCamera().getForward());
							pos.negate();
							pos.scale(3.464f);
							for (int m = 0; m < array.size(); m++) {
								CubeSlot other = array.get(m);
								// The tapped cube was already removed above; its index equals n, so
								// it is skipped here.
								if (other != null && other.effect != null && other.index != n) {
									cells[other.index] = null;
									other.effect.getPosition().getTranslation(position);
									surface.enqueueRemove(other.effect);
									position.add(pos);
									spawnParticles(surface, (byte) 2, position, surface.getCamera().getForward(), 2.0f, 3.0f, 3.2f, 4, 1250, 0.4f, false);
								}
							}
							pool.release(pos);
							pool.release(position);
						}
						cleared = array.size() + 1;
						// Only a state-2 removal with a returned group of 17 or more (17 + 1 = 18)
						// earns the rocket bonus.
						if (cleared >= 18){
							bonus = true;
						}
					}
					this.playExplosion(cleared);
					// The board is solved when every slot is null.
					boolean isEmpty = true;
					if (cells != null) {
						for (int m = 0; m < cells.length; m++) {
							if (cells[m] != null) {
								isEmpty = false;
								break;
							}
						}
					}
					if (isEmpty){
						// Board cleared with a bonus: a small rocket icon flies to the missiles
						// label, and LevelAdvanceTask runs when it arrives.
						if (bonus){
							Vector3f position = pool.obtainVector();
							Transform iconTransform = pool.obtainTransform();
							Bitmap bitmap = TextureUtils.loadBitmap(R.raw.rocket);
							BitmapTexture texture = new BitmapTexture(new Bitmap[] { bitmap }, 
									new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, 
									new float[] { 0.5f, 0.5f, 0.5f }, 
									new float[] { 0.5f, 0.5f, 0.5f }, 1.5f, true);
							position.x = -0.4f;
							position.y = 0.8f;
							position.z = -4.0f;
							SceneItem icon = ShapeFactory.createImposter(MatrixUtils.applyTransform(iconTransform, position, null), ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 
									texture, 0.20f, 0.20f, false);
							this.actors.add(new CubeDropAnimation(surface, this, new SceneItem[] {icon}, this.missilesText, 1.2f, R.raw.rocketbonus, new LevelAdvanceTask(this, surface)));
							SoundManager.getInstance().playSound(R.raw.shortmissile);
							pool.release(iconTransform);
							pool.release(position);
						} else {
							// Another level remains, so play pauses and ProcessPieceTask runs
							// after 1200 ms. On the last level, CheckPieceTask runs after the same
							// delay without a pause.
							if (levelIndex < levelResources.length - 1){ 
								this.setPaused(true);
								this.actors.add(new DelayedAction(new ProcessPieceTask(this, surface), 1200));
							} else {
								this.actors.add(new DelayedAction(new CheckPieceTask(this, surface), 1200));
							}
						}
					} else if (bonus){ 
						Vector3f position = pool.obtainVector();
						Transform iconTransform = pool.obtainTransform();
						Bitmap bitmap = TextureUtils.loadBitmap(R.raw.rocket);
						BitmapTexture texture = new BitmapTexture(new Bitmap[] { bitmap }, 
								new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, 
								new float[] { 0.5f, 0.5f, 0.5f }, 
								new float[] { 0.5f, 0.5f, 0.5f }, 1.5f, true);
						position.x = -0.4f;
						position.y = 0.8f;
						position.z = -4.0f;
						SceneItem icon = ShapeFactory.createImposter(MatrixUtils.applyTransform(iconTransform, position, null), ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 
								texture, 0.3f, 0.3f, false);
						this.actors.add(new CubeDropAnimation(surface, this, new SceneItem[] {icon}, this.missilesText, 1.2f, R.raw.rocketbonus, new IncrementCounterTask(this)));
						SoundManager.getInstance().playSound(R.raw.shortmissile);
						pool.release(iconTransform);
						pool.release(position);
					} else if (movesLeft + bonusMoves + extraMoves == 0){
						if (LevelManager.currentLevel > 0){
							if (!rocketsUnlocked){
								this.setPaused(true);
								this.actors.add(new DelayedAction(new UseRocketsTask(this, surface), 1200));
							}
						} else {
							this.setPaused(true);
							this.actors.add(new DelayedAction(new BuyRocketsTask(this, surface), 1200));
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tears everything down. If the run's score beats LevelManager.arcadeBestScore it is stored
	 * there and GameActivity is asked to submit scores. Then actor items, overlays, all four
	 * buttons and cubes leave the surface, every HUD item and the skybox are released, and the
	 * cube textures are freed.
	 */
	@Override
	public void release(RenderSurface surface) {
		int score = computeScore();
		if (score > LevelManager.arcadeBestScore){
			LevelManager.arcadeBestScore = score;
			GameActivity.getInstance().submitScores();
		}
		int index = actors.size() - 1;
		while (index > -1) {
			// collectItems gives each actor's remaining items so that none stays on the surface.
			Group group = actors.remove(index);
			if (group != null) {
				List<SceneItem> items = group.collectItems(surface);
				if (items != null) {
					for (int n = 0; n < items.size(); n++) {
						surface.enqueueRemove(items.get(n));
					}
					items.clear();
				}
			}
			index--;
		}
		index = overlays.size() - 1;
		while (index > -1) {
			SceneItem node = overlays.remove(index);
			if (node != null) {
				surface.enqueueRemove(node);
			}
			index--;
		}
		if (buttons != null) {
			for (int n = 0; n < buttons.length; n++) {
				SceneItem node = buttons[n];
				if (node != null) {
					surface.enqueueRemove(node);
				}
			}
			buttons = null;
		}
		if (cells != null){
    		for (int n = 0; n < cells.length; n++){
    			CubeSlot mesh = cells[n];
    			if (mesh != null && mesh.effect != null){
    				surface.enqueueRemove(mesh.effect);
    			}
    		}
    		cells = null;
		}
        if (resultLabel != null){
            resultLabel.release(surface);
            resultLabel = null;
        }
		if (levelText != null) {
			levelText.release(surface);
			levelText = null;
		}
    	if (pauseButton != null){
    		pauseButton.release(surface);
    		pauseButton = null;
    	}
    	if (refreshButton != null){
    		refreshButton.release(surface);
    		refreshButton = null;
    	}
		if (timeText != null) {
			timeText.release(surface);
			timeText = null;
		}
        if (missilesText != null){
            missilesText.release(surface);
            missilesText = null;
        }
        if (timeBonusText != null){
        	timeBonusText.release(surface);
            timeBonusText = null;
        }
		if (depotText != null) {
			depotText.release(surface);
			depotText = null;
		}
		if (scoreText != null) {
			scoreText.release(surface);
			scoreText = null;
		}
		if (background != null){
			background.release(surface);
			background = null;
		}
        if (sprites != null){
        	sprites[0].setOwnsBitmaps(true);
        	sprites[0].onRelease();
        	sprites[1].setOwnsBitmaps(true);
        	sprites[1].onRelease();
        	sprites[2].setOwnsBitmaps(true);
        	sprites[2].onRelease();
            sprites = null;
        }
	}

	/**
	 * Draws the HUD each frame and runs both clocks. A label repaints its bitmap only when its
	 * Changed flag is set, and each repaint ends with model.onUnload. Timed effects and
	 * EffectManager draw after the labels.
	 */
	@Override
	public void drawOverlay(RenderSurface surface, Camera camera) {
		if (levelText != null) {
			if (levelChanged){
	    		Model model = levelText.getDrawable().getModel();
	    		if (model != null){
	    			Bitmap[] bitmaps = model.getBitmaps();
	    			if (bitmaps != null && bitmaps.length > 0){
	    				String message = Integer.toString(levelIndex + 1);
	    				Rect bounds = TextureUtils.measureText(message, 22);
	    		        int x = (int) ( (128 - bounds.width()) * 0.5f);
	    				// The whole 128-pixel label is drawn again from LevelManager.levelLabel
	    				// together with the new number.
	    				TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], x, 88, 22, 
	    						Color.rgb(255, 244, 191), LevelManager.levelLabel, 0, 0, 128, 128);
	    		        model.onUnload();
	    			}
	    		}
				levelChanged = false;
			}
			this.levelText.drawWithShader(surface, camera, null);
		}
	    if (pauseButton != null){
			if (pauseChanged){
				Model model = pauseButton.getDrawable().getModel();
				if (model != null){
					Bitmap[] bitmaps = model.getBitmaps();
					if (bitmaps != null && bitmaps.length > 0){
						// While paused, the button shows the fort image and bounces; unpaused, it
						// shows the pause image and stops.
						if (paused){
							Bitmap bitmap = TextureUtils.loadBitmap(R.raw.fort);
                            TextureUtils.drawBitmapOnto(bitmaps[0], bitmap, 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
                            bitmap.recycle();
                            ((BounceTexture)model).reset();
						} else {
							Bitmap bitmap = TextureUtils.loadBitmap(R.raw.pause);
                            TextureUtils.drawBitmapOnto(bitmaps[0], bitmap, 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
                            bitmap.recycle();
                            ((BounceTexture)model).stop();
						}
						model.onUnload();
					}
				}
				pauseChanged = false;
			}
			this.pauseButton.drawWithShader(surface, camera, null);
		}
		if (refreshButton != null){
			this.refreshButton.drawWithShader(surface, camera, null);
		}
    	if (resultLabel != null){
			this.resultLabel.drawWithShader(surface, camera, null);
    	}
		if (timeText != null){
			// The main clock runs only when not paused, with time left, and with no quit dialog
			// open.
			if (!paused && arcadeTimeLeft > 0 && !exiting){
				long millis = System.currentTimeMillis();
				long interval = millis - lastTickMillis;
				// Time is charged in whole intervals of at least one second. An interval of 1030
				// ms takes 1030 off the clock and adds 1030 to elapsedMillis.
				if (interval >= 1000){
					arcadeTimeLeft = arcadeTimeLeft - (int)interval;
					lastTickMillis = millis;
					timeChanged = true;
					elapsedMillis = elapsedMillis + (int)interval;
				}
				if (timeChanged) {
					Model model = timeText.getDrawable().getModel();
					if (model != null){
						int color = 0;
						// Label colour by time left: green above 96 s, olive above 48 s, dark
						// olive above 24 s, and dark red below that.
						if (arcadeTimeLeft > 96000){
							color = Color.rgb(0, 128, 0);
						} else if (arcadeTimeLeft > 48000){
							color = Color.rgb(128, 128, 0);
						} else if (arcadeTimeLeft > 24000){
							color = Color.rgb(64, 64, 0);
						} else {
							// In the last 24 seconds, each repaint restarts the bounce if it
							// stopped and plays the time sound; repaints come once per tick, about
							// once a second.
							color = Color.rgb(64, 0, 0);
							if (this.timeText != null){
								BounceTexture texture = (BounceTexture) (this.timeText.getDrawable().getModel());
								if (!texture.isAnimating()){
									texture.reset();
								}
							}
			        		SoundManager.getInstance().playSound(R.raw.time);
						}
						Bitmap[] bitmaps = model.getBitmaps();
						if (bitmaps != null && bitmaps.length > 0){
							String message = formatTime(arcadeTimeLeft);
		    				TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], 42, 88, 22, color, LevelManager.timeLabel, 0, 0, 128, 128);
		    			    message = ResourceUtil.getString2(R.string.time);
		    				Rect bounds = TextureUtils.measureText(message, 20);
		    		        int x = (int) ( (128 - bounds.width()) * 0.5f);
		    		        x = 4 + x;
		    				TextureUtils.drawTextOnto(message, bitmaps[0], x, 50, 20, color);
			    			model.onUnload();
						}
					}
					timeChanged = false;
				}
				// Runs once: the clock is set to 0, so the enclosing check fails from the next
				// frame on.
				if (arcadeTimeLeft < 1000){
					arcadeTimeLeft = 0;
					if (timeText != null){
						BounceTexture texture = (BounceTexture) (timeText.getDrawable().getModel());
						if (texture.isAnimating()){
							texture.stop();
						}
					}
					// With time in the depot but the depot locked, play pauses and the use-time
					// dialog follows. With time in the depot and the depot unlocked, nothing
					// happens here and the depot block below starts draining. With the depot
					// empty, the buy-time dialog follows.
					if (LevelManager.bestLevel > 0){
						if (!timeUnlocked){
							this.setPaused(true);
							this.actors.add(new DelayedAction(new UsingTimeTask(this, surface), 1200));
						}
					} else {
						this.setPaused(true);
						this.actors.add(new DelayedAction(new BuyTimeTask(this, surface), 1200));
					}
				}
			}
			this.timeText.drawWithShader(surface, camera, null);
		}
		if (this.timeBonusText != null) {
			boolean changed = timeBonusChanged;
			// The depot drains only after the main clock is spent, sharing the same tick baseline,
			// so only one clock moves at a time.
			if (!paused && arcadeTimeLeft <= 0 && !exiting && timeUnlocked && LevelManager.bestLevel > 0){
				long millis = System.currentTimeMillis();
				long interval = millis - lastTickMillis;
				if (interval >= 1000){
					LevelManager.bestLevel = LevelManager.bestLevel - (int)interval;
					lastTickMillis = millis;
					elapsedMillis = elapsedMillis + (int)interval;
					changed = true;
				}
				// Once the depot drops below a second, it is zeroed and play pauses for the
				// delayed buy-time task; it then no longer qualifies for draining.
				if (LevelManager.bestLevel < 1000){
					LevelManager.bestLevel = 0;
					if (this.timeBonusText != null){
						BounceTexture texture = (BounceTexture) (this.timeBonusText.getDrawable().getModel());
						if (texture.isAnimating()){
							texture.stop();
						}
					}
					this.setPaused(true);
					this.actors.add(new DelayedAction(new BuyTimeDelayTask(this, surface), 1200));
				}
			}
			// Repaints on a tick or a toggle, with the same colour thresholds as the main clock;
			// the bounce restarts only while the depot still holds time.
			if (changed){
				int color = 0;
				if (LevelManager.bestLevel > 96000){
					color = Color.rgb(0, 128, 0);
				} else if (LevelManager.bestLevel > 48000){
					color = Color.rgb(128, 128, 0);
				} else if (LevelManager.bestLevel > 24000){
					color = Color.rgb(64, 64, 0);
				} else {
					color = Color.rgb(64, 0, 0);
					if (this.timeBonusText != null && LevelManager.bestLevel > 0){
						BounceTexture texture = (BounceTexture) (this.timeBonusText.getDrawable().getModel());
						if (!texture.isAnimating()){
							texture.reset();
						}
					}
	        		SoundManager.getInstance().playSound(R.raw.time);
				}
				Model model = timeBonusText.getDrawable().getModel();
				Bitmap[] bitmaps = model.getBitmaps();
				if (bitmaps != null && bitmaps.length > 0){
					String message = formatTime(LevelManager.bestLevel);
    				TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], 42, 88, 22, color, LevelManager.timeLabel, 0, 0, 128, 128);
	    			message = ResourceUtil.getString2(R.string.depot);
	    			Rect bounds = TextureUtils.measureText(message, 20);
	    			Bitmap badge = timeUnlocked ? TextureUtils.loadBitmap(R.raw.greencircle) : TextureUtils.loadBitmap(R.raw.greycircle);
	        		TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], (int) ((128 - bounds.width()) * 0.5f) + 4, 50, 20, color, badge, 96, 48, 16, 32);
	    			badge.recycle();
					model.onUnload();
				}
				timeBonusChanged = false;
			}
			this.timeBonusText.drawWithShader(surface, camera, null);
		}
        if (missilesText != null){
			boolean changed = missilesChanged;
    		if (missilesChanged){
        		Model model = missilesText.getDrawable().getModel();
        		if (model != null){
	    			Bitmap[] bitmaps = model.getBitmaps();
					if (bitmaps != null && bitmaps.length > 0){
						String message = new StringBuilder(String.valueOf(movesLeft)).append(" / ").append(Integer.toString(bonusMoves + extraMoves)).toString();
						Rect bounds = TextureUtils.measureText(message, 22);
				        int x = (int) ( (128 - bounds.width()) * 0.5f);
						TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], x, 88, 22, 
								Color.rgb(64, 0, 0), LevelManager.rocketLabel, 0, 0, 128, 128);
						message = ResourceUtil.getString2(R.string.missiles);
						bounds = TextureUtils.measureText(message, 20);
				        x = (int) ( (128 - bounds.width()) * 0.5f);
				        x = 4 + x;
						TextureUtils.drawTextOnto(message, bitmaps[0], x, 50, 20, Color.rgb(64, 0, 0));
		    			model.onUnload();
					}
        		}
				missilesChanged = false;
    		}
    		// The bounce stops whenever EffectManager is idle. Otherwise, a bounce that has
    		// stopped restarts only on a frame when the label changed.
    		BounceTexture effect = ((BounceTexture)missilesText.getDrawable().getModel());
    		if (EffectManager.getInstance().isIdle()){
	    		if (effect.isAnimating()){
	    			effect.stop();
	    		}
    		} else {
	    		if (!effect.isAnimating() && changed){
	    			effect.reset();
	    		}
    		}
			missilesText.drawWithShader(surface, camera, null);
		}
    	if (depotText != null){
			boolean changed = rocketsChanged;
    		if (rocketsChanged){
        		Model model = depotText.getDrawable().getModel();
				if (model != null){
	    			Bitmap[] bitmaps = model.getBitmaps();
	    			if (bitmaps != null && bitmaps.length > 0){
	    				String message = Integer.toString(LevelManager.currentLevel);
	    				Rect bounds = TextureUtils.measureText(message, 22);
	    		        int x = (int) ( (128 - bounds.width()) * 0.5f);
	    				TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], x, 88, 22, 
	    						Color.rgb(64, 0, 0), LevelManager.rocketLabel, 0, 0, 128, 128);
	    		        message = ResourceUtil.getString2(R.string.depot);
		    			bounds = TextureUtils.measureText(message, 20);
		    			Bitmap badge = rocketsUnlocked ? TextureUtils.loadBitmap(R.raw.greencircle) : TextureUtils.loadBitmap(R.raw.greycircle);
		        		TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], (int) ((128 - bounds.width()) * 0.5f) + 4, 50, 20, 
		        				Color.rgb(64, 0, 0), badge, 96, 48, 16, 32);
		    			badge.recycle();
	    				model.onUnload();
	    			}
				}
				rocketsChanged = false;
    		}
			BounceTexture effect = ((BounceTexture)depotText.getDrawable().getModel());
    		if (EffectManager.getInstance().isIdle()){
	    		if (effect.isAnimating()){
	    			effect.stop();
	    		}
    		} else {
				// The depot bounces only when it is actually being spent: all counters empty and
				// rockets unlocked.
				if (!effect.isAnimating() && changed && movesLeft + bonusMoves + extraMoves == 0 && rocketsUnlocked){
	    			effect.reset();
	    		}
    		}
			depotText.drawWithShader(surface, camera, null);
		}
		if (scoreText != null) {
			if (scoreChanged){
	    		Model model = scoreText.getDrawable().getModel();
				if (model != null){
	    			Bitmap[] bitmaps = model.getBitmaps();
	    			if (bitmaps != null && bitmaps.length > 0){
	    				int score = computeScore();
	    				String message = Integer.toString(score);
	    		        // The score is drawn at x 60 when it is 0 and at x 44 otherwise, with the
	    		        // same length-based size as in initialize.
	    		        TextureUtils.drawTextAndBitmapOnto(message, bitmaps[0], score == 0 ? 60 : 44, 88, message.length() < 6 ? 22 : 18 - (2 * (message.length() - 6)), 
	    		        		Color.rgb(255, 244, 191), LevelManager.scoreLabel, 0, 0, 128, 128);
	    		        model.onUnload();
	    			}
				}
				scoreChanged = false;
			}
			this.scoreText.drawWithShader(surface, camera, null);
		}
    	// Walking backwards from the current last index skips actors added while drawing this
    	// frame.
    	int index = actors.size() - 1;
		while (index > -1) {
			Group effect = actors.get(index);
			if (!effect.isFinished() && effect instanceof TimedEffect){
				((TimedEffect)effect).draw(surface, camera);
			}
			index--;
		}
		EffectManager.getInstance().updateAndDraw(surface, camera, this);
	}

	/**
	 * Refuses taps while paused, during any dialog, when time is up, during the quit dialog, and
	 * when every missile counter is empty unless rockets are unlocked with a positive depot. For
	 * example, all counters at 0, rockets unlocked and a depot of 3 still accepts taps; with a
	 * depot of 0 it refuses.
	 */
	@Override
	public boolean acceptsInput() {
		return (paused || !this.state.equals(GameStage.NONE) || 
				(movesLeft + bonusMoves + extraMoves <= 0 && !(this.rocketsUnlocked && LevelManager.currentLevel > 0))
				|| isTimeUp() || exiting) ? false : true;
	}

	/**
	 * Spends one missile from the first non-empty counter in order movesLeft, bonusMoves,
	 * extraMoves, then the depot if rocketsUnlocked. With counters 0, 0 and 5, extraMoves drops to
	 * 4.
	 */
	@Override
	public void onMissileLaunched() {
		if (movesLeft > 0){
			movesLeft--;
			missilesChanged = true;
		} else if (bonusMoves > 0){
			bonusMoves--;
			missilesChanged = true;
	    } else if (extraMoves > 0){
			extraMoves--;
			missilesChanged = true;
        } else if (this.rocketsUnlocked){
            LevelManager.currentLevel--;
			rocketsChanged = true;
        }
        // Counts the launch even when no counter could pay for it.
        movesMade++;
	}

	/**
	 * Draws unfinished actors and removes finished ones, enqueuing removal of their items. A
	 * finished PulseAnimator keeps its button and is held back instead. Its action runs only after
	 * the loop, so handleButton may change actors safely; when several pulses finish on one frame,
	 * only the one at the lowest index acts.
	 */
	@Override
	public void updateGroups(RenderSurface surface) {
		PulseAnimator pending = null;
		int index = this.actors.size() - 1;
		while (index > -1) {
			Group effect = actors.get(index);
			if (effect.isFinished()) {
				if (actors.remove(effect)){
					// a finished pulse carries the button action to run
					if (effect instanceof PulseAnimator){
						pending = (PulseAnimator) effect;
					} else {
						List<SceneItem> items = effect.getItems();
						if (items != null){
							for (int n = 0; n < items.size(); n++){
								surface.enqueueRemove(items.get(n));
							}
						}
					}
				}
			} else {
				effect.draw(surface);
			}
			index--;
		}
		handleButton(surface, pending);
	}

	/**
	 * Advances to the next entry of levelResources without bounds checks, so callers must make
	 * sure one exists. It clears the result screen, resets the camera, reloads textures and board,
	 * rebuilds the cubes and resumes play; the main clock continues.
	 */
	public void nextLevel(RenderSurface surface) {
		this.timeChanged = true; 
		this.missilesChanged = true;
		this.timeBonusChanged = true;
		clearOverlays(surface, GameStage.NONE);
		levelIndex++;
		setupCamera(surface);
		loadLevel();
        buildCells(surface);
		setPaused(false);
	}

	/**
	 * Toggles the quit dialog. A second request while it is open closes it and restores the cubes.
	 * On the game-over screen it acts like the back button, and during any other dialog it does
	 * nothing. The lock lets only one caller switch exiting on; the dialog is built after the lock
	 * is released.
	 */
	public void requestExit(RenderSurface surface) {
		synchronized (this) {
			if (exiting){
				clearOverlays(surface, GameStage.NONE);
				addCellsToScene(surface);
				exiting = false;
				return;
			} else if (this.state.equals(GameStage.SHOWING_FINAL_RESULT)){
				surface.onEvent(0);
				return;
			} else if (!this.state.equals(GameStage.NONE)) {
				return;
			} else {
				exiting = true;
			}
		}
		this.state = GameStage.EXITING;
		// Hides the board while the quit dialog shows; every path that closes the dialog restores
		// the cubes or drops them.
		refreshCells(surface);
		ObjectPool pool = ObjectPool.getInstance();
		Transform transform = pool.obtainTransform();
		Vector3f vector = pool.obtainVector();
		Bitmap source = TextureUtils.loadBitmap(R.raw.ok);
		Bitmap modified = TextureUtils.drawText(ResourceUtil.getString2(R.string.yes), source, 128, 128, 32, true, 0xFFFFFFFF);
		if (modified != source) {
			source.recycle();
		}
		BitmapTexture texture = new BitmapTexture(new Bitmap[] { modified }, new float[] { 1.0f, 1.0f, 1.0f, 0.94f }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 }, 2.5f, true);
		vector.set(-0.7f, -1.1f, 5);
		buttons[0] = ShapeFactory.createCube(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 0.25f, false, 1);
		ShapeFactory.applyRotation(buttons[0], surface.getCamera(), vector);
		surface.enqueueAdd(buttons[0]);
		source = TextureUtils.loadBitmap(R.raw.cancel);
		modified = TextureUtils.drawText(ResourceUtil.getString2(R.string.no), source, 128, 128, 32, true, 0xFFFFFFFF);
		if (modified != source) {
			source.recycle();
		}
		texture = new BitmapTexture(new Bitmap[] { modified }, new float[] { 1.0f, 1.0f, 1.0f, 0.94f }, new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 }, 2.5f, true);
		vector.set(0.7f, -1.1f, 5);
		buttons[1] = ShapeFactory.createCube(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), texture, 0.25f, false, 2);
		ShapeFactory.applyRotation(buttons[1], surface.getCamera(), vector);
		surface.enqueueAdd(buttons[1]);
		source = TextureUtils.loadBitmap(R.raw.rlabel8);
		modified = TextureUtils.resizeBitmap(source, 512, 256);
		if (modified != source) {
			source.recycle();
		}
		String message = ResourceUtil.getString2(R.string.quitarcade);
		Rect bounds = TextureUtils.measureText(message, 22);
		if (bounds != null) {
			int x = (int) ((512 - bounds.width()) * 0.5f);
			TextureUtils.drawTextOnto(message, modified, x, 128, 22, 0XFFFFFFFF);
		}
		texture = new BitmapTexture(new Bitmap[] { modified }, new float[] { 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.5f, 0.5f, 0.5f }, new float[] { 0.5f, 0.5f, 0.5f }, 2.5f, true);
		vector.set(0, 0.4f, -6.0f);
		resultLabel = ShapeFactory.createImposter(MatrixUtils.applyTransform(transform, vector, null), ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), texture, 2.4f, 1.3f, true);
		pool.release(vector);
		pool.release(transform);
	}

	/**
	 * Puts the camera at (1, -1, 25) looking at the origin with y up, so boards centred by
	 * buildCells fill the view.
	 */
	protected void setupCamera(RenderSurface surface) {
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f cameraPos = pool.obtainVector();
		cameraPos.set(1.0f, -1, 25.0f);
		Vector3f upVector = pool.obtainVector();
		upVector.set(0, 1.0f, 0);
		Vector3f lookAtPos = pool.obtainVector();
		lookAtPos.set(0, 0, 0);
		surface.getCamera().lookAt(cameraPos, upVector, lookAtPos);
		pool.release(cameraPos);
		pool.release(upVector);
		pool.release(lookAtPos);
	}

	/**
	 * Closes the dialog, restores the hidden cubes, unlocks the rocket depot and resumes play.
	 */
	public void useRockets(RenderSurface surface) {
		clearOverlays(surface, GameStage.NONE);
		addCellsToScene(surface);
		rocketsUnlocked = true;
		rocketsChanged = true;
		setPaused(false);
	}

	/**
	 * With time left, offers to repeat the level: clearOverlays resets state to NONE, which
	 * setState needs before it opens the repeat dialog. Without time left, the run ends.
	 */
	public void repeatLevel(RenderSurface surface) {
		if (arcadeTimeLeft > 0){
			clearOverlays(surface, GameStage.NONE);
			this.setState(surface, GameStage.REPEAT_LEVEL);
		} else {
			SoundManager.getInstance().playSound(R.raw.click);
			clearOverlays(surface, GameStage.NONE);
			removeCells(surface, false);
			showFinalResult(surface);
		}
	}

	/**
	 * Closes the dialog, restores the hidden cubes, unlocks the time depot so it drains in
	 * drawOverlay, and resumes play.
	 */
	public void useTime(RenderSurface surface) {
		clearOverlays(surface, GameStage.NONE);
		addCellsToScene(surface);
		this.timeUnlocked = true;
		this.timeBonusChanged = true;
		setPaused(false);
	}

	/**
	 * Ends the run: clearOverlays returns state to NONE so that showFinalResult can act, and the
	 * hidden cubes are released.
	 */
	public void exitArcade(RenderSurface surface) {
		SoundManager.getInstance().playSound(R.raw.click);
		clearOverlays(surface, GameStage.NONE);
		removeCells(surface, false);
		showFinalResult(surface);
	}
}
