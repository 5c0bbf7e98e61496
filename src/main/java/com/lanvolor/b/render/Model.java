/*
 * Plain holder for the material parameters that Shader.apply receives. The colour arrays and
 * shininess are kept by reference as given, and textures arrive later through setTextureIds and
 * setBitmaps.
 */
package com.lanvolor.b.render;

import android.graphics.Bitmap;

/**
 * Holds a material's colours, shininess and textures; onLoad, onUnload and onRelease are hooks
 * subclasses may override.
 */
public class Model
{
    protected int[] textureIds;
    protected Bitmap[] bitmaps;
    protected float[] ambient;
    protected float[] diffuse;
    protected float[] specular;
    protected float shininess;
    protected boolean hidden;

    public Model(float[] ambient, float[] diffuse, float[] specular, float shininess)
    {
        this.ambient = ambient;
    	this.diffuse = diffuse;
        this.specular = specular;
        this.shininess = shininess;
        // Nothing in this class changes hidden; Octree.updateAndCollect leaves hidden models out
        // when it gathers models.
        this.hidden = false;
    }

    public void onLoad() {}
    public void onUnload() {}
    public void setTextureIds(int[] ids) { this.textureIds = ids; }
    public void setBitmaps(Bitmap[] bmps) { this.bitmaps = bmps; }
    public float[] getAmbient() { return ambient; }
    public void onRelease() {}
    public boolean isHidden() { return hidden; }
    /**
     * Returns false both when no ids were set (null) and when an empty array was set.
     */
    public boolean hasTextures() { return textureIds != null && textureIds.length > 0; }
    public float getShininess() { return shininess; }
    public float[] getDiffuse() { return diffuse; }
    public float[] getSpecular() { return specular; }
    public int[] getTextureIds() { return textureIds; }
    public Bitmap[] getBitmaps() { return bitmaps; }
}
