precision mediump float;
uniform vec4 uLightColor;
uniform vec4 uMatAmbient;
uniform vec3 uMatDiffuse;
uniform vec3 uMatSpecular;
uniform float uMatShininess;
uniform float uHasTexture;
uniform sampler2D uTexture0;
varying vec3 vNormal;
varying vec3 vToLight;
varying vec3 vToEye;
varying vec2 vTextureCoord;
void main() {
    vec3 n = normalize(vNormal);
    vec3 l = normalize(vToLight);
    float d = max(dot(n, l), 0.0);
    float s = pow(max(dot(reflect(-l, n), normalize(vToEye)), 0.0), max(uMatShininess, 1.0));
    vec4 base = uHasTexture > 0.5 ? texture2D(uTexture0, vTextureCoord) : vec4(1.0);
    vec3 light = uMatAmbient.rgb + (uMatDiffuse * d + uMatSpecular * s) * uLightColor.rgb;
    gl_FragColor = vec4(base.rgb * min(light, vec3(1.0)), base.a * uMatAmbient.a);
}
