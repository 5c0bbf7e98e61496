/*
 * Copies vertex, normal, texture-coordinate and index arrays into direct ByteBuffers in native
 * byte order, four bytes per float and two per short. Each buffer is flipped so its position is 0
 * and its limit is the written size. A null array leaves its buffer null, which hasTexCoords
 * reports for texture coordinates. The source arrays stay referenced, so scaleVertices rewrites
 * the vertex buffer from the original values each time.
 */
package com.lanvolor.b.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VertexData
{
    private ByteBuffer vertexBuffer;
    private ByteBuffer normalBuffer;
    private ByteBuffer texCoordBuffer;
    private ByteBuffer indexBuffer;
    private float[] vertices;
    private float[] normals;
    private short[] indices;
    private float[] texCoords;

    public VertexData(float[] vertices, float[] normals, float[] texCoords,
                      short[] indices)
    {
        this.vertices = vertices;
        this.normals = normals;
        this.indices = indices;
        this.texCoords = texCoords;
        createVertexBuffer();
        createNormalBuffer();
        createTexCoordBuffer();
        createIndexBuffer();
    }

    public int getIndexCount()
    {
        // Capacity counts bytes and each short index takes two, e.g. 36 indices give 72 bytes and
        // a count of 36; this needs non-null indices at construction.
        return indexBuffer.capacity() / 2;
    }

    /**
     * Scaling starts from the stored originals, so it does not accumulate: a factor of 2 followed
     * by a factor of 3 leaves the vertices at 3 times their original values, not 6.
     */
    public void scaleVertices(float factor)
    {
        if (vertices == null)
        {
            return;
        }

        ((Buffer) vertexBuffer).clear();

        // The clear above resets position to 0 and limit to capacity, so this loop overwrites the
        // same buffer in place instead of allocating; the flip after it restores the limit.
        for (int i = 0; i < vertices.length; i ++)
        {
            vertexBuffer.putFloat(vertices[i] * factor);
        }

        ((Buffer) vertexBuffer).flip();
    }

    public ByteBuffer getVertexBuffer()
    {
        return(vertexBuffer);
    }

    public ByteBuffer getIndexBuffer()
    {
        return indexBuffer;
    }

    public ByteBuffer getNormalBuffer()
    {
        return normalBuffer;
    }

    public ByteBuffer getTexCoordBuffer()
    {
        return texCoordBuffer;
    }

    public boolean hasTexCoords()
    {
        return texCoordBuffer != null;
    }

    /**
     * Each call allocates a fresh buffer, replacing any earlier one.
     */
    public void createVertexBuffer()
    {
        if (vertices == null)
        {
            return;
        }

        // A direct buffer in native order holds its data outside the Java heap in the layout
        // native graphics calls read.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder());

        for (int i = 0; i < vertices.length; i ++)
        {
            vertexBuffer.putFloat(vertices[i]);
        }

        ((Buffer) vertexBuffer).flip();
    }

    public void createNormalBuffer()
    {
        if (normals == null)
        {
            return;
        }

        normalBuffer = ByteBuffer.allocateDirect(normals.length * 4).order(ByteOrder.nativeOrder());

        for (int i = 0; i < normals.length; i ++)
        {
            normalBuffer.putFloat(normals[i]);
        }

        ((Buffer) normalBuffer).flip();
    }

    public void createTexCoordBuffer()
    {
        if (texCoords == null)
        {
            return;
        }

        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder());

        for (int i = 0; i < texCoords.length; i ++)
        {
            texCoordBuffer.putFloat(texCoords[i]);
        }

        ((Buffer) texCoordBuffer).flip();
    }

    public void createIndexBuffer()
    {
        if (indices == null)
        {
            return;
        }

        // Two bytes per short index, which getIndexCount divides back out.
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder());

        for (int i = 0; i < indices.length; i ++)
        {
            indexBuffer.putShort(indices[i]);
        }

        ((Buffer) indexBuffer).flip();
    }
}
