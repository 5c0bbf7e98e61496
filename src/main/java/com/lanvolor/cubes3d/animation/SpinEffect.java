package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;

import java.util.List;

import javax.vecmath.Vector3f;

/**
 * An effect node that continuously rotates one of its children.
 */
public class SpinEffect extends Group {

	// reference to a child node
	SceneItem	node;

	// rotation period
	float		period;

	// transform indicating the spinning axis
	Vector3f			transform;

	// initial translation of the object being spun
	Vector3f			pivot;

	// vector computed for each animation frame
	Vector3f			rotation;
	
	/**
	 * Amount to spin by
	 */
	float		spinScale;

	// Timer
	long		startTime;
	
	/**
	 * Constructor
	 * @param node The node to spin
	 * @param spinScale Amount to rotate by
	 * @param orientation Orientation of spinning axis
	 * @param period Time in ms to make one rotation
	 */
	public SpinEffect(SceneItem node, float spinScale, Vector3f orientation, float period){
		super(null);
		this.node = node;
		this.spinScale = spinScale;
		this.period = period;

		// get vector instances from the pool
		ObjectPool pool = ObjectPool.getInstance();
		// The pivot is the node's position when the effect is built; every frame rotates back
		// relative to this fixed point, not the current one.
		pivot = node.getPosition().getTranslation(pool.obtainVector());
		rotation = pool.obtainVector();
		transform = pool.obtainVector();

		transform.set(orientation);
		transform.sub(pivot);
		transform.normalize();

		setPending(true);
	}

    // Release all resources
    private void releaseResources(){
    	ObjectPool pool = ObjectPool.getInstance();
        if(transform != null){
            pool.release(transform);
            transform = null;
        }
        if(pivot != null){
            pool.release(pivot);
            pivot = null;
        }
        if(rotation != null){
            pool.release(rotation);
            rotation = null;
        }
    }

	@Override
	public synchronized List<SceneItem> collectItems(RenderSurface canvas) {
		setFinished(true);
		// Releasing here nulls the pooled vectors, so later draw calls must take the isFinished
		// branch and never touch them.
		releaseResources();
		return getItems();
	}

	@Override
	public synchronized void draw(RenderSurface canvas) {
        if(isFinished()){
            releaseResources();
        }
        else if(isPending()){
            // The first draw only starts the clock; pending is the "not yet started" flag.
            startTime = System.currentTimeMillis();
            setPending(false); 
        }
        else{
            try{
                // get elapsed time
                float delta = (System.currentTimeMillis() - startTime)/period;
                // Past one full period the angle restarts from zero, so the spin snaps back to its
                // start rather than wrapping smoothly.
                if(delta > 1){
                    delta = 0;
                    startTime = System.currentTimeMillis();
                }
    
                // apply the incremental rotation
                rotation.set(transform);
                rotation.scale(delta*spinScale);
                rotation.add(pivot);
                node.getPosition().setTranslation(rotation);
            }
            catch(Exception e){
                // Any failure ends the effect and returns its vectors to the pool instead of
                // retrying every frame.
                setFinished(true);
                releaseResources();
            }
        }
	}
}
