// Stand-in for the host class net.minecraft.core.particles.ParticleTypes: holds only what this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    public static final ParticleType<DustParticleOptions> f_123811_ = Registry.m_122961_(BuiltInRegistries.f_257034_,
            "dust", new ParticleType<DustParticleOptions>(false) {
            });
    public static final SimpleParticleType f_123748_ = register("happy_villager");
    public static final SimpleParticleType f_123810_ = register("end_rod");
    public static final SimpleParticleType f_123813_ = register("enchanted_hit");
    public static final SimpleParticleType f_175827_ = register("electric_spark");

    private ParticleTypes() {
    }

    /**
     * This stub's ParticleType constructor discards the false passed here. The game's ParticleType
     * keeps the flag and reports it through a getter.
     */
    private static SimpleParticleType register(String id) {
        return Registry.m_122961_(BuiltInRegistries.f_257034_, id, new SimpleParticleType(false));
    }
}
