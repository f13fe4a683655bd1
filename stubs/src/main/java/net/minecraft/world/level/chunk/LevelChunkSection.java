// Stand-in for the host class net.minecraft.world.level.chunk.LevelChunkSection: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states (index y, z, x) and 4x4x4 biome cells. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    /**
     * Only the non-air count is kept here. The game's section also counts randomly ticking blocks
     * and fluids.
     */
    private int nonAir;
    private PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(Holder<Biome> biome) {
        this.biomes = new PalettedContainer<>(4, biome);
    }

    static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState m_62982_(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        if (old == null) {
            old = Blocks.f_50016_.m_49966_();
        }
        if (!old.m_60795_()) {
            nonAir--;
        }
        if (!state.m_60795_()) {
            nonAir++;
        }
        states[i] = state;
        return old;
    }

    public boolean m_188008_() {
        return nonAir == 0;
    }

    public PalettedContainerRO<Holder<Biome>> m_187996_() {
        return biomes;
    }

    public Holder<Biome> m_204433_(int x, int y, int z) {
        return biomes.m_63087_(x & 3, y & 3, z & 3);
    }

    void setBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes.m_63127_(x & 3, y & 3, z & 3, biome);
    }
}
