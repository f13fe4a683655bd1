#version 150

// The renderer hands a clip-space triangle at z = 1, so it is drawn at the far plane as given.
in vec3 Position;

uniform mat4 SkyInverse;

out vec3 direction;

void main() {
    gl_Position = vec4(Position.xy, 1.0, 1.0);
    // SkyInverse turns the far-plane point back into a view direction in world orientation.
    vec4 far = SkyInverse * vec4(Position.xy, 1.0, 1.0);
    direction = far.xyz / far.w;
}
