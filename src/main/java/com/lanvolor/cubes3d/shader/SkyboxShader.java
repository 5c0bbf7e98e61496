/*
 * Draws a skybox: the constructor compiles and links the program and looks up its locations once,
 * and apply draws a position-only mesh sampled from a cube map with depth writes turned off.
 */
package com.lanvolor.cubes3d.shader;

import android.opengl.GLES20;

import com.lanvolor.render.RenderSurface;
import com.lanvolor.render.paint.BodyBase;
import com.lanvolor.b.render.Model;
import com.lanvolor.b.render.Shader;
import com.lanvolor.b.render.VertexData;
import com.lanvolor.b.spatial.Camera;

public class SkyboxShader implements Shader {
	private int[] textureUniforms;
	private int vertexShader;
	private int fragmentShader;
	private int program;
	private int positionAttrib;
	private int ambientLoc;
	private int mvpMatrixLoc;
	private float[] mvpMatrix;
	
	public SkyboxShader(String vertexShader, String fragmentShader){
		this.vertexShader 		= ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		this.fragmentShader 	= ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		this.program 			= ShaderHelper.linkProgram(this.vertexShader, this.fragmentShader);
		this.positionAttrib 	= ShaderHelper.getAttribLocation(this.program, "aPosition");
		// The sampler is looked up without the throwing helper; a location of -1 makes glUniform1i
		// do nothing under GL ES.
		this.textureUniforms = new int[]{
				GLES20.glGetUniformLocation(this.program, "uTexture0")
		};
		this.mvpMatrixLoc = ShaderHelper.getUniformLocation(program, "uMVPMatrix");
		this.ambientLoc	= ShaderHelper.getUniformLocation(program, "uMatAmbient");
		// One matrix is reused for every apply call.
		this.mvpMatrix 	= new float[16];
	}
	
	@Override
	public void apply(RenderSurface rs, VertexData data, Model model, BodyBase body, Camera camera) {
		// The skybox is drawn without writing to the depth buffer.
		GLES20.glDepthMask(false);
		
		// The camera combines the body's matrix into mvpMatrix.
		camera.projectPoint(body.getMatrix(), mvpMatrix);
		
		GLES20.glUseProgram(this.program);
	
		GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
		
		// Pass in the position information
		GLES20.glEnableVertexAttribArray(this.positionAttrib);
		// The stride is 12 bytes, which is 3 floats of 4 bytes each, so the buffer must hold
		// tightly packed x, y, z positions.
		GLES20.glVertexAttribPointer(this.positionAttrib,
				3,
				GLES20.GL_FLOAT,
				false, 
				12, 
				data.getVertexBuffer());
	    
		// With no model, the ambient and texture uniforms keep whatever values this program last
		// had, since GL uniforms persist per program.
		if(model != null){
		    // The ambient uniform takes 4 floats from the start of model.getAmbient().
		    GLES20.glUniform4fv(ambientLoc, 1, model.getAmbient(), 0);
			int[] textures = model.getTextureIds();
			if(textures != null){

				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				// The cube map is bound on texture unit 0, and the sampler is set to that unit.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textures[0]);
				GLES20.glUniform1i(this.textureUniforms[0],0);
			}		
		}
		
		// Draw the vertices as triangles
		GLES20.glDrawElements(
				GLES20.GL_TRIANGLES,
				data.getIndexCount(),
				GLES20.GL_UNSIGNED_SHORT,
				data.getIndexBuffer());
		
		// Disable the enabled attribs
		GLES20.glDisableVertexAttribArray(this.positionAttrib);
		// Depth writes are turned back on so that later draws update the depth buffer.
		GLES20.glDepthMask(true);
	}
}
