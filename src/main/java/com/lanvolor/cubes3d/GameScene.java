/*
 * Drives the game's single 3D scene: it maps integer scene ids to screen controllers held in
 * listener, builds the lit backdrop, routes taps, camera drags and back presses to that
 * controller, and handles pause, resume and GL context loss. onInit starts at the splash id.
 * onEvent, reloadScene, showIntroScene and showMainMenuScene swap listener, and each swap shown
 * here releases the old controller before initializing the new one. Scene switches through
 * onEvent, drawing, camera drags, back presses and reinitialization take the instance lock. pause
 * records the time and state; resume starts a fresh render thread and leaves drawing off until
 * reinitialize rebuilds shaders, resources and models and sets INITED.
 */
package com.lanvolor.cubes3d;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.lanvolor.ObjectPool;
import com.lanvolor.audio.Connectivity;
import com.lanvolor.audio.SoundManager;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.b.spatial.FieldOfView;
import com.lanvolor.b.spatial.MatrixUtils;
import com.lanvolor.cubes3d.menu.ArcadeGame;
import com.lanvolor.cubes3d.menu.CubeLevel;
import com.lanvolor.cubes3d.menu.HelpPageFive;
import com.lanvolor.cubes3d.menu.HelpPageSix;
import com.lanvolor.cubes3d.menu.HelpScene;
import com.lanvolor.cubes3d.menu.HelpStepFour;
import com.lanvolor.cubes3d.menu.HelpStepThree;
import com.lanvolor.cubes3d.menu.HelpStepTwo;
import com.lanvolor.cubes3d.menu.IntroScene;
import com.lanvolor.cubes3d.menu.MainMenuScene;
import com.lanvolor.cubes3d.menu.MenuScene;
import com.lanvolor.cubes3d.menu.MenuScreen;
import com.lanvolor.cubes3d.menu.MenuScreen2;
import com.lanvolor.cubes3d.menu.MenuScreen3;
import com.lanvolor.cubes3d.menu.SplashScene;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.factory.BodyFactory;
import com.lanvolor.pulse.IntervalTrigger;
import com.lanvolor.render.RenderState;
import com.lanvolor.render.RenderThread;
import com.lanvolor.render.paint.PhysicsWorld;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.texture.BitmapTexture;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

/**
 * Subclass of the engine's GameScene. listener, sceneId, camera, state, renderThread, the add and
 * remove queues, the scene list and the octree are inherited and used here as shared state.
 */
public class GameScene extends com.lanvolor.engine.GameScene
{

    /**
     * Wall-clock time in milliseconds of the last pause. -1 means no pause is pending, and resume
     * advances the listener only while the value is positive.
     */
    long pausedAt = -1;

    /**
     * Holds the level resources. checkGl loads them, reinitialize and release free them, and
     * onEvent reads the last level number from it.
     */
    private LevelManager levels;

    /**
     * The flag goes straight to setActive and nothing else happens at construction; the first
     * screen is picked later by onInit.
     */
    public GameScene(boolean isOnline)
    {
        setActive(isOnline);
    }

    private void drawOverlay()
    {
    }

