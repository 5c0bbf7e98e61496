/*
 * Contract for a drawable that pairs VertexData, a Model and a Shader. SceneItem forwards
 * initialize, draw, drawWithShader and release to it, passing its own BodyBase position;
 * drawWithShader also takes an override shader.
 */
package com.lanvolor.b.render;

import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;

public interface Renderable
{
    public VertexData getVertexData();
    public void setModel(Model model);
    public void setShader(Shader shader);
    public void initialize(RenderSurface renderer);
    public void draw(RenderSurface renderer, BodyBase position, Camera eye);
    public void drawWithShader(RenderSurface renderer, BodyBase position,
                               Camera eye, Shader shader);
    public Model getModel();
    public void release(RenderSurface renderer);
    public Shader getShader();
}
