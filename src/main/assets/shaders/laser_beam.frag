#ifdef GL_ES
precision mediump float;
#endif

// Laser beam: the quad's length runs along u; across it (v) a white core fades into a glow in
// the batch colour.
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

void main() {
    float t = abs(v_texCoords.y - 0.5) * 2.0;
    float core = 1.0 - smoothstep(0.0, 0.25, t);
    float glow = 1.0 - smoothstep(0.1, 1.0, t);
    vec3 col = mix(v_color.rgb, vec3(1.0), core);
    gl_FragColor = vec4(col, glow * v_color.a) * texture2D(u_texture, v_texCoords);
}
