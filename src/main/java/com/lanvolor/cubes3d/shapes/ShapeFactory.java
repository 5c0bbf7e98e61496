/*
 * Static helpers that assemble SceneItems from the shape classes. They also adjust each body after
 * creation: tilting boxes, making imposters static, and sizing the skybox from the camera.
 * applyRotation places an existing item in front of the camera. Temporary vectors, quaternions and
 * transforms come from the shared ObjectPool and are released before each method returns.
 */
package com.lanvolor.cubes3d.shapes;

import android.graphics.Bitmap;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.linearmath.Transform;
import com.lanvolor.ObjectPool;
import com.lanvolor.audio.TextureUtils;
import com.lanvolor.texture.PreloadedTexture;
import com.lanvolor.cubes3d.R;
import com.lanvolor.cubes3d.shader.ShaderHelper;
import com.lanvolor.cubes3d.shader.ShaderType;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.spatial.Camera;
import com.lanvolor.b.spatial.MatrixUtils;
import javax.vecmath.Vector3f;

public class ShapeFactory {

    /**
     * showLine is accepted but not read here. The box has mass 1 and isAdded false, and gets a
     * small tilt around z chosen by offset.
     */
    public static SceneItem createOffsetBox(Transform parent, Shader shader, Model material, float width, float height, float depth, boolean showLine, int offset){
        ObjectPool pool = ObjectPool.getInstance();
        javax.vecmath.Quat4f quaternion = pool.obtainQuaternion();
        Vector3f axis = pool.obtainVector();
        axis.set(0.0f, 0.0f, 1.0f);
        // Slight tilt around the z axis, chosen by offset.
        javax.vecmath.Quat4f rotation;
        // Offset 0 gives -0.05, offset 1 gives 0.001, and offset 2 gives 0.05. Any other value,
        // negative ones included, gives -0.001.
        if(offset == 0){
            rotation = MatrixUtils.setFromAxisAngle(axis, -0.05f, quaternion);
        }else if(offset == 1){
            rotation = MatrixUtils.setFromAxisAngle(axis, 0.001f, quaternion);
        }else if(offset == 2){
            rotation = MatrixUtils.setFromAxisAngle(axis, 0.05f, quaternion);
        }else{
            rotation = MatrixUtils.setFromAxisAngle(axis, -0.001f, quaternion);
        }

        BoxShape s = new BoxShape(parent, material, shader, width, height, depth, 1.0f, false  );
        SceneItem box = s.getShape();
        ((DynamicBody)box.getPosition()).rotate(rotation);
        pool.release(rotation);
        pool.release(axis);
        return box;
    }

    /**
     * Imposter with mass 1, drawn with the translucent items when translucent is set.
     */
    public static SceneItem createImposter(Transform parent, Shader shader, Model material, float width, float height, boolean translucent){
        XyImposterShape s = new XyImposterShape(parent, material, shader, width, height, 1.0f, false  );
        SceneItem imposter = s.getShape();
        DynamicBody b = (DynamicBody)imposter.getPosition();
        // The body is made static and without contact response right after creation.
        b.getRigidBody().setCollisionFlags(CollisionFlags.STATIC_OBJECT | CollisionFlags.NO_CONTACT_RESPONSE);
        imposter.setTranslucent(translucent);

        return imposter;
    }

    /**
     * A cube is an offset box with all three sides equal to size.
     */
    public static SceneItem createCube(Transform parent, Shader shader, Model material, float size, boolean showLine, int offset){
        return createOffsetBox(parent, shader,
                material,
                size, size, size, showLine, offset
        );
    }

    /**
     * Builds a skybox centred at the origin from six bundled cube-face images, tinted by color,
     * using the SKYBOX program.
     */
    public static SceneItem createSkybox(RenderSurface rs, float[] color){
        ObjectPool pool = ObjectPool.getInstance();
        Vector3f pos = pool.obtainVector();
        pos.set(0.0f, 0.0f, 0.0f);

        Shader shader = ShaderHelper.getProgram(ShaderType.SKYBOX);
        Transform skyboxTransform = MatrixUtils.applyTransform(pool.obtainTransform(), pos, null);
        // Images are passed in face order: x1, x2, y1, y2, z1, z2.
        Bitmap[] bitmaps = TextureUtils.loadBitmaps(new int[]{R.raw.cube1x1,
                R.raw.cube1x2,
                R.raw.cube1y1,
                R.raw.cube1y2,
                R.raw.cube1z1,
                R.raw.cube1z2});
        PreloadedTexture skybox = new PreloadedTexture(bitmaps, color, true);
        // Side is half the camera's far distance, e.g. far 200 gives a 100-unit box.
        float minBoxSide = rs.getCamera().getFar() * 0.5f;
        // The same side is used on all three axes, so the skybox is a cube.
        SkyboxShape skyBox = new SkyboxShape(skyboxTransform, skybox, shader, minBoxSide, minBoxSide, minBoxSide);
        SceneItem skyItem = skyBox.getShape();

        // The transform goes back to the pool once the skybox is built, so the pool may hand it
        // out again.
        pool.release(pos);
        pool.release(skyboxTransform);

        return skyItem;
    }

    /**
     * Turns the object by the inverse camera rotation and places it at pos,
     * given in the camera's right/up/forward axes, relative to the eye.
     */
    public static void applyRotation(SceneItem obj, Camera camera, Vector3f pos){
        ObjectPool pool = ObjectPool.getInstance();
        javax.vecmath.Quat4f rot = pool.obtainQuaternion();
        rot.set(camera.getTransform());

        // Divides by the squared length, not its root. The scaled conjugate below is therefore the
        // true inverse, even for a non-unit quaternion. For example, a squared length of 4 gives a
        // factor of 0.25.
        float invLengthSq =  1.0f/(rot.w * rot.w + rot.x * rot.x + rot.y * rot.y + rot.z * rot.z);
        // Rotation is left unchanged when the squared length exceeds 1e6.
        if ( invLengthSq > 1e-6 ){
            rot.w *= invLengthSq;
            rot.x *= -invLengthSq;
            rot.y *= -invLengthSq;
            rot.z *= -invLengthSq;
            obj.getPosition().setRotation(rot);
        }


        // Start from the eye and add forward*pos.z, up*pos.y and right*pos.x; tmp is reused for
        // each axis.
        Vector3f offset = pool.obtainVector();
        // For example, pos (1, 2, 3) places the object at eye + 3·forward + 2·up + 1·right.
        offset.set( camera.getEye() );
        Vector3f tmp = pool.obtainVector();
        tmp.set( camera.getForward() );
        tmp.scale( pos.z );

        offset.add( tmp );

        tmp.set( camera.getUp() );
        tmp.scale( pos.y );
        offset.add( tmp );
        tmp.set( camera.getRight() );
        tmp.scale( pos.x );
        offset.add( tmp );

        obj.getPosition().setTranslation( offset );

        pool.release( rot );
        pool.release( offset );
        pool.release( tmp );
    }

}
