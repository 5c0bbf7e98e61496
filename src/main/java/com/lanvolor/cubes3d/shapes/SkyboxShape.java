/*
 * Builds the skybox cube: a renderable from skybox vertices with the given material and shader,
 * paired in a SceneItem with a zero-mass body. The body wraps a physics box of the same three
 * sizes and is created with isAdded false.
 */
package com.lanvolor.cubes3d.shapes;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import javax.vecmath.Vector3f;

public class SkyboxShape extends BaseShape {


    private float width, height, depth;
    private SceneItem shape;

    public SkyboxShape(Transform parent, Model material, Shader shader, float width, float height, float depth){
        super(ShapeType.SKYBOX, material, shader);

        this.width = width;
        this.height = height;
        this.depth = depth;

        SimpleRenderable r = new SimpleRenderable( VertexFactory.createSkybox(width, height, depth), material, shader);

        // Bounding radius: largest side times sqrt(3).
        float radius = Math.max(width, Math.max(height, depth)) * 1.7320508F;
        // The sizes are given to JBullet's BoxShape as half extents.
        com.bulletphysics.collision.shapes.BoxShape box = new com.bulletphysics.collision.shapes.BoxShape(new Vector3f(width, height, depth));
        // Mass is fixed at 0 and isAdded at false, whatever the caller wants.
        DynamicBody b = new DynamicBody(0.0f, radius,parent, box, false);
        this.shape = new SceneItem(r, b );
    }

    public SceneItem getShape(){
        return shape;
    }

}
