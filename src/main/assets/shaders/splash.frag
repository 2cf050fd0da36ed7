#ifdef GL_ES
precision mediump float;
#endif

// Splash logo: fades in over the first quarter of u_duration, holds, fades out over the last quarter.
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_time;
uniform float u_duration;

void main() {
    float fadeIn = smoothstep(0.0, 0.24 * u_duration, u_time);
    float fadeOut = 1.0 - smoothstep(0.76 * u_duration, u_duration, u_time);
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    gl_FragColor = vec4(c.rgb, c.a * fadeIn * fadeOut);
}
