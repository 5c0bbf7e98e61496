/*
 * Fires missiles at a list of cell indices one at a time. After a start delay (250 ms by default),
 * each draw either launches the next waiting target or advances the missile in flight, and the
 * volley finishes once nothing is left to fire or fly. Only one Missile exists at a time, held in
 * currentMissile.
 */
package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Fires a line of missiles towards a certain place, one after the other
 * 
 * 
 */
public class MissileVolley extends Group {

	private CubeLevel launcher;
	/**
	 * Cell indices passed to CubeLevel.getCellNode; states is indexed the same way.
	 */
	private byte[] targets;
	private Missile currentMissile; 
	// per target: 0 = pending, 1 = in flight, 2 = done
	private byte[] states;
	private long deadline;
	
	public MissileVolley(CubeLevel launcher, byte[] targets){
		this(launcher, targets, 250);
	}

	public MissileVolley(CubeLevel launcher, byte[] targets, int millis) {
		super(null);
		this.launcher = launcher;
		this.targets = targets;
		this.states = new byte[targets.length];
		for(int i=0; i<states.length; i++)
			states[i] = 0;
		deadline = System.currentTimeMillis() + millis;
		setPending(true);
	}
	
	/**
	 * Leaves currentMissile unchanged when the cell has no node or body.
	 */
	private void launchMissile(RenderSurface canvas, int index){
		SceneItem target = launcher.getCellNode(targets[index]);
		if(target != null){
			BodyBase body = target.getPosition();
			if(body != null){
				// calculate direction vector to target
				ObjectPool pool = ObjectPool.getInstance();
				// Unit vector from the target's translation towards the world origin.
				Vector3f targetPos = body.getTranslation(pool.obtainVector());
				targetPos.negate();
				targetPos.normalize();

				Vector3f missileDir = pool.obtainVector();
				Vector3f camDir = canvas.getCamera().getForward();
				missileDir.cross(camDir, targetPos);
				float tilt = (float)Math.acos(camDir.dot(targetPos));
				// A rotation axis is used only when forward and that vector are not near parallel
				// and the angle passes the tilt threshold. Otherwise the missile starts armed and
				// missileDir goes back to the pool.
				if(missileDir.lengthSquared() > 0.0001f && Math.abs(tilt) > 0.0558f){
					missileDir.normalize();
					currentMissile = new Missile(target, missileDir, tilt, launcher); 
				}else{
					currentMissile = new Missile(target, launcher);
					pool.release(missileDir);
				}
				
				// An aimed Missile owns missileDir and releaseDirection returns it.
				pool.release(targetPos);
			}
		}
	}
	
	@Override
	public List<SceneItem> collectItems(RenderSurface canvas) {
		setFinished(true);
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
		if(!isFinished()){
			if(isPending()){
				long elapsed = System.currentTimeMillis() - deadline;
				if(elapsed > 0){
					setPending(false);
				}
			}else{
				boolean finished = true;
				// Example with targets {5, 9}: one frame sets states[0] to 1 and launches. Later
				// frames draw that missile until it finishes, then states[0] becomes 2 and the
				// loop continues, launching 9 in the same frame.
				for(int i=0; i<states.length; i++){
					if(states[i] != 2){
						if(states[i] != 1){
							states[i] = 1;
							launchMissile(canvas, i);
							finished = false;
							break;
						}else{
							// A target at 1 with no missile (the launch found nothing) is passed
							// over, so it never blocks the volley.
							if(currentMissile != null){
								currentMissile.draw(canvas);
								if(currentMissile.isFinished()){
									states[i] = 2;
									currentMissile.releaseDirection();
									currentMissile = null;
									continue;
								}
								finished = false;
								break;
							}
						}
					}
				}
				if(finished)
					setFinished(true);
			}
		}
	}
}
