#ifdef GL_ES
precision mediump float;
#endif

// Nuclear explosion: a round fireball over the drawn quad, white-hot centre, orange edge, fading
// out towards the rim. Colour and opacity come from the batch colour.
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

void main() {
    float d = length(v_texCoords - vec2(0.5)) * 2.0;
    float core = 1.0 - smoothstep(0.0, 0.35, d);
    float ball = 1.0 - smoothstep(0.3, 1.0, d);
    vec3 col = mix(vec3(1.0, 0.45, 0.1), vec3(1.0, 0.95, 0.7), core);
    gl_FragColor = vec4(col, ball) * v_color * texture2D(u_texture, v_texCoords);
}
