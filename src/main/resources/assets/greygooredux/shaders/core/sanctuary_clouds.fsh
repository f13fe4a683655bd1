#version 150

// A plain placeholder sky: a day-lit gradient with slow banded clouds above the horizon.
uniform float CloudTime;
uniform float DayPhase;

in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 dir = normalize(direction);
    // Day time 0 is sunrise, so the light peaks at phase 0.25 (noon) and is lowest at 0.75 (midnight).
    float light = clamp(0.5 + 0.5 * sin(6.2831853 * DayPhase), 0.15, 1.0);
    vec3 sky = mix(vec3(0.75, 0.85, 1.0), vec3(0.35, 0.55, 0.95), clamp(dir.y, 0.0, 1.0));
    vec2 plane = dir.xz / max(abs(dir.y), 0.08) + vec2(CloudTime * 0.02, 0.0);
    float cloud = smoothstep(0.35, 0.9, 0.5 + 0.25 * sin(plane.x * 1.7) + 0.25 * sin(plane.y * 2.3 + plane.x * 0.6));
    fragColor = vec4(mix(sky, vec3(1.0), cloud * 0.7) * light, 1.0);
}
