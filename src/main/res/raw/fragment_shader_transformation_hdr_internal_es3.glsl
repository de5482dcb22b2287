#version 300 es
// Copies an HDR frame in its internal (linear) colour space, through the RGB matrix uRgbMatrix.
precision mediump float;
uniform sampler2D uTexSampler;
uniform mat4 uRgbMatrix;
in vec2 vTexSamplingCoord;
out vec4 outColor;

void main() {
  vec4 inputColor = texture(uTexSampler, vTexSamplingCoord);
  outColor = vec4((uRgbMatrix * vec4(inputColor.rgb, 1.0)).rgb, inputColor.a);
}
