/*
 * Animates beams along curved paths and leaves fading glow sprites behind them. spawn fills a Beam
 * from pooled objects, fits its curves and queues it. Each updateAndDraw call advances every beam
 * by wall-clock time, draws it and drops a glow at its previous spot. On arrival it sends the hit
 * event to the scene node and frees the beam. A second pass fades, billboards and draws the glows
 * with additive blending.
 */
package com.lanvolor.cubes3d;

import android.opengl.GLES20;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.lanvolor.ObjectPool;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.StaticBody;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shapes.VertexFactory;

import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

public class EffectManager
{
	private static EffectManager instance = null;

	/**
	 * Alpha lost by each glow per call; starting from 1.0, a glow is removed once it falls under
	 * 0.1, after about 45 calls.
	 */
	private float	fadeStep;
	private Vector<Beam> beams;
	private ArrayList<Glow> glows;

	private EffectManager()
	{
		fadeStep = 0.02f;
		beams = new Vector<Beam>(16);
		glows = new ArrayList<Glow>(16);
	}

	public static EffectManager getInstance()
	{
		if (instance == null)
		{
			instance = new EffectManager();
		}
		return instance;
	}

	private Glow createGlow(Vector3f pos)
	{
		Shader shader = ShaderHelper.getProgram(ShaderType.DEFAULT);

		SimpleRenderable model = new SimpleRenderable(VertexFactory.createImposter(0.12f, 0.12f), LevelManager.smokeParticles, shader);
		StaticBody body = new StaticBody(0.1f, 0.12f, true);
		body.setTranslation(pos);
		
		Glow glow =  new Glow(this);
		glow.alpha = 1.0f;
		glow.sprite = new SceneItem(model, body,true);

		return glow;
	}

	// Evaluates the two quadratic curves at the current time; x moves linearly from start to end
	private void updatePosition(Vector3f yCoefficients, Vector3f zCoefficients, Vector4f timing, Vector3f position)
	{
		// x is used first as the curve input t, seconds into the flight, which matches the 0 to
		// duration range set in spawn; only then is it overwritten.
		position.x = timing.z * timing.w;
		position.y = (yCoefficients.x * position.x * position.x) + (yCoefficients.y * position.x) + yCoefficients.z;
		position.z = (zCoefficients.x * position.x * position.x) + (zCoefficients.y * position.x) + zCoefficients.z;
		position.x = timing.x + ((timing.y - timing.x) * timing.w);
	}

	/**
	 * Writes into rotation the turn from +y to direction (axis up × direction, angle acos of their
	 * dot) and normalizes direction in place. When direction is parallel to +y, the axis is zero
	 * and rotation is left as passed.
	 */
	public SceneItem buildBeam(Vector3f pos, Vector3f direction, Quat4f rotation)
	{
		Shader shader = ShaderHelper.getProgram(ShaderType.DEFAULT);
		SimpleRenderable model = new SimpleRenderable(VertexFactory.createCylinder(0.22f, 6*0.22f, 0.22f, 0.1f, 16, 8), LevelManager.bulletParticles, shader);
		StaticBody body = new StaticBody(0.1f, 0.22f * 6, true);
		
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f upVector = pool.obtainVector();
		upVector.set(0.0f, 1.0f, 0.0f);

		// Create the new rotation
		Vector3f rotationAxis = pool.obtainVector();
		direction.normalize();
		rotationAxis.cross(upVector, direction);
		
		if (rotationAxis.lengthSquared() > 0.0f)
		{
			rotationAxis.normalize();
			MatrixUtils.setFromAxisAngle(rotationAxis, (float)Math.acos(upVector.dot(direction)), rotation);
		}
		body.setTranslation(pos);

		pool.release(upVector);
		pool.release(rotationAxis);
		return new SceneItem(model, body);
	}

