// Stand-in for the host class net.minecraft.core.particles.ParticleGroup: holds only what this mod calls.
package net.minecraft.core.particles;

public class ParticleGroup {
    public ParticleGroup(int limit) {
    }

}
