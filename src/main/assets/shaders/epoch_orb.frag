#ifdef GL_ES
precision mediump float;
#endif

// Epoch orb: a glass disc filled up to u_fillLevel (0..1) with u_liquidColor; the surface waves
// with u_time and tilts with u_sway; a light rim marks the glass.
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform float u_fillLevel;
uniform vec3 u_liquidColor;
uniform float u_time;
uniform float u_sway;

void main() {
    vec2 p = v_texCoords - vec2(0.5);
    float d = length(p);
    float inside = 1.0 - smoothstep(0.46, 0.5, d);
    float surface = u_fillLevel + 0.02 * sin(v_texCoords.x * 12.0 + u_time * 3.0) + u_sway * p.x;
    float liquid = step(v_texCoords.y, surface);
    vec3 glass = vec3(0.08, 0.09, 0.12);
    vec3 col = mix(glass, u_liquidColor * (0.7 + 0.3 * v_texCoords.y), liquid);
    float rim = smoothstep(0.40, 0.47, d) * inside;
    col = mix(col, vec3(1.0), rim * 0.35);
    gl_FragColor = vec4(col, inside) * v_color * texture2D(u_texture, v_texCoords);
}
