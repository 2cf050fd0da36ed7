#ifdef GL_ES
precision mediump float;
#endif

// Laser impact: a round glow in the batch colour with a white centre, drawn with laser_beam.vert.
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

void main() {
    float d = length(v_texCoords - vec2(0.5)) * 2.0;
    float core = 1.0 - smoothstep(0.0, 0.3, d);
    float glow = 1.0 - smoothstep(0.2, 1.0, d);
    vec3 col = mix(v_color.rgb, vec3(1.0), core);
    gl_FragColor = vec4(col, glow * v_color.a) * texture2D(u_texture, v_texCoords);
}
