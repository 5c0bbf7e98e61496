/*
 * Passes a renderable, a body, a rotation vector, a color and a translucency flag straight to
 * TexturedItem, adding nothing of its own.
 */
package com.lanvolor.cubes3d.shapes;

import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.b.render.Renderable;
import com.lanvolor.b.render.TexturedItem;
import javax.vecmath.Vector3f;

public class CustomShape extends TexturedItem{

    public CustomShape(Renderable data, BodyBase position, Vector3f rotate, float[] color, boolean translucent){
        super(data, position, rotate, color, translucent);
    }

}
