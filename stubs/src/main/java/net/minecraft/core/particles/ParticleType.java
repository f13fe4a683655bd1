// Stand-in for the host class net.minecraft.core.particles.ParticleType: holds only what this mod calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {
    }

}
