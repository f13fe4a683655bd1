// Stand-in for the host class net.minecraft.core.particles.ParticleGroup: holds only what this mod calls.
package net.minecraft.core.particles;

public class ParticleGroup {
    private final int limit;

    public ParticleGroup(int limit) {
        this.limit = limit;
    }

}
