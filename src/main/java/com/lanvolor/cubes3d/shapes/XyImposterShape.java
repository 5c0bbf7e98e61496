/*
 * Builds a flat rectangle in the XY plane. Imposter vertices with the given material and shader
 * form the renderable, and a dynamic body wraps a very thin physics box. The pair is returned as
 * one SceneItem by getShape.
 */
package com.lanvolor.cubes3d.shapes;

import com.bulletphysics.linearmath.Transform;
import com.lanvolor.render.paint.DynamicBody;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.SceneItem;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import javax.vecmath.Vector3f;

public class XyImposterShape extends BaseShape {


    private float width, height;
    private SceneItem shape;

    public XyImposterShape(Transform parent, Model material, Shader shader, float width, float height, float mass, boolean isAdded){
        super(ShapeType.XYImposter, material, shader);

        this.width = width;
        this.height = height;

        SimpleRenderable r = new SimpleRenderable( VertexFactory.createImposter(width, height), material, shader);

        // Bounding radius: largest side times sqrt(2).
        float radius = Math.max(width, height) * 1.4142135F;
        // The z half extent of 0.001 gives the flat quad a near-zero thickness for collision.
        com.bulletphysics.collision.shapes.BoxShape box = new com.bulletphysics.collision.shapes.BoxShape(new Vector3f(width, height, 0.001f));
        DynamicBody b = new DynamicBody(mass, radius,parent, box, isAdded);
        this.shape = new SceneItem(r, b );
    }

    public SceneItem getShape(){
        return shape;
    }

}
