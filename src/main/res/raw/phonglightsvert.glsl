uniform mat4 uMVPMatrix;
uniform mat4 uMVMatrix;
uniform mat4 uNormalMatrix;
uniform vec4 uLightPos;
attribute vec4 aPosition;
attribute vec3 aNormal;
attribute vec2 aTextureCoord;
varying vec3 vNormal;
varying vec3 vToLight;
varying vec3 vToEye;
varying vec2 vTextureCoord;
void main() {
    vec4 p = uMVMatrix * aPosition;
    vNormal = (uNormalMatrix * vec4(aNormal, 0.0)).xyz;
    vToLight = uLightPos.xyz - p.xyz;
    vToEye = -p.xyz;
    vTextureCoord = aTextureCoord;
    gl_Position = uMVPMatrix * aPosition;
}
