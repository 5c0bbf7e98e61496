/*
 * Single callback that receives vertex data, material, placement and camera to render one
 * drawable.
 */
package com.lanvolor.b.render;

import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;

public interface Shader
{
    public void apply(RenderSurface renderer, VertexData vertexData, Model model,
                      BodyBase position, Camera eye);
}
