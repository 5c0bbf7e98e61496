/*
 * Draws an indexed mesh lit by the surface's single light, using a program compiled from the given
 * sources. The constructor caches attribute and uniform locations by name for position, normal,
 * optional texture coordinates, three matrices, the light, and the material terms. Each apply call
 * first has the camera fill the model-view-projection, model-view and normal matrices from the
 * body's matrix. It then uploads those matrices, the light, and the material's ambient, diffuse,
 * specular and shininess values. It binds textures only when hasTextures() and the mesh and
 * material all allow it, draws, and disables the arrays it enabled.
 */
package com.lanvolor.cubes3d.shader;

import static android.opengl.GLES20.*;

import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.VertexData;
import com.lanvolor.b.spatial.Camera;

public class PhongShader implements Shader {

    private int vertexShader;
    private int fragmentShader;
    private int program;

    private int positionLocation;
    private int normalLocation;
    private int textureCoordLocation;
    private int[] textureLocations;

    private int mvpMatrixLocation;
    private int mvMatrixLocation;
    private int normalMatrixLocation;

    private int hasTextureLocation;
    private int lightPosLocation;
    private int lightColorLocation;
    private int matAmbientLocation;
    private int matDiffuseLocation;
    private int matSpecularLocation;
    private int matShininessLocation;

    /**
     * Scratch matrices filled together by the camera on each apply call and uploaded right after.
     * Every apply call overwrites all three.
     */
    private float[] mvpMatrix;
    private float[] mvMatrix;
    private float[] normalMatrix;

    /**
     * Normals are always looked up, so the vertex source is expected to declare aNormal. Texture
     * samplers uTexture0 through uTexture(textureCount - 1) and aTextureCoord are looked up only
     * for a positive count.
     */
    public PhongShader(int textureCount, String vertexShaderSource, String fragmentShaderSource) {
        vertexShader = ShaderHelper.compileShader(GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = ShaderHelper.compileShader(GL_FRAGMENT_SHADER, fragmentShaderSource);
        program = ShaderHelper.linkProgram(vertexShader, fragmentShader);

        positionLocation = ShaderHelper.getAttribLocation(program, "aPosition");
        normalLocation = ShaderHelper.getAttribLocation(program, "aNormal");
        if (textureCount > 0) {
            textureLocations = new int[textureCount];
            for (int i = 0; i < textureCount; ++i) {
                textureLocations[i] = glGetUniformLocation(program, "uTexture" + i);
            }
            textureCoordLocation = glGetAttribLocation(program, "aTextureCoord");
        }

        mvpMatrixLocation = ShaderHelper.getUniformLocation(program, "uMVPMatrix");
        mvMatrixLocation = ShaderHelper.getUniformLocation(program, "uMVMatrix");
        normalMatrixLocation = ShaderHelper.getUniformLocation(program, "uNormalMatrix");
        hasTextureLocation = ShaderHelper.getUniformLocation(program, "uHasTexture");
        lightPosLocation = ShaderHelper.getUniformLocation(program, "uLightPos");
        lightColorLocation = ShaderHelper.getUniformLocation(program, "uLightColor");
        matAmbientLocation = ShaderHelper.getUniformLocation(program, "uMatAmbient");
        matDiffuseLocation = ShaderHelper.getUniformLocation(program, "uMatDiffuse");
        matSpecularLocation = ShaderHelper.getUniformLocation(program, "uMatSpecular");
        matShininessLocation = ShaderHelper.getUniformLocation(program, "uMatShininess");

        mvpMatrix = new float[16];
        mvMatrix = new float[16];
        normalMatrix = new float[16];
    }

    /**
     * Unlike the ambient shaders, this defaults to zero texture slots, so hasTextures() is false
     * and textures are never bound.
     */
    public PhongShader(String vertexShaderSource, String fragmentShaderSource) {
        this(0, vertexShaderSource, fragmentShaderSource);
    }

    /**
     * @see Shader#apply(RenderSurface, VertexData, Model, BodyBase, Camera)
     */
    @Override
    public void apply(RenderSurface rs, VertexData vertices, Model material, BodyBase body, Camera camera) {
        // Fills all three matrices in one call; they must be ready before the uploads below.
        camera.computeMatrices(body.getMatrix(), mvpMatrix, mvMatrix, normalMatrix);

        glUseProgram(program);
        glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        glUniformMatrix4fv(mvMatrixLocation, 1, false, mvMatrix, 0);
        glUniformMatrix4fv(normalMatrixLocation, 1, false, normalMatrix, 0);
        // Light position and color are read from the render surface on every draw, so a moved
        // light takes effect on the next frame.
        glUniform4fv(lightPosLocation, 1, rs.getLight().getLightPosition(), 0);
        glUniform4fv(lightColorLocation, 1, rs.getLight().getLightColor(), 0);
        glEnableVertexAttribArray(positionLocation);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 12, vertices.getVertexBuffer());
        glEnableVertexAttribArray(normalLocation);
        // Normals use the same layout as positions: three floats with a 12-byte stride, read from
        // a separate buffer.
        glVertexAttribPointer(normalLocation, 3, GL_FLOAT, false, 12, vertices.getNormalBuffer());
        // When the material is null, no material uniform, including the texture flag, is set, so
        // the program keeps whatever values it last had.
        if (material != null) {
            // Material fields map as: getAmbient to ambient vec4, getDiffuse to diffuse vec3,
            // getSpecular to specular vec3, getShininess to shininess.
            glUniform4fv(matAmbientLocation, 1, material.getAmbient(), 0);
            glUniform3fv(matDiffuseLocation, 1, material.getDiffuse(), 0);
            glUniform3fv(matSpecularLocation, 1, material.getSpecular(), 0);
            glUniform1f(matShininessLocation, material.getShininess());

            if (hasTextures() && vertices.hasTexCoords() && material.hasTextures()) {
                // The flag uniform is set to 2 when textures are bound and to 0 in the else
                // branch.
                glUniform1f(hasTextureLocation, 2F);
                int[] textureIds = material.getTextureIds();
                if (textureIds != null) {
                    // Only as many textures as the shader has slots are bound; with none the
                    // material draws untextured.
                    for (int i = 0; i < textureIds.length && i < textureLocations.length; ++i) {
                        glActiveTexture(GL_TEXTURE0 + i);
                        glBindTexture(GL_TEXTURE_2D, textureIds[i]);
                        glUniform1i(textureLocations[i], i);
                    }
                }
                glEnableVertexAttribArray(textureCoordLocation);
                glVertexAttribPointer(textureCoordLocation, 2, GL_FLOAT, false, 8, vertices.getTexCoordBuffer());
            } else {
                glUniform1f(hasTextureLocation, 0F);
            }
        }

        // Draws the index count as triangles, with indices read as unsigned shorts.
        glDrawElements(GL_TRIANGLES, vertices.getIndexCount(), GL_UNSIGNED_SHORT, vertices.getIndexBuffer());
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(normalLocation);
        // The same conditions that enabled the texture-coordinate array, so it is disabled only
        // when it was enabled.
        if (material != null && hasTextures() && material.hasTextures() && vertices.hasTexCoords()) {
            glDisableVertexAttribArray(textureCoordLocation);
        }
    }

    /**
     * True only when the constructor got a positive textureCount. apply checks it before touching
     * textureLocations.
     */
    public boolean hasTextures() {
        return textureLocations != null && textureLocations.length > 0;
    }
}
