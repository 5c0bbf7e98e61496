precision mediump float;
uniform samplerCube uTexture0;
uniform vec4 uMatAmbient;
varying vec3 vDirection;
void main() {
    gl_FragColor = textureCube(uTexture0, vDirection) * uMatAmbient;
}