    // Waits up to 16 frames for the render thread to finish its pending work.
    private void waitForUpdater()
    {
        // Counts completed 16 ms sleeps. The loop ends when the render thread is null or has no
        // pending work, on interrupt, or once attempts reaches 17, so the longest wait is
        // seventeen sleeps, about 272 ms.
        int attempts = 0;
        while (renderThread != null && renderThread.hasPendingWork())
        {
            try
            {
                Thread.sleep(16);
                attempts++;
                if (attempts > 16)
                {
                    break;
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait at once, and the caller carries on as if the render
                // thread were done.
                break;
            }

        }
    }

    /**
     * Maps a level number to the raw resource ids of its level data. Numbers 1 to 144 each have a
     * fixed entry. Most give one id, while 16, 32, 48, 64, 80 and 96 give two and 112, 128 and 144
     * give three. The resource suffix does not track the level number: 17 reads level20 and 44
     * reads level154. Any other number, including 0 and negatives, returns the initial one-element
     * array holding 0.
     */
    private int[] getLevelRawIds(int level)
    {
        int []levelIds = new int[1];
        if (level == 1)
        {
            levelIds = new int[]{R.raw.level1};
        }
        else if (level == 2)
        {
            levelIds = new int[]{R.raw.level2};
        }
        else if (level == 3)
        {
            levelIds = new int[]{R.raw.level3};
        }
        else if (level == 4)
        {
            levelIds = new int[]{R.raw.level4};
        }
        else if (level == 5)
        {
            levelIds = new int[]{R.raw.level5};
        }
        else if (level == 6)
        {
            levelIds = new int[]{R.raw.level6};
        }
        else if (level == 7)
        {
            levelIds = new int[]{R.raw.level7};
        }
        else if (level == 8)
        {
            levelIds = new int[]{R.raw.level8};
        }
        else if (level == 9)
        {
            levelIds = new int[]{R.raw.level9};
        }
        else if (level == 10)
        {
            levelIds = new int[]{R.raw.level10};
        }
        else if (level == 11)
        {
            levelIds = new int[]{R.raw.level11};
        }
        else if (level == 12)
        {
            levelIds = new int[]{R.raw.level12};
        }
        else if (level == 13)
        {
            levelIds = new int[]{R.raw.level13};
        }
        else if (level == 14)
        {
            levelIds = new int[]{R.raw.level14};
        }
        else if (level == 15)
        {
            levelIds = new int[]{R.raw.level15};
        }
        else if (level == 16)
        {
            // First multi-resource entry; both ids reach CubeLevel together as a single level.
            levelIds = new int[]{R.raw.level17, R.raw.level19};
        }
        else if (level == 17)
        {
            levelIds = new int[]{R.raw.level20};
        }
        else if (level == 18)
        {
            levelIds = new int[]{R.raw.level21};
        }
        else if (level == 19)
        {
            levelIds = new int[]{R.raw.level22};
        }
        else if (level == 20)
        {
            levelIds = new int[]{R.raw.level26};
        }
        else if (level == 21)
        {
            levelIds = new int[]{R.raw.level27};
        }
        else if (level == 22)
        {
            levelIds = new int[]{R.raw.level28};
        }
        else if (level == 23)
        {
            levelIds = new int[]{R.raw.level29};
        }
        else if (level == 24)
        {
            levelIds = new int[]{R.raw.level30};
        }
        else if (level == 25)
        {
            levelIds = new int[]{R.raw.level34};
        }
        else if (level == 26)
        {
            levelIds = new int[]{R.raw.level35};
        }
        else if (level == 27)
        {
            levelIds = new int[]{R.raw.level36};
        }
        else if (level == 28)
        {
            levelIds = new int[]{R.raw.level38};
        }
        else if (level == 29)
        {
            levelIds = new int[]{R.raw.level41};
        }
        else if (level == 30)
        {
            levelIds = new int[]{R.raw.level42};
        }
        else if (level == 31)
        {
            levelIds = new int[]{R.raw.level43};
        }
        else if (level == 32)
        {
            levelIds = new int[]{R.raw.level46, R.raw.level47};
        }
        else if (level == 33)
        {
            levelIds = new int[]{R.raw.level53};
        }
        else if (level == 34)
        {
            levelIds = new int[]{R.raw.level70};
        }
        else if (level == 35)
        {
            levelIds = new int[]{R.raw.level78};
        }
        else if (level == 36)
        {
            levelIds = new int[]{R.raw.level103};
        }
        else if (level == 37)
        {
            levelIds = new int[]{R.raw.level113};
        }
        else if (level == 38)
        {
            levelIds = new int[]{R.raw.level114};
        }
        else if (level == 39)
        {
            levelIds = new int[]{R.raw.level116};
        }
        else if (level == 40)
        {
            levelIds = new int[]{R.raw.level117};
        }
        else if (level == 41)
        {
            levelIds = new int[]{R.raw.level122};
        }
        else if (level == 42)
        {
            levelIds = new int[]{R.raw.level123};
        }
        else if (level == 43)
        {
            levelIds = new int[]{R.raw.level124};
        }
        else if (level == 44)
        {
            levelIds = new int[]{R.raw.level154};
        }
        else if (level == 45)
        {
            levelIds = new int[]{R.raw.level133};
        }
        else if (level == 46)
        {
            levelIds = new int[]{R.raw.level134};
        }
        else if (level == 47)
        {
            levelIds = new int[]{R.raw.level148};
        }
        else if (level == 48)
        {
            levelIds = new int[]{R.raw.level158, R.raw.level153};
        }
        else if (level == 49)
        {
            levelIds = new int[]{R.raw.level54};
        }
        else if (level == 50)
        {
            levelIds = new int[]{R.raw.level65};
        }
        else if (level == 51)
        {
            levelIds = new int[]{R.raw.level66};
        }
        else if (level == 52)
        {
            levelIds = new int[]{R.raw.level71};
        }
        else if (level == 53)
        {
            levelIds = new int[]{R.raw.level76};
        }
        else if (level == 54)
        {
            levelIds = new int[]{R.raw.level79};
        }
        else if (level == 55)
        {
            levelIds = new int[]{R.raw.level81};
        }
        else if (level == 56)
        {
            levelIds = new int[]{R.raw.level141};
        }
        else if (level == 57)
        {
            levelIds = new int[]{R.raw.level98};
        }
        else if (level == 58)
        {
            levelIds = new int[]{R.raw.level99};
        }
        else if (level == 59)
        {
            levelIds = new int[]{R.raw.level100};
        }
        else if (level == 60)
        {
            levelIds = new int[]{R.raw.level142};
        }
        else if (level == 61)
        {
            levelIds = new int[]{R.raw.level140};
        }
        else if (level == 62)
        {
            levelIds = new int[]{R.raw.level146};
        }
        else if (level == 63)
        {
            levelIds = new int[]{R.raw.level147};
        }
        else if (level == 64)
        {
            levelIds = new int[]{R.raw.level143, R.raw.level151};
        }
        else if (level == 65)
        {
            levelIds = new int[]{R.raw.level52};
        }
        else if (level == 66)
        {
            levelIds = new int[]{R.raw.level55};
        }
        else if (level == 67)
        {
            levelIds = new int[]{R.raw.level56};
        }
        else if (level == 68)
        {
            levelIds = new int[]{R.raw.level60};
        }
        else if (level == 69)
        {
            levelIds = new int[]{R.raw.level72};
        }
        else if (level == 70)
        {
            levelIds = new int[]{R.raw.level80};
        }
        else if (level == 71)
        {
            levelIds = new int[]{R.raw.level83};
        }
        else if (level == 72)
        {
            levelIds = new int[]{R.raw.level91};
        }
        else if (level == 73)
        {
            levelIds = new int[]{R.raw.level97};
        }
        else if (level == 74)
        {
            levelIds = new int[]{R.raw.level101};
        }
        else if (level == 75)
        {
            levelIds = new int[]{R.raw.level106};
        }
        else if (level == 76)
        {
            levelIds = new int[]{R.raw.level112};
        }
        else if (level == 77)
        {
            levelIds = new int[]{R.raw.level125};
        }
        else if (level == 78)
        {
            levelIds = new int[]{R.raw.level126};
        }
        else if (level == 79)
        {
            levelIds = new int[]{R.raw.level127};
        }
        else if (level == 80)
        {
            levelIds = new int[]{R.raw.level137, R.raw.level139};
        }
        else if (level == 81)
        {
            levelIds = new int[]{R.raw.level58};
        }
        else if (level == 82)
        {
            levelIds = new int[]{R.raw.level59};
        }
        else if (level == 83)
        {
            levelIds = new int[]{R.raw.level82};
        }
        else if (level == 84)
        {
            levelIds = new int[]{R.raw.level145};
        }
        else if (level == 85)
        {
            levelIds = new int[]{R.raw.level88};
        }
        else if (level == 86)
        {
            levelIds = new int[]{R.raw.level90};
        }
        else if (level == 87)
        {
            levelIds = new int[]{R.raw.level94};
        }
        else if (level == 88)
        {
            levelIds = new int[]{R.raw.level150};
        }
        else if (level == 89)
        {
            levelIds = new int[]{R.raw.level104};
        }
        else if (level == 90)
        {
            levelIds = new int[]{R.raw.level108};
        }
        else if (level == 91)
        {
            levelIds = new int[]{R.raw.level131};
        }
        else if (level == 92)
        {
            levelIds = new int[]{R.raw.level155};
        }
        else if (level == 93)
        {
            levelIds = new int[]{R.raw.level138};
        }
        else if (level == 94)
        {
            levelIds = new int[]{R.raw.level152};
        }
        else if (level == 95)
        {
            levelIds = new int[]{R.raw.level156};
        }
        else if (level == 96)
        {
            levelIds = new int[]{R.raw.level159, R.raw.level162};
        }
        else if (level == 97)
        {
            levelIds = new int[]{R.raw.level164};
        }
        else if (level == 98)
        {
            levelIds = new int[]{R.raw.level166};
        }
        else if (level == 99)
        {
            levelIds = new int[]{R.raw.level236};
        }
        else if (level == 100)
        {
            levelIds = new int[]{R.raw.level168};
        }
        else if (level == 101)
        {
            levelIds = new int[]{R.raw.level187};
        }
        else if (level == 102)
        {
            levelIds = new int[]{R.raw.level189};
        }
        else if (level == 103)
        {
            levelIds = new int[]{R.raw.level208};
        }
        else if (level == 104)
        {
            levelIds = new int[]{R.raw.level228};
        }
        else if (level == 105)
        {
            levelIds = new int[]{R.raw.level232};
        }
        else if (level == 106)
        {
            levelIds = new int[]{R.raw.level238};
        }
        else if (level == 107)
        {
            levelIds = new int[]{R.raw.level245};
        }
        else if (level == 108)
        {
            levelIds = new int[]{R.raw.level174};
        }
        else if (level == 109)
        {
            levelIds = new int[]{R.raw.level214};
        }
        else if (level == 110)
        {
            levelIds = new int[]{R.raw.level177};
        }
        else if (level == 111)
        {
            levelIds = new int[]{R.raw.level179};
        }
        else if (level == 112)
        {
            levelIds = new int[]{R.raw.level182, R.raw.level183, R.raw.level185};
        }
        else if (level == 113)
        {
            levelIds = new int[]{R.raw.level192};
        }
        else if (level == 114)
        {
            levelIds = new int[]{R.raw.level203};
        }
        else if (level == 115)
        {
            levelIds = new int[]{R.raw.level210};
        }
        else if (level == 116)
        {
            levelIds = new int[]{R.raw.level230};
        }
        else if (level == 117)
        {
            levelIds = new int[]{R.raw.level167};
        }
        else if (level == 118)
        {
            levelIds = new int[]{R.raw.level169};
        }
        else if (level == 119)
        {
            levelIds = new int[]{R.raw.level172};
        }
        else if (level == 120)
        {
            levelIds = new int[]{R.raw.level195};
        }
        else if (level == 121)
        {
            levelIds = new int[]{R.raw.level171};
        }
        else if (level == 122)
        {
            levelIds = new int[]{R.raw.level178};
        }
        else if (level == 123)
        {
            levelIds = new int[]{R.raw.level180};
        }
        else if (level == 124)
        {
            levelIds = new int[]{R.raw.level184};
        }
        else if (level == 125)
        {
            levelIds = new int[]{R.raw.level194};
        }
        else if (level == 126)
        {
            levelIds = new int[]{R.raw.level196};
        }
        else if (level == 127)
        {
            levelIds = new int[]{R.raw.level197};
        }
        else if (level == 128)
        {
            levelIds = new int[]{R.raw.level198, R.raw.level199, R.raw.level200};
        }
        else if (level == 129)
        {
            levelIds = new int[]{R.raw.level202};
        }
        else if (level == 130)
        {
            levelIds = new int[]{R.raw.level204};
        }
        else if (level == 131)
        {
            levelIds = new int[]{R.raw.level205};
        }
        else if (level == 132)
        {
            levelIds = new int[]{R.raw.level209};
        }
        else if (level == 133)
        {
            levelIds = new int[]{R.raw.level213};
        }
        else if (level == 134)
        {
            levelIds = new int[]{R.raw.level215};
        }
        else if (level == 135)
        {
            levelIds = new int[]{R.raw.level216};
        }
        else if (level == 136)
        {
            levelIds = new int[]{R.raw.level219};
        }
        else if (level == 137)
        {
            levelIds = new int[]{R.raw.level222};
        }
        else if (level == 138)
        {
            levelIds = new int[]{R.raw.level223};
        }
        else if (level == 139)
        {
            levelIds = new int[]{R.raw.level224};
        }
        else if (level == 140)
        {
            levelIds = new int[]{R.raw.level227};
        }
        else if (level == 141)
        {
            levelIds = new int[]{R.raw.level235};
        }
        else if (level == 142)
        {
            levelIds = new int[]{R.raw.level237};
        }
        else if (level == 143)
        {
            levelIds = new int[]{R.raw.level240};
        }
        else if (level == 144)
        {
            // Highest number with an entry. onEvent caps ids above levels.getLastLevel(), but this
            // table itself stops at 144.
            levelIds = new int[]{R.raw.level241, R.raw.level243, R.raw.level244};
        }
        return levelIds;
    }

    /**
     * Rebuilds listener from sceneId. -13 gives ArcadeGame, -12 MenuScreen2, -11 SplashScene and
     * -10 MenuScreen3. -9 through -1 give MenuScene with index sceneId + 9, so -9 gives 0 and -1
     * gives 8. 0 gives MenuScreen, and 1 through 6 give the help pages, each built from element 0
     * of getLevelRawIds. Every other id, including ids below -13, becomes a CubeLevel holding the
     * full id array, unless the offline check below applies.
     */
    private void applyLevelState()
    {
        try
        {
            if (listener != null)
            {
                // The outgoing controller gets release(this) before any replacement is
                // constructed.
                listener.release(this);
            }

            if (-11 == sceneId)
            {
                listener = new SplashScene();
            }
            else if (-12 == sceneId)
            {
                listener = new MenuScreen2();
            }
            else if (-13 == sceneId)
            {
                listener = new ArcadeGame();
            }
            else if (-10 == sceneId)
            {
                listener = new MenuScreen3();
            }
            else if (-9 == sceneId)
            {
                listener = new MenuScene(0);
            }
            else if (-8 == sceneId)
            {
                listener = new MenuScene(1);
            }
            else if (-7 == sceneId)
            {
                listener = new MenuScene(2);
            }
            else if (-6 == sceneId)
            {
                listener = new MenuScene(3);
            }
            else if (-5 == sceneId)
            {
                listener = new MenuScene(4);
            }
            else if (-4 == sceneId)
            {
                listener = new MenuScene(5);
            }
            else if (-3 == sceneId)
            {
                listener = new MenuScene(6);
            }
            else if (-2 == sceneId)
            {
                listener = new MenuScene(7);
            }
            else if (-1 == sceneId)
            {
                listener = new MenuScene(8);
            }
            else if (sceneId == 0)
            {
                listener = new MenuScreen();
            }
            else if (1 == sceneId)
            {
                listener = new HelpScene(getLevelRawIds(sceneId)[0]);
            }
            else if (2 == sceneId)
            {
                listener = new HelpStepTwo(getLevelRawIds(sceneId)[0]);
            }
            else if (3 == sceneId)
            {
                listener = new HelpStepThree(getLevelRawIds(sceneId)[0]);
            }
            else if (4 == sceneId)
            {
                listener = new HelpStepFour(getLevelRawIds(sceneId)[0]);
            }
            else if (5 == sceneId)
            {
                listener = new HelpPageFive(getLevelRawIds(sceneId)[0]);
            }
            else if (6 == sceneId)
            {
                listener = new HelpPageSix(getLevelRawIds(sceneId)[0]);
            }
            else if (!GameActivity.getInstance().isGameStarted() && !Connectivity.isOnline())
            {
                // Reached only by ids of 7 and above or below -13. When no game has started and
                // there is no connection, MainMenuScene(0) is shown instead of the level.
                listener = new MainMenuScene(0);
            }
            else
            {
                listener = new CubeLevel(sceneId, getLevelRawIds(sceneId));
            }
            // initialize has its own catch. A failure there is logged under "NEXT", and listener
            // keeps the new, partly initialized controller.
            try
            {
                if (listener != null)
                {
                    listener.initialize(this);
                }
            }
            catch (Throwable e)
            {
                Log.i("NEXT", "", e);
            }

        }
        catch (Throwable e)
        {
            Log.i("NEXT", "", e);
        }
    }

    /**
     * Replaces the backdrop light body. It clears groups, releases any earlier light, builds a
     * textured body at the eye position, orients it with transform(eye, up, center) and hands it
     * the camera, then adds one IntervalTrigger as the only group. Runs from checkGl, so it
     * repeats on the first GL setup and on every reinitialize.
     */
    private void buildScene()
    {
        groups.clear();
        if (light != null)
        {
            light.release(this);
        }

        ObjectPool pool = ObjectPool.getInstance();

        // These pooled vectors hold the up direction, the eye position and the centre.
        // They are released back to the pool only after transform and createBody have used them.
        Vector3f up = pool.obtainVector();
        up.set(0.0f, 1.0f, 0.0f);

        Vector3f eye = pool.obtainVector();
        // The eye sits 100 up and 100 back along z, so the direction towards the centre at the
        // origin is 45 degrees below horizontal.
        eye.set(0.0f, 100.0f, 100.0f);

        Vector3f center = pool.obtainVector();
        center.set(0.0f, 0.0f, 0.0f);

        float depth = 0.5110f;

        float color[] = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

        // The texture holds a single bitmap loaded from R.raw.spark1. onLoad runs right after
        // construction, so the texture is loaded before createBody receives it.
        BitmapTexture texture = new BitmapTexture(new Bitmap[]{TextureUtils.loadBitmap(R.raw.spark1)}, new float[]{1.0f, 1.0f, 1.0f, 0.95f}, new float[]{0, 0, 0}, new float[]{0, 0, 0}, 0.25f, true);
        texture.onLoad();

        // The body uses the DEFAULT shader program and the opaque white colour, and eye also
        // serves as its position.
        light = BodyFactory.createBody(texture, ShaderHelper.getProgram(ShaderType.DEFAULT), eye, color, depth);
        light.transform(eye, up, center);
        light.setCamera(camera);

        groups.add(new IntervalTrigger());

        pool.release(eye);
        pool.release(up);
        pool.release(center);

    }

    /**
     * Always reports zero gravity. out is filled in place and returned; a null out comes back as
     * null and nothing is allocated.
     */
    @Override
    public Vector3f getGravity(Vector3f out)
    {
        if (out != null)
        {
            out.set(0.0f, 0.0f, 0.0f);
        }
        return out;
    }

    /**
     * Routes every scene change. Ids above levels.getLastLevel() become -1, which applyLevelState
     * turns into MenuScene(8); all other ids, negative menu ids included, are used as given.
     * Example: with a last level of 144, onEvent(145) shows MenuScene(8) and onEvent(-10) shows
     * MenuScreen3.
     */
    @Override
    public void onEvent(int id)
    {
        synchronized (this)
        {
            if (id > levels.getLastLevel())
            {
                sceneId = -1;
            }
            else
            {
                sceneId = id;
            }
            // The scene switch runs while the state lock is held, so drawing and input that also
            // take it never see a half-replaced listener.
            applyLevelState();

        }
    }

    /**
     * Swaps in an IntroScene that receives nextScreen and lineIds unchanged. Release, construction
     * and initialize share one catch that logs under "NEXT". This path does not take the instance
     * lock and leaves sceneId as it was.
     */
    @Override
    public void showIntroScene(int nextScreen, int []lineIds)
    {
        try
        {
            if (listener != null)
            {
                listener.release(this);
            }

            listener = new IntroScene(nextScreen, lineIds);

            if (listener != null)
            {
                listener.initialize(this);
            }

        }
        catch (Throwable e)
        {
            Log.i("NEXT", "", e);
        }
    }

    /**
     * Linear scan using equals, so a match must be the exact, case-sensitive extension name.
     */
    @Override
    protected void requireExtension(String[] supportedExtensions, String requiredExtension)
    {
        boolean supported = false;
        // Throws when requiredExtension is not listed, which stops setup. A null array throws
        // NullPointerException.
        for (int i = 0; i < supportedExtensions.length; i++)
        {
            if (supportedExtensions[i].equals(requiredExtension))
            {
                supported = true;
                break;
            }
        }
        if (!supported)
        {
            throw new IllegalStateException("Your OpenGL implementation does not support: " + requiredExtension);
        }
    }

    /**
     * The non-short-circuit & makes ShaderHelper.loadShaders run even when the base check fails.
     * Level resources load and buildScene runs whatever the result, and only then is the combined
     * flag returned.
     */
    @Override
    protected boolean checkGl()
    {
        boolean result = super.checkGl() & ShaderHelper.loadShaders();

        levels.loadResources();
        buildScene();

        return result;
    }

    /**
     * Drags turn the camera only while a controller is present and accepts input; otherwise the
     * deltas are dropped.
     */
    @Override
    public void rotateView(float dx, float dy)
    {
        synchronized (this)
        {
            if (listener != null && listener.acceptsInput() && camera != null)
            {
                camera.rotateView(dx, dy);
            }

        }
    }

    /**
     * Rebuilds GL state after a context loss. Under the lock it frees level resources, then
     * checkGl reloads shaders, level resources and the light body. On success the controller is
     * reset, models are reloaded through the octree, and state becomes INITED so drawFrame draws
     * again. On failure, or on any exception, which is logged, state stays as it was and false is
     * returned.
     */
    @Override
    public boolean reinitialize()
    {
        boolean result = false;
        try
        {
            synchronized (this)
            {
                levels.releaseResources();
                result = checkGl();
                if (result)
                {
                    if (listener != null)
                    {
                        listener.reset();
                    }
                    // Collects each visible model once, skipping items that are queued for
                    // removal, so the octree reloads each model a single time. Every drawable
                    // gets its shader program relinked to the new context.
                    List<Model> uniqueModels = new ArrayList<Model>();
                    for (int i = 0; i < addQueue.size(); i++)
                    {
                        SceneItem item = addQueue.get(i);
                        try
                        {
                            if (item == null || removeQueue.contains(item))
                            {
                                continue;
                            }
                            Renderable drawable = item.getDrawable();
                            if (drawable != null)
                            {
                                Model model = drawable.getModel();
                                if (model != null && !model.isHidden() && !uniqueModels.contains(model))
                                {
                                    uniqueModels.add(model);
                                }
                                // Replacement happens even when the drawable's model is hidden or
                                // already listed, since it sits outside the model check.
                                drawable.setShader(ShaderHelper.shaderFor(drawable.getShader()));
                            }
                        }
                        catch (Exception e)
                        {
                            // A failing item is logged and skipped, and the loop moves on to the
                            // next queued item.
                            Log.i("Scene reinitGL", "reinitGL", e);
                        }
                    }

                    if (octree != null)
                    {
                        octree.updateAndCollect(this, uniqueModels);
                    }
                    // After the octree has reloaded the models, onUnload is called on each one.
                    for (int i = 0; i < uniqueModels.size(); i++)
                    {
                        uniqueModels.get(i).onUnload();
                    }

                    state = RenderState.INITED;
                }

            }
        }
        catch (Exception e)
        {
            Log.i("ReinitGL action", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Handles a tap as a ray from near to far, and changes both vectors: near is shifted sideways
     * and upward, and far moves onto the hit point, so callers must not reuse them. Returns true
     * when the controller consumed the hit or a fire attempt was made, including the busy case
     * that only plays the error sound. On exception it logs and returns the value reached so far.
     */
    @Override
    public boolean hitTest(Vector3f near, Vector3f far)
    {
        boolean handled = false;
        try
        {
            // The ray from near to far selects a body (rayResult.collisionObject). The listener
            // gets the first chance to handle the hit; a missile is fired only when it declines,
            // the hit is on a level or arcade game, and the level is ready.
            com.bulletphysics.collision.dispatch.CollisionWorld.ClosestRayResultCallback rayResult = new com.bulletphysics.collision.dispatch.CollisionWorld.ClosestRayResultCallback(near, far);
            ((PhysicsWorld) physicsWorld).castRay(near, far, rayResult);
            com.bulletphysics.collision.dispatch.CollisionObject selected = rayResult.collisionObject;
            if (listener != null)
            {
                handled = listener.handleEvent(this, selected);
            }
            EffectManager manager = EffectManager.getInstance();
            // A ray that hits nothing leaves selected null and never fires. Only CubeLevel and
            // ArcadeGame controllers that accept input get here.
            if (!handled && selected != null && (listener instanceof CubeLevel || listener instanceof ArcadeGame) && listener.acceptsInput())
            {
                // EffectManager must be idle to launch. While an effect is running the tap is
                // still consumed, but it only plays the error sound.
                if (manager.isIdle())
                {
                    listener.onMissileLaunched();
                    ObjectPool pool = ObjectPool.getInstance();
                    Vector3f offset = pool.obtainVector();
                    offset.set(camera.getRight());
                    // Pushes x 0.5 further from zero, so its size is never below 0.5: -0.3 becomes
                    // -0.8, 0.2 becomes 0.7, and exactly 0 becomes 0.5. near then moves by x times
                    // the camera right vector, to one side of the tap ray.
                    float x = MatrixUtils.randomSigned();
                    if (x < 0.0f)
                    {
                        x += -0.5f;
                    }
                    else
                    {
                        x += 0.5f;
                    }

                    offset.scale(x);
                    near.add(offset);

                    // The same pooled vector is reused, now seeded with the camera up vector.
                    offset.set(camera.getUp());

                    // Vertical offset of 1.0 plus 0.4 times a random value in [-1, 1] along the
                    // camera's up offset.
                    offset.scale(1.0f + 0.4f * (MatrixUtils.randomSigned()));
                    near.add(offset);

                    // When the cast produced a point (rayResult.hitPointWorld), the target end
                    // moves there instead of the far end of the ray.
                    if (rayResult.hitPointWorld != null)
                    {
                        far.set(rayResult.hitPointWorld);
                    }
                    // The effect gets the shifted start, the target point, the hit body and the
                    // hit normal from the ray result.
                    manager.spawn(near, far, selected, rayResult.hitNormalWorld);
                    // Values 0, 1 and 2 pick the first three launch sounds, and any other value
                    // falls through to missile4.
                    int soundIndex = MatrixUtils.randomIndex(4);
                    if (soundIndex == 0)
                    {
                        SoundManager.getInstance().playSound(R.raw.missile1);
                    }
                    else if (soundIndex == 1)
                    {
                        SoundManager.getInstance().playSound(R.raw.missile2);
                    }
                    else if (soundIndex == 2)
                    {
                        SoundManager.getInstance().playSound(R.raw.missile3);
                    }
                    else 
                    {
                        SoundManager.getInstance().playSound(R.raw.missile4);
                    }

                    // Only offset came from the pool here; near and far belong to the caller and
                    // are not released.
                    pool.release(offset);
                }
                else
                {
                    SoundManager.getInstance().playSound(R.raw.error);
                }
                // Set on both the launch and the error-sound paths, so a tap on a body in
                // CubeLevel or ArcadeGame reports handled whether or not a missile launched.
                handled = true;
            }
        }
        catch (Exception e)
        {
            Log.i("Pick-Race-Condition", e.toString(), e);
        }

        return handled;
    }

    /**
     * Draws under the lock in every state except NONE and PAUSED. An exception from drawScene is
     * logged and state is left unchanged, so the next frame tries again.
     */
    @Override
    public void drawFrame()
    {
        synchronized (this)
        {
            if (state != RenderState.NONE && state != RenderState.PAUSED)
            {
                try
                {
                    drawScene();
                }
                catch (Exception e)
                {
                    Log.i("Update action", e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void onInit()
    {
        // Entry point of the scene flow: -11 selects the splash screen; reloadScene later turns
        // -11 into 0 so the splash is shown only once.
        onEvent(-11);
    }

    /**
     * Re-enters onEvent with the current id, which releases and recreates the current controller;
     * ids above the last level are capped again there.
     */
    @Override
    public void reloadScene()
    {
        if (sceneId == -11)
        {
            onEvent(0);
        }
        else
        {
            onEvent(sceneId);
        }
    }

    /**
     * Waits for the render thread's pending work, stops the thread, then records the pause under
     * the lock. previousState is saved only when not already paused, so a second call does not
     * overwrite it with PAUSED. pausedAt is refreshed on every call, and the background loop stops
     * after the lock is released.
     */
    @Override
    public void pause()
    {
        try
        {
            waitForUpdater();
            if (renderThread != null)
            {
                renderThread.setRunning(false);
            }

            synchronized (this)
            {
                if (state != RenderState.PAUSED)
                {
                    previousState = state;
                    state = RenderState.PAUSED;
                }
                pausedAt = System.currentTimeMillis();
            }
            SoundManager.getInstance().stopLoop();
        }
        catch (Exception e)
        {
            Log.i("Pause action", e.getMessage(), e);
        }
    }

    /**
     * Under the lock it leaves PAUSED, advances the controller by the time spent paused, and
     * starts a new RenderThread and the background loop. A new thread starts on every call,
     * whether or not the scene was paused.
     */
    @Override
    public void resume()
    {
        try
        {
            synchronized (this)
            {
                if (state == RenderState.PAUSED)
                {
                    // Resuming sets the state to NONE rather than restoring it, so drawing stays
                    // off until reinitialize sets INITED.
                    state = RenderState.NONE;
                    previousState = RenderState.PAUSED;
                }
                // Example: paused at 5000 ms and resumed at 8000 ms gives advance(3000). Resetting
                // pausedAt to -1 keeps a second resume from advancing again.
                if (listener != null && pausedAt > 0)
                {
                    long diff = System.currentTimeMillis() - pausedAt;
                    listener.advance(diff);
                    pausedAt = -1;
                }
                renderThread = new RenderThread(this);
                renderThread.start();
                SoundManager.getInstance().playLoop(R.raw.background);
            }
        }
        catch (Exception e)
        {
            Log.i("Resume action", e.getMessage(), e);
        }
    }

    /**
     * The base release runs first; level resources are freed afterwards, and an exception from
     * that step is only logged.
     */
    @Override
    public void release()
    {
        super.release();
        try
        {
            levels.releaseResources();
        }
        catch (Exception e)
        {
            Log.i("Close action", e.getMessage(), e);
        }
    }

    /**
     * Waits for the render thread before taking the lock, then acts by controller type. MenuScreen
     * asks to confirm exit, MenuScene goes to -10, MenuScreen3 and MenuScreen2 go to 0, CubeLevel
     * toggles its quit prompt and ArcadeGame requests exit. Anything else, including a null
     * listener, goes to 0. Always returns false.
     */
    @Override
    public boolean handleBack()
    {
        waitForUpdater();
        synchronized (this)
        {
            // Every back press restores the normal field-of-view angle before the controller
            // decides what to do.
            camera.setFieldOfView(FieldOfView.NORMAL.getAngle());

            if (listener instanceof MenuScreen)
            {
                SoundManager.getInstance().playSound(R.raw.click);
                ((MenuScreen) listener).showExitConfirm(this);
            }
            else if (listener instanceof MenuScene)
            {
                SoundManager.getInstance().playSound(R.raw.click);
                onEvent(-10);
            }
            else if (listener instanceof MenuScreen3)
            {
                SoundManager.getInstance().playSound(R.raw.click);
                onEvent(0);
            }
            else if (listener instanceof CubeLevel)
            {
                // A level toggles its quit prompt when effects are idle or a missile is in flight,
                // while ArcadeGame below needs effects idle. Otherwise the error sound plays and
                // nothing changes.
                if (EffectManager.getInstance().isIdle() || ((CubeLevel) listener).hasMissileInFlight())
                {
                    SoundManager.getInstance().playSound(R.raw.click);
                    ((CubeLevel) listener).toggleQuitPrompt(this);
                }
                else
                {
                    SoundManager.getInstance().playSound(R.raw.error);
                }
            }
            else if (listener instanceof MenuScreen2)
            {
                SoundManager.getInstance().playSound(R.raw.click);
                onEvent(0);
            }
            else if (listener instanceof ArcadeGame)
            {
                if (EffectManager.getInstance().isIdle())
                {
                    SoundManager.getInstance().playSound(R.raw.click);
                    ((ArcadeGame) listener).requestExit(this);
                }
                else
                {
                    SoundManager.getInstance().playSound(R.raw.error);
                }
            }
            else 
            {
                SoundManager.getInstance().playSound(R.raw.click);
                onEvent(0);
            }
        }
        return false;
    }

    /**
     * Swaps in a MainMenuScene without changing sceneId. Release, construction and initialize
     * share one catch that logs under "NEXT".
     */
    @Override
    public void showMainMenuScene()
    {
        try
        {
            if (listener != null)
            {
                listener.release(this);
            }

            // A positive id, meaning a help page or level, opens MainMenuScene(0). Zero and
            // negative ids pass through as they are, so -5 gives MainMenuScene(-5).
            if (sceneId > 0)
            {
                listener = new MainMenuScene(0);
            }
            else
            {
                listener = new MainMenuScene(sceneId);
            }

            if (listener != null)
            {
                listener.initialize(this);
            }

        }
        catch (Throwable e)
        {
            Log.i("NEXT", "", e);
        }
    }

    @Override
    protected void drawScene()
    {
        // Order matters: the screen is cleared, the listener draws the world, the scene list
        // renders, and overlays are drawn last so they appear on top. The octree updates before
        // end closes the frame.
        sceneList.update(this, camera);

        // Binds the default framebuffer 0, clears colour and depth to transparent black and sizes
        // the viewport from the camera before anything draws.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glViewport(0, 0, camera.getViewportWidth(), camera.getViewportHeight());        
        // Sets the culled face to back faces only; whether culling is enabled is not changed here.
        GLES20.glCullFace(GLES20.GL_BACK);
        // Draw the current screen elements
        if (listener != null)
        {
            listener.draw(this, camera);
        }

        sceneList.render(this, camera, null);
        drawOverlay();

        if (listener != null)
        {
            listener.drawOverlay(this, camera);
        }

        octree.update(this);
        // Emptying the scene list after the frame means each frame refills it through update at
        // the top.
        sceneList.clear(this);
    }

    @Override
    protected String[] getRequiredExtensions()
    {
        return null;
    }

    @Override
    public float getWorldSize()
    {
        // The world reaches 10000 on each side of the origin.
        return 10000.0f;
    }

    /**
     * These four request handlers act only when the controller is an ArcadeGame and do nothing
     * otherwise. Each calls one ArcadeGame method: hint calls useRockets, preview repeatLevel,
     * cancel useTime and retry exitArcade.
     */
    public void onHintRequested()
    {
        if (listener instanceof ArcadeGame)
        {
            ((ArcadeGame) listener).useRockets(this);
        }
    }

    public void onPreviewRequested()
    {
        if (listener instanceof ArcadeGame)
        {
            ((ArcadeGame) listener).repeatLevel(this);
        }
    }

    public void onCancelRequested()
    {
        if (listener instanceof ArcadeGame)
        {
            ((ArcadeGame) listener).useTime(this);
        }
    }

    public void onRetryRequested()
    {
        if (listener instanceof ArcadeGame)
        {
            ((ArcadeGame) listener).exitArcade(this);
        }
    }

}
