/*
 * Builds a CustomShape from an imposter mesh that is size wide and size high and a StaticBody
 * placed at translate. The same translate vector also goes to the CustomShape, together with the
 * light color.
 */
package com.lanvolor.factory;

import com.lanvolor.cubes3d.shapes.CustomShape;
import com.lanvolor.cubes3d.shapes.VertexFactory;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.SimpleRenderable;
import com.lanvolor.render.paint.StaticBody;

import javax.vecmath.Vector3f;

public class BodyFactory {

    public static CustomShape createBody(Model model, Shader shader, Vector3f translate, float[] lightColor, float size) {
        SimpleRenderable mesh = new SimpleRenderable(VertexFactory.createImposter(size, size), model, shader);
        // The mass is fixed at 1 while the size is 1.44 times the given size; size 10 gives
        // 14.4.
        StaticBody body = new StaticBody(1, 1.44f*size, true);
        body.setTranslation(translate);
        return new CustomShape(mesh, body, translate, lightColor, true);
    }

}
