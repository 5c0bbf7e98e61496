package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.shapes.VertexFactory;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.render.paint.StaticBody;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

/**
 * Spawns particle items that fly outward with a step that shrinks over lifeMillis, then releases
 * everything.
 */
public class ParticleBurst extends TimedEffect {
	private ArrayList<Particle> particles;
	private Shader shader;
	private byte colorIndex;
	private float minRadius, maxRadius;
	private int segments;
	private int lifeMillis;
	private float size;
	private boolean anchored;

	public ParticleBurst(Shader shader, byte colorIndex, float minRadius, float maxRadius,
			int segments, int lifeMillis, float size) {
		this.shader = shader;
		this.colorIndex = colorIndex;
		this.minRadius = minRadius;
		this.maxRadius = maxRadius;
		this.segments = segments;
		this.lifeMillis = lifeMillis;
		this.size = size;
		particles = new ArrayList<Particle>();
	}
	
	private SceneItem createParticle(Vector3f start, Model model, Shader shader) {
		SimpleRenderable r = new SimpleRenderable(VertexFactory.createImposter(size, size), model, shader);
		// The bound is the square's diagonal: size * sqrt(2).
		StaticBody body = new StaticBody(0.1f, size * 1.4142135f, true);
		body.setTranslation(start);
		return new SceneItem(r, body);
	}

	@Override
	protected void advance(RenderSurface rs, long startTime) {
		// Calculate the effect time elapsed so that particle motions can be scaled.
		long elapsed = System.currentTimeMillis() - startTime;
		// Recycle the burst if the timeout has elapsed.
		if (elapsed > lifeMillis) {
			setFinished(true);
			for (int i = 0; i < items.size(); i++) {
				SceneItem item = items.get(i);
				if (item != null) {
					item.release(rs);
				}
			}
			items.clear();
			ObjectPool pool = ObjectPool.getInstance();
			for (int i = 0; i < particles.size(); i++) {
				Vector3f step = particles.get(i).step;
				if (step != null) {
					pool.release(step);
				}
			}
			particles.clear();
			return;
		}
		
		// The step size shrinks linearly over the lifetime of the burst.
		float timeScale = 0.1f * (1 - (elapsed / (float) lifeMillis));
		
		// Move each particle by its scaled step.
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f position = pool.obtainVector();
		Vector3f step = pool.obtainVector();
		Vector3f v1 = pool.obtainVector();
		Vector3f v2 = pool.obtainVector();
		for (int i = 0; i < items.size(); i++) {
			SceneItem item = items.get(i);
			if (item == null) {
				continue;
			}
			// items and particles are added in pairs in emit, so index i matches; the checks skip
			// any mismatch.
			if (i >= particles.size()) {
				continue;
			}
			Particle particle = particles.get(i);
			if (particle == null || particle.step == null) {
				continue;
			}
			// particle.step holds the step direction; it is scaled and then
			// added to the item's translation.
			step.set(particle.step);
			step.scale(timeScale);
			BodyBase bb = item.getPosition();
			if (bb != null)
			{
				bb.getTranslation(position);
				position.add(step);
				// Write the updated position into the item's matrix translation.
				bb.setTranslation(position);
			}
		}
		pool.release(step);
		pool.release(v2);
		pool.release(v1);
		pool.release(position);
	}
	
	/**
	 * Creates particles in directions spread over a sphere around the origin; each one
	 * moves outward by a random step between the minimum and maximum radius.
	 */
	public void emit(RenderSurface rs, Vector3f origin) {
		// The step is π/segments; polar angles run over (0, π) with i starting at 1, so the poles
		// are excluded.
		float angleStep = (float) Math.PI * (1.0f / segments);
		ObjectPool pool = ObjectPool.getInstance();
		float radiusRange = maxRadius - minRadius;
		
		// Unless anchored, transform the origin with the surface's matrix first.
		Vector3f center = pool.obtainVector();
		if (!anchored) {
			MatrixUtils.transformPoint(rs.getCamera().getTransform(), origin, center);
			// Overwrites the caller's origin vector with the transformed point.
			origin.set(center);
		}
		// This gives (segments - 1) * segments particles, for example 20 when segments is 5.
		for (int i = 1; i < segments; i++) {
			float theta = i * angleStep;
			float sinTheta = (float) Math.sin(theta);
			float cosTheta = (float) Math.cos(theta);
			for (int j = 0; j < segments; j++) {
				double phi = j * angleStep;
				// Direction on the sphere, scaled to the start offset.
				center.x = (float) Math.cos(phi) * sinTheta * 0.1f;
				center.y = cosTheta * 0.1f;
				center.z = (float) Math.sin(phi) * sinTheta * 0.1f;
				int particleKind = MatrixUtils.randomIndex(5);
				Vector3f step = pool.obtainVector();
				step.set(center);
				// Each step length is random within [minRadius, maxRadius).
				step.scale(minRadius + (float) Math.random() * radiusRange);
				// After this line center holds the spawn point: origin plus a 0.1-scaled offset.
				center.add(origin);
				Particle particle = new Particle(this);
				particle.step = step;
				particles.add(particle);
				items.add(createParticle(center, LevelManager.sparkParticles[colorIndex][particleKind], shader));
			}
		}
		pool.release(center);
	}
	
	/**
	 * When set, the origin passed to {@link #emit} is used as given instead of being
	 * transformed by the surface's matrix.
	 */
	public void setAnchored(boolean fixedPosition) {
		this.anchored = fixedPosition;
	}
}
