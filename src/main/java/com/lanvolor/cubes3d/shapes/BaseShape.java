/*
 * Stores the shape kind, material and shader that each concrete shape passes up when it is
 * constructed, in protected fields for subclasses.
 */
package com.lanvolor.cubes3d.shapes;

import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Shader;

public abstract class BaseShape {

    protected ShapeType type;

    protected Model material;

    protected Shader shader;

    public BaseShape(ShapeType type, Model material, Shader shader){
        super();

        this.type = type;
        this.material = material;
        this.shader = shader;
    }

}
