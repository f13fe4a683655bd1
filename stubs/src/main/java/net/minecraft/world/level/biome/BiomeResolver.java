// Stand-in for the host class net.minecraft.world.level.biome.BiomeResolver: holds only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
