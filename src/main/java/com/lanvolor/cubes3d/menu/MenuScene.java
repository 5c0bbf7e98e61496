/*
 * Builds and runs the level-selection menu for one level pack. initialize places title, back,
 * leaderboards and score boxes plus one box per level in the pack's range, along with logo, score,
 * review and pointer imposters, a spark effect and an orbiting skybox. A tap reaches handleEvent,
 * which matches the hit collision object to a button's rigid body and queues a PulseAnimator
 * carrying an action id. updateGroups advances effects each frame, drops finished ones and passes
 * a finished pulse to handleAction, which plays a sound and opens a page, goes back or raises a
 * level event. The sprites list is shared by every phase, and release enqueues removal of all
 * items and nulls the fields.
 */
package com.lanvolor.cubes3d.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.cubes3d.LevelManager;
import com.lanvolor.cubes3d.PlayerState;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.animation.OrbitEffect;
import com.lanvolor.cubes3d.animation.SparkEmitter;
import com.lanvolor.cubes3d.animation.TimedEffect;
import com.lanvolor.cubes3d.shapes.ShapeFactory;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.pulse.PulseAnimator;
import com.lanvolor.texture.BitmapTexture;
import com.lanvolor.texture.BounceTexture;
import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Group;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.SceneNode;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class MenuScene
implements SceneNode {
   /**
    * Action ids of the four fixed buttons. Level buttons use their own level number as id, so no
    * level number in any pack range may equal one of these, or handleAction would run the fixed
    * action instead of opening the level.
    */
   private static int ID_TITLE = 1004;
   private static int ID_BACK = 1005;
   private static int ID_SCORE = 1006;
   private static int ID_LEADERBOARDS = 1007;
   /**
    * Row index into LevelManager.RANGES (first and last level, both inclusive) and
    * LevelManager.SBUTTON_RESIDS, chosen once at construction.
    */
   private int packIndex;
   /**
    * Active effects: the spark emitter, the skybox orbit and one PulseAnimator per tap still
    * playing; updateGroups, drawOverlay, reset and release all walk this list.
    */
   private List<Group> sprites;
   private List<SceneItem> extraCubes;
   private SceneItem skybox;
   /**
    * Slot 0 is the title, 1 back, 2 leaderboards, 3 score, and slot 4 onward holds one box per
    * level in order, so slot i shows level firstLevel + i - 4.
    */
   private SceneItem[] buttons;
   private SceneItem logo;
   private SceneItem scoreLabel;
   private SceneItem reviewLabel;
   private SceneItem pointer;
   /**
    * Set by handleAction to the tapped level number, even when that level turns out to be locked.
    */
   private int selectedLevel;

   public MenuScene(int packIndex) {
      this.packIndex = packIndex;
      this.sprites = new ArrayList<Group>();
      this.extraCubes = new ArrayList<SceneItem>();
   }

   /**
    * Called once per frame from updateGroups with the pulse that just finished, or null when none
    * did, in which case nothing happens. The action therefore runs only after the tap animation
    * completes, not at tap time.
    */
   private void handleAction(RenderSurface renderSurface, PulseAnimator pulseAnimator) {
      if (pulseAnimator != null) {
         if (pulseAnimator.getActionId() == ID_TITLE) {
            SoundManager.getInstance().playSound(R.raw.click);
            GameActivity.getInstance().openRatePage();
         } else if (pulseAnimator.getActionId() == ID_BACK) {
            renderSurface.handleBack();
         } else if (pulseAnimator.getActionId() == ID_SCORE) {
            SoundManager.getInstance().playSound(R.raw.click);
            GameActivity.getInstance().showAchievements();
         } else if (pulseAnimator.getActionId() == ID_LEADERBOARDS) {
            SoundManager.getInstance().playSound(R.raw.click);
            GameActivity.getInstance().showLeaderboard();
         } else {
            // level buttons use their level number as action id
            int level = LevelManager.RANGES[this.packIndex][0];
            int lastLevel = LevelManager.RANGES[this.packIndex][1];
            while (level <= lastLevel) {
               if (pulseAnimator.getActionId() == level) {
                  this.selectedLevel = level;
                  if (LevelManager.getLevel(this.selectedLevel) == null) {
                     SoundManager.getInstance().playSound(R.raw.error);
                     break;
                  }
                  SoundManager.getInstance().playSound(R.raw.click);
                  renderSurface.onEvent(level);
                  break;
               }
               ++level;
            }
         }
      }
   }

   /**
    * Places the eye 44 units along +z, looking at the origin with +y as up; all three pooled
    * vectors go back to the pool after lookAt.
    */
   private void setupCamera(RenderSurface renderSurface) {
      ObjectPool objectPool = ObjectPool.getInstance();
      Vector3f eye = objectPool.obtainVector();
      eye.set(0.0f, 0.0f, 44.0f);
      Vector3f up = objectPool.obtainVector();
      up.set(0.0f, 1.0f, 0.0f);
      Vector3f center = objectPool.obtainVector();
      center.set(0.0f, 0.0f, 0.0f);
      renderSurface.getCamera().lookAt(eye, up, center);
      objectPool.release(eye);
      objectPool.release(up);
      objectPool.release(center);
   }

   @Override
   public void reset() {
      if (this.skybox != null) {
         this.skybox.getDrawable().getModel().onUnload();
         this.skybox.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.SKYBOX));
      }
      if (this.logo != null) {
         this.logo.getDrawable().getModel().onUnload();
         this.logo.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
      }
      if (this.scoreLabel != null) {
         this.scoreLabel.getDrawable().getModel().onUnload();
         this.scoreLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
      }
      if (this.reviewLabel != null) {
         this.reviewLabel.getDrawable().getModel().onUnload();
         this.reviewLabel.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
      }
      if (this.pointer != null) {
         this.pointer.getDrawable().getModel().onUnload();
         this.pointer.getDrawable().setShader(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT));
      }
      int index = this.sprites.size() - 1;
      while (index > -1) {
         Group group = this.sprites.get(index);
         if (!group.isFinished() && group instanceof SparkEmitter) {
            ((SparkEmitter)group).refreshSparks();
         }
         --index;
      }
   }

   @Override
   public void advance(long time) {
   }

   @Override
   public void initialize(RenderSurface renderSurface) {
      // levelCount is last + 1 - first, e.g. range [13,24] gives 12 levels and a 16-slot buttons
      // array, with four slots before the level boxes.
      int buttonResId = LevelManager.SBUTTON_RESIDS[this.packIndex];
      int firstLevel = LevelManager.RANGES[this.packIndex][0];
      int levelCount = LevelManager.RANGES[this.packIndex][1] + 1 - firstLevel;
      this.buttons = new SceneItem[levelCount + 4];
      this.setupCamera(renderSurface);
      ObjectPool objectPool = ObjectPool.getInstance();
      Vector3f offset = objectPool.obtainVector();
      Shader shader = ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED);
      float[] color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
      // Ambient is half the diffuse colour, here 0.5 grey; this array and specular are shared by
      // the title, leaderboards and score textures.
      float[] ambient = new float[]{0.5f * color[0], 0.5f * color[1], 0.5f * color[2]};
      float[] specular = new float[]{0.5f, 0.5f, 0.5f};
      offset.set(-23.0f, -2.0f, 0.0f);
      Transform transform = MatrixUtils.applyTransform(objectPool.obtainTransform(), offset, null);
      Bitmap bitmap = TextureUtils.loadBitmap(R.raw.title);
      BitmapTexture bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, color, ambient, specular, 1.0f, true);
      this.buttons[0] = ShapeFactory.createOffsetBox(transform, shader, bitmapTexture, 3.6f, 9.0f, 0.4f, false, 1);
      renderSurface.enqueueAdd(this.buttons[0]);
      offset.set(-5.2f, 3.0f, -10.0f);
      transform = MatrixUtils.applyTransform(objectPool.obtainTransform(), offset, null);
      bitmap = TextureUtils.loadBitmap(R.raw.rlabel5);
      // resizeBitmap may hand back the same object, so the source is recycled only when a distinct
      // bitmap came back, keeping labelBitmap usable.
      Bitmap labelBitmap = TextureUtils.resizeBitmap(bitmap, 128, 128);
      if (labelBitmap != bitmap) {
         bitmap.recycle();
      }
      String text = ResourceUtil.getString2(R.string.lanvolor);
      Rect rect = TextureUtils.measureText(text, 28.0f);
      int textX = 0;
      // Centres the first string in the 128-pixel label: a 80-pixel-wide text gives textX 24. The
      // second string is then drawn 40 pixels further right, at 64. If the first measurement is
      // null, textX stays 0 and the second string starts at 40.
      if (rect != null) {
         textX = (int)(0.5f * (128 - rect.width()));
         TextureUtils.drawTextOnto(text, labelBitmap, textX, 74, 28, Color.rgb(220, 240, 255));
      }
      if (TextureUtils.measureText(text = ResourceUtil.getString2(R.string.presents), 12.0f) != null) {
         TextureUtils.drawTextOnto(text, labelBitmap, textX += 40, 94, 12, Color.rgb(255, 244, 191));
      }
      bitmapTexture = new BitmapTexture(new Bitmap[]{labelBitmap}, color, ambient, specular, 1.0f, true);
      this.logo = ShapeFactory.createImposter(transform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bitmapTexture, 1.4f, 0.7f, false);
      offset.set(23.0f, -8.4f, 0.0f);
      bitmap = TextureUtils.loadBitmap(R.raw.back2);
      // The back button is slightly translucent (alpha 0.94), has zero ambient and specular, and
      // uses 2.5 where the other textures use 1.0.
      bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, new float[]{1.0f, 1.0f, 1.0f, 0.94f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{0.0f, 0.0f, 0.0f}, 2.5f, true);
      Transform backTransform = MatrixUtils.applyTransform(transform, offset, null);
      this.buttons[1] = ShapeFactory.createOffsetBox(backTransform, ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED), bitmapTexture, 2.6f, 2.6f, 0.3f, false, 1);
      renderSurface.enqueueAdd(this.buttons[1]);
      offset.set(23.0f, -2.0f, 0.0f);
      Transform buttonTransform = MatrixUtils.applyTransform(backTransform, offset, null);
      bitmap = TextureUtils.loadBitmap(R.raw.leaderboards);
      bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, color, ambient, specular, 1.0f, true);
      this.buttons[2] = ShapeFactory.createOffsetBox(buttonTransform, shader, bitmapTexture, 2.6f, 2.6f, 0.3f, false, 1);
      renderSurface.enqueueAdd(this.buttons[2]);
      offset.set(23.0f, 4.4f, 0.0f);
      buttonTransform = MatrixUtils.applyTransform(buttonTransform, offset, null);
      bitmap = TextureUtils.loadBitmap(R.raw.score);
      bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, color, ambient, specular, 1.0f, true);
      this.buttons[3] = ShapeFactory.createOffsetBox(buttonTransform, shader, bitmapTexture, 2.6f, 2.6f, 0.3f, false, 1);
      renderSurface.enqueueAdd(this.buttons[3]);
      Bitmap starBitmap = TextureUtils.loadBitmap(R.raw.sgstar);
      Bitmap dimStarBitmap = TextureUtils.loadBitmap(R.raw.sdstar);
      Bitmap lockBitmap = TextureUtils.loadBitmap(R.raw.lock);
      // last unlocked level without stars gets its texture animated
      BounceTexture nextLevelTexture = null;
      int index = 0;
      while (index < levelCount) {
         // Fresh colour and ambient arrays for each level, so no two level textures share an
         // array.
         color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
         ambient = new float[]{0.5f * color[0], 0.5f * color[1], 0.5f * color[2]};
         // Lays levels out in four columns 6.5 units apart, top row at y 11. Index 5 gives column
         // 1, row 1, so x = -3.5 and y = 4.5.
         offset.set(-10.0f + (index % 4) * 6.5f, 11.0f - (index / 4) * 6.5f, 0.0f);
         buttonTransform = MatrixUtils.applyTransform(buttonTransform, offset, null);
         PlayerState playerState = LevelManager.getLevel(firstLevel + index);
         Bitmap buttonBitmap = TextureUtils.loadBitmap(buttonResId);
         BounceTexture buttonTexture;
         Bitmap labelledBitmap;
         // A level without a saved state gets the lock overlay and a dark tint. Otherwise the
         // state byte picks which star overlays are drawn, and the texture gets a different fourth
         // tint value.
         if (playerState == null) {
            labelledBitmap = TextureUtils.drawDigits(firstLevel + index, buttonBitmap, 64, 64, 22, true, Color.WHITE, lockBitmap);
            buttonTexture = new BounceTexture(new Bitmap[]{labelledBitmap}, color, new float[]{0.02f, 0.02f, 0.02f, 0.0f}, ambient, specular, 1.0f, -1, true);
         } else {
            labelledBitmap = TextureUtils.drawDigitsWithOverlays(firstLevel + index, buttonBitmap, 64, 64, 22, true, Color.WHITE, playerState.getByte(), starBitmap, dimStarBitmap);
            buttonTexture = new BounceTexture(new Bitmap[]{labelledBitmap}, color, new float[]{0.0f, 0.0f, 0.0f, 0.0333f}, ambient, specular, 1.0f, -1, true);
            // A byte of 0 marks an unlocked level with no stars. Later levels overwrite earlier
            // ones, so the highest such level in the pack is kept.
            if (playerState.getByte() == 0) {
               nextLevelTexture = buttonTexture;
            }
         }
         // Same rule as for the logo: the plain button bitmap is recycled only when the digit
         // drawing produced a new bitmap.
         if (labelledBitmap != buttonBitmap) {
            buttonBitmap.recycle();
         }
         this.buttons[index + 4] = ShapeFactory.createOffsetBox(buttonTransform, shader, buttonTexture, 2.4f, 2.4f, 0.4f, false, index % 3);
         renderSurface.enqueueAdd(this.buttons[index + 4]);
         ++index;
      }
      // The star, dim-star and lock bitmaps are shared by every level button, so they are recycled
      // only after the loop has drawn all of them.
      starBitmap.recycle();
      dimStarBitmap.recycle();
      lockBitmap.recycle();
      // Only the single chosen texture is reset; every other level texture is left as constructed.
      if (nextLevelTexture != null) {
         nextLevelTexture.reset();
      }
      offset.set(5.2f, 3.0f, -10.0f);
      bitmap = TextureUtils.resizeBitmap(LevelManager.scoreLabel, 128, 128);
      int totalScore = LevelManager.getTotalScore();
      String scoreText = Integer.toString(totalScore);
      // A zero score is drawn further right (x 60 instead of 44). Text under six characters uses
      // size 22. Longer text shrinks by 2 per extra digit: 6 digits gives 18, 7 gives 16, 8 gives
      // 14.
      int scoreX = totalScore == 0 ? 60 : 44;
      TextureUtils.drawTextOnto(scoreText, bitmap, scoreX, 88, scoreText.length() < 6 ? 22 : 18 - 2 * (scoreText.length() - 6), Color.rgb(255, 244, 191));
      Transform labelTransform = MatrixUtils.applyTransform(buttonTransform, offset, null);
      float[] scoreColor = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
      float[] scoreAmbient = new float[]{0.5f * scoreColor[0], 0.5f * scoreColor[1], 0.5f * scoreColor[2]};
      bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, scoreColor, scoreAmbient, specular, 1.0f, true);
      // The four imposters are never added to the render surface; drawOverlay draws them each
      // frame and release frees them directly.
      this.scoreLabel = ShapeFactory.createImposter(labelTransform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bitmapTexture, 1.4f, 0.7f, false);
      offset.set(0.0f, -3.3f, -10.0f);
      bitmap = TextureUtils.createTextBitmap(ResourceUtil.getString2(R.string.review), 1024, 16, 16);
      labelTransform = MatrixUtils.applyTransform(labelTransform, offset, null);
      float[] reviewColor = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
      float[] reviewAmbient = new float[]{0.5f * reviewColor[0], 0.5f * reviewColor[1], 0.5f * reviewColor[2]};
      bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, reviewColor, reviewAmbient, specular, 1.0f, true);
      this.reviewLabel = ShapeFactory.createImposter(labelTransform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bitmapTexture, 11.0f, 0.2f, false);
      offset.set(-4.8f, -2.9f, -10.0f);
      bitmap = TextureUtils.loadBitmap(R.raw.pointer1);
      labelTransform = MatrixUtils.applyTransform(labelTransform, offset, null);
      float[] pointerColor = new float[]{1.0f, 1.0f, 1.0f, 0.95f};
      float[] pointerAmbient = new float[]{0.5f * pointerColor[0], 0.5f * pointerColor[1], 0.5f * pointerColor[2]};
      bitmapTexture = new BitmapTexture(new Bitmap[]{bitmap}, pointerColor, pointerAmbient, specular, 1.0f, true);
      this.pointer = ShapeFactory.createImposter(labelTransform, ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), bitmapTexture, 0.2f, 0.2f, false);
      // The spark emitter is kept in sprites so updateGroups draws it, drawOverlay draws it as a
      // TimedEffect, and release collects its items.
      SparkEmitter sparkEmitter = new SparkEmitter(ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT), 0.1f, 0.1f, 0.03f, 0.09f, 3, 0.1f);
      offset.set(4.3f, 2.9f, -10.0f);
      sparkEmitter.emit(renderSurface, offset);
      this.sprites.add(sparkEmitter);
      // The pooled vector is returned here before axis is obtained. labelTransform is the last
      // transform in the chain and is released as well.
      objectPool.release(offset);
      objectPool.release(labelTransform);
      // Each colour channel of the skybox tint is picked at random between 0.7 and 1.0 on every
      // initialize; alpha stays 1.
      this.skybox = ShapeFactory.createSkybox(renderSurface, new float[]{0.7f + 0.3f * (float)Math.random(), 0.7f + 0.3f * (float)Math.random(), 0.7f + 0.3f * (float)Math.random(), 1.0f});
      Vector3f axis = objectPool.obtainVector();
      axis.set(1.0f, 1.0f, 0.0f);
      // The skybox keeps turning about the (1,1,0) axis through an OrbitEffect, which updateGroups
      // drives like any other effect.
      this.sprites.add(new OrbitEffect(this.skybox, axis, 180.0f));
      GameActivity.getInstance().startGame();
   }

   @Override
   public void drawOverlay(RenderSurface renderSurface, Camera camera) {
      // Drawn on top of the scene: logo, score, review label and pointer, each only while its
      // field is set.
      if (this.logo != null) {
         this.logo.drawWithShader(renderSurface, camera, null);
      }
      if (this.scoreLabel != null) {
         this.scoreLabel.drawWithShader(renderSurface, camera, null);
      }
      if (this.reviewLabel != null) {
         this.reviewLabel.drawWithShader(renderSurface, camera, null);
      }
      if (this.pointer != null) {
         this.pointer.drawWithShader(renderSurface, camera, null);
      }
      // Only effects not yet finished are drawn on top of the scene.
      int index = this.sprites.size() - 1;
      while (index > -1) {
         Group group = this.sprites.get(index);
         if (!group.isFinished() && group instanceof TimedEffect) {
            ((TimedEffect)group).draw(renderSurface, camera);
         }
         --index;
      }
   }

   /**
    * Only the skybox is drawn here. The buttons were handed to the surface through enqueueAdd, and
    * the labels are drawn in drawOverlay.
    */
   @Override
   public void draw(RenderSurface renderSurface, Camera camera) {
      if (this.skybox != null) {
         this.skybox.drawWithShader(renderSurface, camera, null);
      }
   }

   @Override
   public void setPickRay(Vector3f from, Vector3f to) {
   }

   @Override
   public boolean handleEvent(RenderSurface renderSurface, CollisionObject target) {
      // Compares the hit object with the rigid body behind each button's DynamicBody position, in
      // slot order. The first match queues a PulseAnimator and returns true. After release,
      // buttons is null and every tap returns false.
      if (this.buttons != null && target != null) {
         int firstLevel = LevelManager.RANGES[this.packIndex][0];
         if (this.buttons[0] != null && target.equals(((DynamicBody)this.buttons[0].getPosition()).getRigidBody())) {
            this.sprites.add(new PulseAnimator(ID_TITLE, this.buttons[0]));
            return true;
         }
         if (this.buttons[1] != null && target.equals(((DynamicBody)this.buttons[1].getPosition()).getRigidBody())) {
            this.sprites.add(new PulseAnimator(ID_BACK, this.buttons[1]));
            return true;
         }
         if (this.buttons[2] != null && target.equals(((DynamicBody)this.buttons[2].getPosition()).getRigidBody())) {
            this.sprites.add(new PulseAnimator(ID_LEADERBOARDS, this.buttons[2]));
            return true;
         }
         if (this.buttons[3] != null && target.equals(((DynamicBody)this.buttons[3].getPosition()).getRigidBody())) {
            this.sprites.add(new PulseAnimator(ID_SCORE, this.buttons[3]));
            return true;
         }
         int index = 4;
         while (index < this.buttons.length) {
            if (this.buttons[index] != null && target.equals(((DynamicBody)this.buttons[index].getPosition()).getRigidBody())) {
               // Level id is firstLevel + index - 4. With firstLevel 13, slot 6 yields id 15,
               // which handleAction later maps back to level 15.
               this.sprites.add(new PulseAnimator(firstLevel + index - 4, this.buttons[index]));
               return true;
            }
            ++index;
         }
      }
      return false;
   }

   @Override
   public boolean handleEventAt(RenderSurface renderSurface, CollisionObject target, Vector3f from, Vector3f to) {
      // Reports every positional event as handled without acting on it.
      return true;
   }

   @Override
   public void release(RenderSurface renderSurface) {
      // Removes effects from the end of the list. Every item an effect reports through
      // collectItems is queued for removal from the surface, then that list is emptied.
      int index = this.sprites.size() - 1;
      while (index > -1) {
         Group group = this.sprites.remove(index);
         if (group != null) {
            List<SceneItem> list = group.collectItems(renderSurface);
            if (list != null) {
               int itemIndex = 0;
               while (itemIndex < list.size()) {
                  renderSurface.enqueueRemove(list.get(itemIndex));
                  ++itemIndex;
               }
               list.clear();
            }
         }
         --index;
      }
      index = this.extraCubes.size() - 1;
      while (index > -1) {
         SceneItem sceneItem = this.extraCubes.remove(index);
         if (sceneItem != null) {
            renderSurface.enqueueRemove(sceneItem);
         }
         --index;
      }
      // Buttons are only queued for removal, because the surface owns them. Nulling the array
      // makes handleEvent ignore later taps.
      if (this.buttons != null) {
         index = 0;
         while (index < this.buttons.length) {
            SceneItem sceneItem = this.buttons[index];
            if (sceneItem != null) {
               renderSurface.enqueueRemove(sceneItem);
            }
            ++index;
         }
         this.buttons = null;
      }
      // The imposters were never added to the surface, so each is released directly and its field
      // cleared; reset and drawOverlay then skip it.
      if (this.logo != null) {
         this.logo.release(renderSurface);
         this.logo = null;
      }
      if (this.scoreLabel != null) {
         this.scoreLabel.release(renderSurface);
         this.scoreLabel = null;
      }
      if (this.reviewLabel != null) {
         this.reviewLabel.release(renderSurface);
         this.reviewLabel = null;
      }
      if (this.pointer != null) {
         this.pointer.release(renderSurface);
         this.pointer = null;
      }
      if (this.skybox != null) {
         this.skybox.release(renderSurface);
         this.skybox = null;
      }
   }

   @Override
   public boolean acceptsInput() {
      // Always false for this menu; taps still arrive through handleEvent.
      return false;
   }

   @Override
   public void onMissileLaunched() {
   }

   @Override
   public void updateGroups(RenderSurface renderSurface) {
      // Walks sprites backwards so removing an entry does not skip the next one. A finished pulse
      // is kept for handleAction and its button stays on screen. Any other finished effect has its
      // items queued for removal. Unfinished effects are drawn. If more than one pulse finishes in
      // the same frame, the one nearest the list's start is passed on.
      PulseAnimator finished = null;
      int index = this.sprites.size() - 1;
      while (index > -1) {
         Group group = this.sprites.get(index);
         if (group.isFinished()) {
            if (this.sprites.remove(group)) {
               if (group instanceof PulseAnimator) {
                  finished = (PulseAnimator)group;
               } else {
                  List<SceneItem> list = group.getItems();
                  if (list != null) {
                     int itemIndex = 0;
                     while (itemIndex < list.size()) {
                        renderSurface.enqueueRemove(list.get(itemIndex));
                        ++itemIndex;
                     }
                  }
               }
            }
         } else {
            group.draw(renderSurface);
         }
         --index;
      }
      this.handleAction(renderSurface, finished);
   }
}
