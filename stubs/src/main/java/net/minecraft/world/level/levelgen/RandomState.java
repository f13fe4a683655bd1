// Stand-in for the host class net.minecraft.world.level.levelgen.RandomState: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seeded noise of one level's generator. */
public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    private RandomState(long seed, int seaLevel) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed, seaLevel);
    }

    public static RandomState create(long seed, int seaLevel) {
        return new RandomState(seed, seaLevel);
    }

    public Climate.Sampler m_224579_() {
        return sampler;
    }

    public long seed() {
        return seed;
    }
}
