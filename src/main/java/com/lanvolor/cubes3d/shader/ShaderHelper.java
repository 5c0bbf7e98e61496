/*
 * Builds and holds the shared GL ES 2.0 shader programs. The loadShaders method reads the shader
 * sources from raw resources and builds one Shader per ShaderType into a static map. The
 * getProgram method reads that map, and shaderFor maps a Shader instance to the shared program of
 * its class. The compile, link and lookup helpers are what the Shader classes call in their
 * constructors; they log failures and throw, except that compileShader returns 0.
 */
package com.lanvolor.cubes3d.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.lanvolor.cubes3d.R;
import com.lanvolor.engine.GameActivity;
import com.lanvolor.b.render.Shader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ShaderHelper {
	/**
	 * Filled only by loadShaders; getProgram returns null for a type before it has run or when
	 * building that type failed.
	 */
	private static HashMap<ShaderType,Shader> programs = new HashMap<ShaderType,Shader>();
	
	/**
	 * Returns a linked program handle or throws; a failed attach or link deletes the program first
	 * so no handle is left behind.
	 */
	public static int linkProgram(int vertId, int fragId){

        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure, which skips straight to the throw below.
        if (program != 0) {
            try {
                GLES20.glAttachShader(program, vertId);
                checkGlError("glAttachShader(Vertex)");
                GLES20.glAttachShader(program, fragId);
                checkGlError("glAttachShader(Fragment)");
            } catch (RuntimeException e) {
                // A failed compile hands in id 0, so the attach fails: delete the program first.
                GLES20.glDeleteProgram(program);
                throw e;
            }
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A failed link logs the info log, deletes the program and sets it to 0, so the check
            // below throws.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("Error", "Could not link program: " +
                        GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        if (program == 0) {
            throw new RuntimeException("Could not create shader program");
        }
        return program;

    }

    public static int compileShader(int type, String src){

        // Unlike linkProgram, a compile failure is logged and returns 0 instead of throwing.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("Shader", "Could not compile shader " + type + ":");
            Log.e("Shader", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;

    }
    
    /**
     * Returns null for a null shader or for a class not listed here; PhongShader is split by
     * whether it has textures.
     */
    public static Shader shaderFor(Shader shader){
    	Shader shared = null;
    	if(shader != null){
    		if(shader instanceof PhongShader){
    			if(((PhongShader)shader).hasTextures()){
    				shared = ShaderHelper.getProgram(ShaderType.PHONG_TEXTURED);
    			}else{
    				shared = ShaderHelper.getProgram(ShaderType.PHONG_PLAIN);
    			}
    		}else if(shader instanceof SkyboxShader){
    			shared = ShaderHelper.getProgram(ShaderType.SKYBOX);
    		}else if(shader instanceof WorldAmbientShader){
    			shared = ShaderHelper.getProgram(ShaderType.DEFAULT);
    		}else if(shader instanceof AmbientTextureShader){
    			shared = ShaderHelper.getProgram(ShaderType.CAMERA_INDIPENDENT);
    		}else if(shader instanceof AmbientColorShader){
    			shared = ShaderHelper.getProgram(ShaderType.PARTICLES);
    		}
    	}
    	return shared;
    }
    
    public static Shader getProgram(ShaderType type){
    	return programs.get(type);
    }
    
	/**
	 * Joins lines with '\n' and drops the final one; for example, lines "a" and "b" build
	 * "a\nb\n", which becomes "a\nb". Any exception is logged and whatever was read so far is
	 * returned, which may be empty.
	 */
	public final static String readRawResource(int resourceId) {
		BufferedReader reader = null;
		StringBuilder body = new StringBuilder();
		try {
			InputStream inputStream = GameActivity.getInstance().getResources().openRawResource(resourceId);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String nextLine = reader.readLine();
			while (nextLine != null) {
				body.append(nextLine).append('\n');
				nextLine = reader.readLine();
			}
			if(body.length() > 0) {
				body.deleteCharAt(body.length() - 1);
			}
		}catch (Exception e) {
			Log.d("ERROR", "Could not read shader: " + e.getLocalizedMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					Log.d("ERROR", "Could not close stream: " + e1.getLocalizedMessage());
				}
			}
		}
		
		return body.toString();
	}
	
	/**
	 * The throw ends the loop on the first error, so any further queued GL errors stay queued for
	 * the next call to glGetError.
	 */
	public static void checkGlError(String label) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			String message = label +": glError " + error;
			Log.e("ERROR", message);
			throw new RuntimeException(message);
		}
	}
    
	/**
	 * Each type is built in turn; an exception stops the rest, keeps the entries already stored
	 * and returns false.
	 */
	public static boolean loadShaders(){
		boolean success = true;
		try{
			String vertShader = ShaderHelper.readRawResource(R.raw.phonglightsvert);
			String fragShader = ShaderHelper.readRawResource(R.raw.phonglightsfrag);
			programs.put(ShaderType.PHONG_PLAIN,  new PhongShader(vertShader, fragShader));
			// Same sources as PHONG_PLAIN with an extra leading argument of 1; shaderFor picks
			// this entry for a PhongShader that has textures.
			programs.put(ShaderType.PHONG_TEXTURED, new PhongShader(1,vertShader, fragShader));
			
			vertShader = ShaderHelper.readRawResource(R.raw.skyboxvert);
			fragShader = ShaderHelper.readRawResource(R.raw.skyboxfrag);
			programs.put(ShaderType.SKYBOX, new SkyboxShader(vertShader, fragShader));
			
			vertShader = ShaderHelper.readRawResource(R.raw.defaultvert);
			fragShader = ShaderHelper.readRawResource(R.raw.defaultfrag);
			programs.put(ShaderType.DEFAULT, new WorldAmbientShader(vertShader, fragShader));
			
			// DEFAULT, CAMERA_INDIPENDENT and PARTICLES share the default vertex source and each
			// read it again.
			vertShader = ShaderHelper.readRawResource(R.raw.defaultvert);
			fragShader = ShaderHelper.readRawResource(R.raw.defaultfrag);
			programs.put(ShaderType.CAMERA_INDIPENDENT, new AmbientTextureShader(vertShader, fragShader));
			
			vertShader = ShaderHelper.readRawResource(R.raw.defaultvert);
			fragShader = ShaderHelper.readRawResource(R.raw.particlesfrag);
			programs.put(ShaderType.PARTICLES, new AmbientColorShader(vertShader, fragShader));
		}catch(Exception e){
			success = false;
			Log.e("Shader init", "Could not initialize shaders", e);
		}
		return success;
	}
    
    public static int getAttribLocation(int program, String attribName){
    	int handle = GLES20.glGetAttribLocation(program, attribName);
    	checkGlError("glGetAttribLocation " + attribName);
		// -1 means the attribute is absent or inactive in the linked program.
		if(handle == -1) {
			throw new RuntimeException("Could not get attrib location for " + attribName);
		}
		return handle;
    }
    
    /**
     * Throws when the uniform is missing or was optimized out.
     */
    public static int getUniformLocation(int program, String uniformName){
    	int handle = GLES20.glGetUniformLocation(program, uniformName);
    	checkGlError("glGetUniformLocation " + uniformName);
		if(handle == -1) {
			throw new RuntimeException("Could not get uniform location for " + uniformName);
		}
		return handle;
    }

}