	/**
	 * Progress comes from the clock, so flight time does not depend on call rate; each call that
	 * draws a beam adds one glow.
	 */
	public void updateAndDraw(RenderSurface surface, Camera camera, SceneNode sceneNode)
	{
		long now = System.currentTimeMillis();

		ObjectPool pool = ObjectPool.getInstance();
		Vector3f pos, beamPos;

		if (beams.size() > 0)
		{
			Quat4f newRotation, spin;

			newRotation = pool.obtainQuaternion();
			spin = pool.obtainQuaternion();
			pos = pool.obtainVector();
			beamPos = pool.obtainVector();

			Beam beam;
			
			// Walks backwards so that remove(j) does not shift entries still to be visited.
			for (int j = beams.size() - 1; j > -1; j--)
			{
				beam = beams.get(j);

				if (beam != null)
				{
					// Example: a path of length 8 gives z = 0.5 s; 250 ms after spawn, elapsed is
					// 0.25 and progress 0.5.
					beam.elapsed = (0.001f * (now - beam.startTime));
					float progress = beam.elapsed / beam.timing.z;
					
					// w < 1 means at least one frame was drawn (spawn sets 1), so a beam always
					// renders once before it can finish.
					if (beam.timing.w < 1.0f && progress >= 1.0f)
					{
						// Sent before beam.release(), which nulls target, hitPoint and
						// hitDirection.
						sceneNode.handleEventAt(surface, beam.target, beam.hitPoint, beam.hitDirection);
						beams.remove(j);
						beam.node.release(surface);
						beam.release();
					}
					else
					{
						// Kept below 1, so a beam whose first frame comes at or past its end is
						// drawn there once and finishes on the next frame.
						beam.timing.w = Math.min(progress, 0.999f);

						updatePosition(beam.yCoefficients, beam.zCoefficients, beam.timing, pos);
						// Read before the new translation is set, so the glow added below marks
						// the previous position and leaves a trail.
						beam.node.getPosition().getTranslation(beamPos);
						beam.node.getPosition().setTranslation(pos);
						// Rotate
						pos.set(0.0f, 1.0f, 0.0f);
						// pos is reused as the axis only after its translation was stored; the
						// spin reaches about -6.29 radians at w = 0.999, on top of the base
						// rotation.
						MatrixUtils.setFromAxisAngle(pos, -beam.timing.w * 6.3f, spin);

						newRotation.set(beam.rotation);
						newRotation.mul(spin);
						beam.node.getPosition().setRotation(newRotation);
						// Draw the new scene node
						beam.node.drawWithShader(surface, camera, null);
						glows.add(createGlow(beamPos));
					}
				}
			}

			// Return the temporaries to the pool
			pool.release(newRotation);
			pool.release(spin);
			pool.release(pos);
			pool.release(beamPos);
		}

		if (glows.size() > 0)
		{
			Glow glow;
			Vector3f forward, anchor;
			Quat4f rotation;
			Renderable glowModel;

			forward = pool.obtainVector();
			anchor = pool.obtainVector();
			rotation = pool.obtainQuaternion();

			// Another render pass just for the glow
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

			for (int j = glows.size() - 1; j > -1; j--)
			{
				glow = glows.get(j);

				if (glow != null && glow.sprite != null)
				{
					glow.alpha -= Math.max(fadeStep, 0.0f);

					if (glow.alpha < 0.1f)
					{
						glow.sprite.release(surface);
						glows.remove(j);
					}
					else
					{
						glowModel = glow.sprite.getDrawable();

						if (glowModel != null)
						{
							Model model = glowModel.getModel();

							if (model != null)
							{
								float[] colors = model.getAmbient();

								if (colors != null)
								{
									// At alpha 0.5 the ambient becomes (0.25, 0.25, 0.25, 0.5).
									colors[0] = 0.5f * glow.alpha;
									colors[1] = colors[0];
									colors[2] = colors[0];
									colors[3] = glow.alpha;

									// Billboard with the camera
									rotation.set(camera.getTransform());
									// The conjugate divided by the squared norm is the inverse, so
									// the sprite cancels the camera's rotation and faces it.
									float invLengthSq = 1.0f / (rotation.w*rotation.w + rotation.x*rotation.x + rotation.y*rotation.y + rotation.z*rotation.z);

									// Inverse rotation
									if (invLengthSq > 1e-06)
									{
										rotation.w *= invLengthSq;
										rotation.x *= -invLengthSq;
										rotation.y *= -invLengthSq;
										rotation.z *= -invLengthSq;
										glow.sprite.getPosition().setRotation(rotation);
									}

									// Modify the scale
									glowModel.getVertexData().scaleVertices(-4.0f * glow.alpha + 5.0f);

									// Draw the new scene node
									glow.sprite.drawWithShader(surface, camera, null);
								}
							}
						}
					}
				}
			}

			// Sets standard alpha blending outright, not whatever was active before.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			pool.release(rotation);
			pool.release(forward);
			pool.release(anchor);
		}
	}

	/**
	 * Overwrites the caller's from.x and to.x with 0 and the duration, so the curve fit takes time
	 * as its input. Duration is path length / 16 seconds.
	 */
	public void spawn(Vector3f from, Vector3f to, CollisionObject target, Vector3f direction)
	{
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f path = pool.obtainVector();
		path.set(to);
		path.sub(from);

		Beam beam = new Beam(this);
		beam.target = target;
		beam.hitPoint = pool.obtainVector();
		beam.hitPoint.set(to);
		beam.hitDirection = pool.obtainVector();
		beam.hitDirection.set(direction);
		beam.rotation = pool.obtainQuaternion();
		beam.yCoefficients = pool.obtainVector();
		beam.zCoefficients = pool.obtainVector();
		beam.timing = pool.obtainVector4();
		beam.timing.set(from.x, to.x, (path.length()/16.0f), 1.0f);
		// Must follow the timing line, because buildBeam normalizes path and would otherwise make
		// every duration 1/16 s. It must also precede the zeroing of from.x, because it places the
		// node at from.
		beam.node = buildBeam(from, path, beam.rotation);
		beam.startTime = System.currentTimeMillis();

		from.x = 0.0f;
		to.x = beam.timing.z;

		MatrixUtils.solveQuadraticCoefficients(from, to, beam.yCoefficients, beam.zCoefficients);
		pool.release(path);
		beams.add(beam);
	}

	/**
	 * Counts beams only, so glows may still be fading when this returns true.
	 */
	public boolean isIdle()
	{
		return beams.size() == 0;
	}
}
