// Stand-in for the host interface net.minecraft.core.particles.ParticleOptions: holds only what this mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
