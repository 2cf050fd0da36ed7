#ifdef GL_ES
precision mediump float;
#endif

// Dissolve by threshold: a pixel is dropped once u_progress (0 = whole image, 1 = gone) passes
// its level, a mix of blocky noise and a sweep from the top (u_direction 1) or the bottom (-1).
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_progress;
uniform float u_direction;

void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    vec2 cell = floor(v_texCoords * 32.0);
    float noise = fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);
    float sweep = u_direction > 0.0 ? v_texCoords.y : 1.0 - v_texCoords.y;
    float level = 0.5 * noise + 0.5 * sweep;
    if (level < u_progress) discard;
    gl_FragColor = c;
}
