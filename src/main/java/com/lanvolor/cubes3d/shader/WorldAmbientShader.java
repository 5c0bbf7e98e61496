/*
 * Draws an indexed mesh with a flat material ambient color and optional textures, using a matrix
 * the camera builds with its view-projection transform from the body's matrix. The constructor
 * compiles, links and caches locations once. apply uploads the matrix and ambient color, binds as
 * many textures as both the material and the shader's slots allow, draws, and disables what it
 * enabled. The matrix field is scratch that every apply call overwrites.
 */
package com.lanvolor.cubes3d.shader;

import static android.opengl.GLES20.*;

import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.VertexData;
import com.lanvolor.b.spatial.Camera;

public class WorldAmbientShader implements Shader {

    private int vertexShader;
    private int fragmentShader;
    private int program;

    private int positionLocation;
    private int[] textureLocations;
    private int textureCoordLocation;
    private int mvpMatrixLocation;
    private int ambientColorLocation;

    private float[] matrix;

    /**
     * Samplers are named uTexture0 upward. A textureCount of zero or less leaves textureLocations
     * null and skips the aTextureCoord lookup.
     */
    public WorldAmbientShader(int textureCount, String vertexShaderSource, String fragmentShaderSource) {
        vertexShader = ShaderHelper.compileShader(GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = ShaderHelper.compileShader(GL_FRAGMENT_SHADER, fragmentShaderSource);
        program = ShaderHelper.linkProgram(vertexShader, fragmentShader);

        positionLocation = ShaderHelper.getAttribLocation(program, "aPosition");
        if (textureCount > 0) {
            textureLocations = new int[textureCount];
            for (int i = 0; i < textureCount; ++i) {
                textureLocations[i] = glGetUniformLocation(program, "uTexture" + i);
            }
            textureCoordLocation = glGetAttribLocation(program, "aTextureCoord");
        }

        mvpMatrixLocation = ShaderHelper.getUniformLocation(program, "uMVPMatrix");
        ambientColorLocation = ShaderHelper.getUniformLocation(program, "uMatAmbient");

        matrix = new float[16];
    }

    /**
     * One texture slot by default.
     */
    public WorldAmbientShader(String vertexShaderSource, String fragmentShaderSource) {
        this(1, vertexShaderSource, fragmentShaderSource);
    }

    /**
     * @see Shader#apply(RenderSurface, VertexData, Model, BodyBase, Camera)
     */
    @Override
    public void apply(RenderSurface rs, VertexData vertices, Model material, BodyBase body, Camera camera) {
        // This shader uses the camera's view-projection transform, where AmbientTextureShader uses
        // transformByProjection. The matrix must be filled before it is uploaded.
        camera.transformByViewProjection(body.getMatrix(), this.matrix);

        glUseProgram(program);
        glUniformMatrix4fv(mvpMatrixLocation, 1, false, this.matrix, 0);
        glEnableVertexAttribArray(positionLocation);
        // Three-float positions, 12-byte stride.
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 12, vertices.getVertexBuffer());

        if (material != null) {
            // Ambient color is taken from material.getAmbient() as one vec4.
            glUniform4fv(ambientColorLocation, 1, material.getAmbient(), 0);

            // A null textureLocations means the shader has no slots, so texturing is skipped even
            // when the material has textures.
            if (textureLocations != null && vertices.hasTexCoords() && material.hasTextures()) {
                int[] textureIds = material.getTextureIds();
                if (textureIds != null) {
                    // Texture i is bound to unit i, for as many ids as the shader has slots; a
                    // shader with none draws the material untextured.
                    for (int i = 0; i < textureIds.length && i < textureLocations.length; ++i) {
                        glActiveTexture(GL_TEXTURE0 + i);
                        glBindTexture(GL_TEXTURE_2D, textureIds[i]);
                        // Sampler i is pointed at unit i, for example uTexture1 at GL_TEXTURE1.
                        glUniform1i(textureLocations[i], i);
                    }
                }
                glEnableVertexAttribArray(textureCoordLocation);
                // Two-float texture coordinates, 8-byte stride.
                glVertexAttribPointer(textureCoordLocation, 2, GL_FLOAT, false, 8, vertices.getTexCoordBuffer());
            }
        }

        // Indices are unsigned shorts, so at most 65536 vertices can be addressed.
        glDrawElements(GL_TRIANGLES, vertices.getIndexCount(), GL_UNSIGNED_SHORT, vertices.getIndexBuffer());
        glDisableVertexAttribArray(positionLocation);
        // Disables the coordinate array under exactly the conditions that enabled it.
        if (material != null && textureLocations != null && material.hasTextures() && vertices.hasTexCoords()) {
            glDisableVertexAttribArray(textureCoordLocation);
        }
    }
}
