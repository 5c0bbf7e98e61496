/*
 * Emits a shell of spark sprites around a point and animates them on the timed effect's frames.
 * emit places sparks on a grid of angles, pairing each Spark with a SceneItem at the same index in
 * sparks and items. advance steps every Spark and copies its progress and position onto its
 * sprite. collectItems returns each spark's pooled vectors before the superclass collects the
 * nodes.
 */
package com.lanvolor.cubes3d.animation;

import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.shapes.VertexFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.render.paint.StaticBody;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.audio.TextureUtils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class SparkEmitter extends TimedEffect {
	private Shader sparkShader;
	private float radius;
	private float height;
	private float minSpeed;
	private float maxSpeed;
	private int segments;
	private float sparkSize;
	private ArrayList<Spark> sparks;
	private boolean anchored;

	/**
	 * Defaults: radius and height 1, speed 0.03 to 0.09 per step, 4 segments, spark size 0.1.
	 */
	public SparkEmitter() {
		this(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 1,
				1, 0.03f, 0.09f, 4, 0.1f);
	}

	public SparkEmitter(Shader shader, float radius, float height, float minSpeed,
			float maxSpeed, int segments, float size) {
		this.sparkShader = shader;
		this.radius = radius;
		this.height = height;
		this.minSpeed = minSpeed;
		this.maxSpeed = maxSpeed;
		this.segments = segments;
		this.sparkSize = size;
		this.sparks = new ArrayList<Spark>();
		this.anchored = true;
	}

	private SceneItem createSpark(Vector3f position, Model model, Shader shader) {
		// Each sprite is 0.5 to 1.5 times sparkSize. The body gets size times √2, the diagonal of
		// the square imposter.
		float size = sparkSize * (0.5f + (float) Math.random());
		SimpleRenderable drawable = new SimpleRenderable(VertexFactory
				.createImposter(size, size), model, shader);
		StaticBody body = new StaticBody(0.1f, size * (float) Math.sqrt(2), true);
		body.setTranslation(position);
		return new SceneItem(drawable, body, true);
	}

	@Override
	public List<SceneItem> collectItems(RenderSurface canvas) {
		ObjectPool pool = ObjectPool.getInstance();
		// Both vectors were taken from the pool in emit, so both go back here.
		for (int i = 0; i < sparks.size(); i++) {
			Vector3f origin = sparks.get(i).origin;
			if (origin != null)
				pool.release(origin);
			origin = sparks.get(i).position;
			if (origin != null)
				pool.release(origin);
		}
		sparks.clear();
		return super.collectItems(canvas);
	}

	@Override
	protected void advance(RenderSurface canvas, long startTime) {
		ObjectPool pool = ObjectPool.getInstance();
		Vector3f temp = pool.obtainVector();
		for (int i = 0; i < items.size(); i++) {
			SceneItem node = items.get(i);
			if (node != null && i < sparks.size()) {
				Spark spark = sparks.get(i);
				if (spark != null) {
					spark.advance();
					// A spark at progress 0.5 gets fourth ambient component 0.5 and vertex scale
					// 1.5.
					node.getDrawable().getModel().getAmbient()[3] = spark.progress;
					node.getDrawable().getVertexData().scaleVertices(1f + spark.progress);
					node.getPosition().setTranslation(spark.position);
				}
			}
		}
		pool.release(temp);
	}

	public void emit(RenderSurface canvas, Vector3f position) {
		// Theta takes segments−1 steps, skipping both poles, and phi takes segments steps in [0,
		// π), so z is never negative and sparks cover half the shell. With 4 segments this makes
		// 12 sparks; i=2, j=0 gives (radius, ~0, 0) plus position.
		float inc = (float) Math.PI * (1f / segments);
		ObjectPool pool = ObjectPool.getInstance();
		float delta = maxSpeed - minSpeed;
		// When not anchored, the caller's position vector is overwritten with its
		// camera-transformed point.
		if (!anchored) {
			Vector3f eye = pool.obtainVector();
			MatrixUtils.transformPoint(canvas.getCamera().getTransform(), position, eye);
			position.set(eye);
			pool.release(eye);
		}
		for (int i = 1; i < segments; i++) {
			float theta = i * inc;
			float sinTheta = (float) Math.sin(theta);
			float cosTheta = (float) Math.cos(theta);
			for (int j = 0; j < segments; j++) {
				double phi = j * inc;
				Vector3f sparkPos = pool.obtainVector();
				sparkPos.x = (float) Math.cos(phi) * sinTheta * radius;
				sparkPos.y = cosTheta * height;
				sparkPos.z = (float) Math.sin(phi) * sinTheta * radius;
				sparkPos.add(position);

				Spark spark = new Spark(this);
				spark.direction = 1;
				// With the defaults, progress 0.5 gives a speed of 0.03 + 0.5 × 0.06 = 0.06 per
				// step.
				spark.progress = (float) Math.random();
				// Speed is taken between minSpeed and maxSpeed, scaled by the random starting
				// progress.
				spark.speed = minSpeed + spark.progress * delta;
				spark.origin = sparkPos;
				// Position is a separate pooled copy, so advance can move it while origin keeps
				// the restart point.
				Vector3f temp = pool.obtainVector();
				temp.set(sparkPos);
				spark.position = temp;
				sparks.add(spark);

				// Each spark gets its own texture and bitmap load, added at the same index as its
				// Spark.
				items.add(createSpark(sparkPos, new BitmapTexture(
						new Bitmap[] { TextureUtils.loadBitmap(R.raw.spark1)},
						new float[] { 0.5f, 0.6f, 0, spark.progress }, null, null,
						0, true), sparkShader));
			}
		}
	}

	/**
	 * Each item paired with a spark has its model unloaded and its shader replaced by what
	 * ShaderHelper.shaderFor returns for it.
	 */
	public void refreshSparks() {
		for (int i = 0; i < items.size(); i++) {
			SceneItem node = items.get(i);
			if (node != null && i < sparks.size()) {
				Spark spark = sparks.get(i);
				if (spark != null) {
					node.getDrawable().getModel().onUnload();
					node.getDrawable().setShader(ShaderHelper.shaderFor(node.getDrawable().getShader()));
				}
			}
		}
	}
}
