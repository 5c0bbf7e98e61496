/*
 * Keys under which ShaderHelper stores one shared program per kind.
 */
package com.lanvolor.cubes3d.shader;

public enum ShaderType {
	DEFAULT,
	PHONG_PLAIN,
	PHONG_TEXTURED,
	SKYBOX,
	CAMERA_INDIPENDENT,
	PARTICLES;
}
