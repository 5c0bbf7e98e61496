/*
 * Default Renderable that stores vertex data, model and shader by reference. Only drawWithShader
 * renders: it calls the model's onLoad, then hands everything to the shader argument or, when that
 * is null, to the stored shader; plain draw does nothing. release calls the model's onRelease and
 * drops all three references, after which drawWithShader returns early because the model is null.
 */
package com.lanvolor.b.render;

import com.lanvolor.b.spatial.Camera;
import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;

public class SimpleRenderable implements Renderable
{
    private VertexData vertexData;
    private Model model;
    private Shader shader;

    public SimpleRenderable(VertexData vertexData, Model model, Shader shader)
    {
        this.vertexData = vertexData;
        this.model = model;
        this.shader = shader;
    }

    @Override
    public VertexData getVertexData()
    {
        return vertexData;
    }

    @Override
    public void setModel(Model model)
    {
        this.model = model;
    }

    @Override
    public void setShader(Shader shader)
    {
        this.shader = shader;
    }

    @Override
    public void initialize(RenderSurface renderer)
    {
        if (this.model != null)
        {
            model.onLoad();
        }
    }

    @Override
    public void draw(RenderSurface renderer, BodyBase position, Camera eye)
    {
    }

    @Override
    public void drawWithShader(RenderSurface renderer, BodyBase position, Camera eye, Shader shader)
    {
        if (model == null)
        {
            return;
        }

        // onLoad runs on every drawWithShader call, not only once in initialize.
        model.onLoad();

        // A null argument falls back to the stored shader, so that case needs a stored shader.
        if (shader == null)
        {
            this.shader.apply(renderer, vertexData, model, position, eye);
        }
        else
        {
            shader.apply(renderer, vertexData, model, position, eye);
        }
    }

    @Override
    public Model getModel()
    {
        return model;
    }

    @Override
    public void release(RenderSurface renderer)
    {
        if (model != null)
        {
            model.onRelease();
            model = null;
        }

        shader = null;
        vertexData = null;
    }

    @Override
    public Shader getShader()
    {
        return shader;
    }
}
