precision mediump float;
uniform sampler2D uTexture0;
uniform vec4 uMatAmbient;
varying vec2 vTextureCoord;
void main() {
    gl_FragColor = texture2D(uTexture0, vTextureCoord) * uMatAmbient;
}
