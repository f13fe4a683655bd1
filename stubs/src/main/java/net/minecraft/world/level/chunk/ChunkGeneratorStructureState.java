// Stand-in for the host class net.minecraft.world.level.chunk.ChunkGeneratorStructureState: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a generator places and its seed; the stand-in places no structures. */
public class ChunkGeneratorStructureState {
    private ChunkGeneratorStructureState(RandomState randomState, long seed, BiomeSource biomeSource,
                                         List<Holder<StructureSet>> structureSets) {
    }

    public static ChunkGeneratorStructureState m_255081_(RandomState random, long seed, BiomeSource biomeSource,
                                                         HolderLookup<StructureSet> sets) {
        return new ChunkGeneratorStructureState(random, seed, biomeSource, List.copyOf(sets.m_214062_().toList()));
    }

}
