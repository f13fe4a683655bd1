// Stand-in for the host class net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Noise generator stand-in: terrain is a seeded smooth height field around the sea level (no caves,
 * ores or features), filled with the settings' default block and fluid.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final Codec<NoiseBasedChunkGenerator> f_188614_ = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(ChunkGenerator::m_62218_),
            NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(generator -> generator.f_64318_))
            .apply(instance, NoiseBasedChunkGenerator::new));

    protected final Holder<NoiseGeneratorSettings> f_64318_;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.f_64318_ = settings;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return f_188614_;
    }

    private NoiseSettings noise() {
        return f_64318_.m_203334_().f_64439_();
    }

    @Override
    public int m_6337_() {
        return f_64318_.m_203334_().f_64444_();
    }

    @Override
    public int m_142062_() {
        return noise().f_158688_();
    }

    @Override
    public int m_6331_() {
        return noise().f_158689_();
    }

    /** The solid top (first free y) of column x, z: sea level -28 .. +36 from seeded noise, inside the level's range. */
    private int terrainTop(int x, int z, LevelHeightAccessor level, RandomState random) {
        double shape = Climate.ValueNoise.sample(random.seed() + 101, x / 160.0, z / 160.0);
        double detail = Climate.ValueNoise.sample(random.seed() + 211, x / 40.0, z / 40.0);
        int top = m_6337_() + 4 + (int) Math.round(shape * 32.0 + detail * 4.0);
        int min = Math.max(level.m_141937_(), m_142062_());
        int max = Math.min(level.m_151558_(), m_142062_() + m_6331_());
        return Math.max(min + 1, Math.min(max - 1, top));
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int top = terrainTop(x, z, level, random);
        boolean fluidCounts = type == Heightmap.Types.WORLD_SURFACE_WG || type == Heightmap.Types.WORLD_SURFACE
                || type == Heightmap.Types.MOTION_BLOCKING || type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        if (fluidCounts && top <= m_6337_() && !f_64318_.m_203334_().f_64441_().m_60795_()) {
            return m_6337_() + 1;
        }
        return top;
    }

    @Override
    public void fillNewChunk(ChunkAccess chunk, RandomState random) {
        super.fillNewChunk(chunk, random);
        // No surface rules run here, so no grass, sand or bedrock layer is placed. The game's
        // noise generator applies those rules after filling the terrain.
        BlockState block = f_64318_.m_203334_().f_64440_();
        BlockState fluid = f_64318_.m_203334_().f_64441_();
        int bottom = Math.max(chunk.m_141937_(), m_142062_());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.m_7697_().m_45604_() + dx;
                int z = chunk.m_7697_().m_45605_() + dz;
                int top = terrainTop(x, z, chunk, random);
                for (int y = bottom; y < top; y++) {
                    chunk.m_6978_(pos.m_122178_(x, y, z), block, false);
                }
                // The fluid here fills up to and including the sea level. The game's noise
                // generator places the default fluid only below the sea level, with lava below y
                // -54.
                for (int y = top; y <= m_6337_() && y < chunk.m_151558_(); y++) {
                    chunk.m_6978_(pos.m_122178_(x, y, z), fluid, false);
                }
            }
        }
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }
}
