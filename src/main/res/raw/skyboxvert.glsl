uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
varying vec3 vDirection;
void main() {
    vDirection = aPosition.xyz;
    gl_Position = uMVPMatrix * aPosition;
}
