/*
 * Drives one missile strike on a scene node through its draw calls. An aimed missile first turns
 * the camera in small steps about its direction until the remaining tilt drops under a threshold,
 * then arms. An unaimed one starts armed. Once armed it asks EffectManager to spawn the projectile
 * from near the camera towards the node, retrying each frame until the manager is idle, and
 * finishes a fixed time after launch.
 */
package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.EffectManager;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.audio.SoundManager;

import java.util.List;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

class Missile extends Group {

	SceneItem node;
	Vector3f direction;
	boolean armed;
	long lastTime;
	boolean launched;
	float tilt;
	CubeLevel owner;
	
	public Missile(SceneItem node, CubeLevel parent){
		super(null);
		this.node = node;
		owner = parent;
		armed = true;
		launched = false;
		lastTime = System.currentTimeMillis();
		setPending(true);
	}
	
	/**
	 * Aimed form: holds direction, a pooled vector the volley releases later, and the tilt in
	 * radians the camera still has to turn.
	 */
	public Missile(SceneItem node, Vector3f direction, float tilt, CubeLevel parent) {
		super(null);
		this.node = node;
		owner = parent;
		this.direction = direction;
		this.tilt = tilt;
		armed = false;
		launched = false;
		lastTime = System.currentTimeMillis();
		setPending(true);
	}

	@Override
	public List<SceneItem> collectItems(RenderSurface canvas) {
		return null;
	}

	/**
	 * Returns the direction, if any, to the pool without clearing the field.
	 */
	public void releaseDirection(){
		if(direction != null)
			ObjectPool.getInstance().release(direction);
	}
	
	@Override
	public void draw(RenderSurface canvas) {
		if(!isFinished()){
			// The first draw restarts the clock and falls through, so the same frame also does the
			// armed or tilting step.
			if(isPending()){
				lastTime = System.currentTimeMillis();
				setPending(false);
			}
			if(armed){
				if(launched){
					long elapsed = System.currentTimeMillis() - lastTime;
					// After 2600 ms in flight the missile is done, which lets the volley move on.
					if(elapsed > 2600){
						setFinished(true);
					}
				}else{
					// start at the camera, randomly offset along both of its axes
					ObjectPool pool = ObjectPool.getInstance();
					// Start point: the camera eye shifted by random multiples of the camera's
					// right and up vectors.
					Vector3f startPos = pool.obtainVector();
					startPos.set(canvas.getCamera().getEye());
					Vector3f offset = pool.obtainVector();
					offset.set(canvas.getCamera().getRight());
					offset.scale(MatrixUtils.randomSigned());
					startPos.add(offset);
					offset.set(canvas.getCamera().getUp());
					offset.scale(MatrixUtils.randomSigned());
					startPos.add(offset);

					// aim at a point in front of the target, towards the camera
					Vector3f targetPos = node.getPosition().getTranslation(pool.obtainVector());
					offset.set(canvas.getCamera().getForward());
					offset.negate();
					offset.scale(3.464f);
					targetPos.add(offset);

					EffectManager ef = EffectManager.getInstance();
					// Only an idle manager spawns. Otherwise nothing launches, the temporaries are
					// still released, and the next frame retries with new offsets.
					if(ef.isIdle())
					{
					    ef.spawn(startPos, targetPos, ((DynamicBody)node.getPosition()).getRigidBody(), canvas.getCamera().getForward());
					    owner.onMissileLaunched();
					    
					    // play a launch sound
					    int type = MatrixUtils.randomIndex(4);
					    // Any index other than 0, 1 or 2 plays the fourth sound.
					    if(type == 0)
					    	SoundManager.getInstance().playSound(R.raw.missile1);
					    else if(type == 1)
					    	SoundManager.getInstance().playSound(R.raw.missile2);
					    else if(type == 2)
					    	SoundManager.getInstance().playSound(R.raw.missile3);
					    else
					    	SoundManager.getInstance().playSound(R.raw.missile4);
					    lastTime = System.currentTimeMillis();
					    launched = true;
					}
					pool.release(startPos);
					pool.release(targetPos);
					pool.release(offset);
				}
			}else{
				// Each step after more than 16 ms turns the camera 0.035 about the direction and
				// lowers tilt by the same amount. For example, tilt 0.1 goes to 0.065, then to
				// 0.03, and then arms.
				if(tilt < 0.0558f){
					armed = true;
					lastTime = System.currentTimeMillis();
				}else if(System.currentTimeMillis() - lastTime > 16){
					tilt -= 0.035f;
					ObjectPool pool = ObjectPool.getInstance();
					Quat4f transform = MatrixUtils.setFromAxisAngle(direction, -0.035f, pool.obtainQuaternion());
					canvas.getCamera().applyTransform(transform);
					lastTime = System.currentTimeMillis();
					pool.release(transform);
				}
			}
		}
	}
}
