package com.lanvolor.b.render;

import android.graphics.Bitmap;

/**
 * Holds geometry and textures; onLoad, onUnload and onRelease are hooks subclasses may override.
 */
public class Model
{
    protected int[] textureIds;
    protected Bitmap[] bitmaps;
    protected float[] vertices;
    protected float[] normals;
    protected float[] texCoords;
    protected float radius;
    protected boolean hidden;

    public Model(float[] vertices, float[] normals, float[] texCoords, float radius)
    {
        this.vertices = vertices;
    	this.normals = normals;
        this.texCoords = texCoords;
        this.radius = radius;
        this.hidden = false;
    }

    public void onLoad() {}
    public void onUnload() {}
    public void setTextureIds(int[] ids) { this.textureIds = ids; }
    public void setBitmaps(Bitmap[] bmps) { this.bitmaps = bmps; }
    public float[] getVertices() { return vertices; }
    public void onRelease() {}
    public boolean isHidden() { return hidden; }
    /**
     * False for null and for an empty id array.
     */
    public boolean hasTextures() { return textureIds != null && textureIds.length > 0; }
    public float getRadius() { return radius; }
    public float[] getNormals() { return normals; }
    public float[] getTexCoords() { return texCoords; }
    public int[] getTextureIds() { return textureIds; }
    public Bitmap[] getBitmaps() { return bitmaps; }
}
