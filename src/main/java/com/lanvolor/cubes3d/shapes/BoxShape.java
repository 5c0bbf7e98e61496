/*
 * Builds a box that is both drawn and simulated. Box vertices with the given material and shader
 * form the renderable, and a dynamic body wraps a physics box shape built from the same three
 * sizes. Both are paired in one SceneItem, which getShape returns.
 */
package com.lanvolor.cubes3d.shapes;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import javax.vecmath.Vector3f;

public class BoxShape extends BaseShape {


    private float width, height, depth;
    private SceneItem shape;

    public BoxShape(Transform parent, Model material, Shader shader, float width, float height, float depth, float mass, boolean isAdded){
        super(ShapeType.BOX, material, shader);

        this.width = width;
        this.height = height;
        this.depth = depth;

        SimpleRenderable r = new SimpleRenderable( VertexFactory.createBox(width, height, depth), material, shader);

        // Bounding radius: largest side times sqrt(3).
        float radius = Math.max(width, Math.max(height, depth)) * 1.7320508F;
        // JBullet's BoxShape takes this vector as half extents.
        com.bulletphysics.collision.shapes.BoxShape box = new com.bulletphysics.collision.shapes.BoxShape(new Vector3f(width, height, depth));
        // Mass and isAdded pass through unchanged. For example, sides 1, 2 and 3 give a radius of
        // 3 × 1.732 ≈ 5.196.
        DynamicBody b = new DynamicBody(mass, radius,parent, box, isAdded);
        this.shape = new SceneItem(r, b );
    }

    public SceneItem getShape(){
        return shape;
    }

}
