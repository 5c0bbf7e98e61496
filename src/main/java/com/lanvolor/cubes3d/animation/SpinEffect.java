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

	// unit direction from the origin towards orientation
	Vector3f			direction;

	// initial translation of the object being spun
	Vector3f			origin;

	// vector computed for each animation frame
	Vector3f			position;
	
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
	 * @param period Time in ms to make one position
	 */
	public SpinEffect(SceneItem node, float spinScale, Vector3f orientation, float period){
		super(null);
		this.node = node;
		this.spinScale = spinScale;
		this.period = period;

		// get vector instances from the pool
		ObjectPool pool = ObjectPool.getInstance();
		// The origin is the node's position when the effect is built; every frame is measured
		// from this fixed point, not the current one.
		origin = node.getPosition().getTranslation(pool.obtainVector());
		position = pool.obtainVector();
		direction = pool.obtainVector();

		direction.set(orientation);
		direction.sub(origin);
		direction.normalize();

		setPending(true);
	}

    // Release all resources
    private void releaseResources(){
    	ObjectPool pool = ObjectPool.getInstance();
        if(direction != null){
            pool.release(direction);
            direction = null;
        }
        if(origin != null){
            pool.release(origin);
            origin = null;
        }
        if(position != null){
            pool.release(position);
            position = null;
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
    
                // move along the direction
                position.set(direction);
                position.scale(delta*spinScale);
                position.add(origin);
                node.getPosition().setTranslation(position);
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
