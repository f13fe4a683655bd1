// Stand-in for the host class net.minecraft.world.level.chunk.ChunkGenerator: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;
    private Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;
    private Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    public ChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, biome -> biome.m_203334_().m_47536_());
    }

    public ChunkGenerator(BiomeSource biomeSource, Function<Holder<Biome>, BiomeGenerationSettings> generationSettings) {
        this.f_62137_ = biomeSource;
        this.generationSettingsGetter = generationSettings;
        this.featuresPerStep = Suppliers.memoize(() -> FeatureSorter.m_220603_(
                List.copyOf(biomeSource.m_207840_()), biome -> this.generationSettingsGetter.apply(biome).m_47818_(), true));
    }

    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    public BiomeSource m_62218_() {
        return f_62137_;
    }

    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.m_255081_(random, seed, f_62137_, sets);
    }

    /** Terrain height (first free y) of column x, z for the heightmap kind. */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract int m_6337_();

    public abstract int m_142062_();

    public abstract int m_6331_();

    /** The last generation step, run with a region over the new chunk. */
    public abstract void m_6929_(WorldGenRegion region);

    /** Host-internal: fills a chunk made for the first time (terrain and biomes); the plain generator leaves it empty. */
    public void fillNewChunk(ChunkAccess chunk, RandomState random) {
        chunk.m_183442_(f_62137_, random.m_224579_());
    }

}
