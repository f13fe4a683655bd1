// Stand-in for the host class net.minecraft.world.level.chunk.ChunkAccess: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.TickContainerAccess;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    protected final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();
    protected volatile boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, @Nullable Holder<Biome> biome) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            // Each section starts with the one biome passed in, or null when none is given, so
            // biome reads can return null. The game instead fills missing sections with the plains
            // biome from its registry.
            sections[i] = new LevelChunkSection(biome);
        }
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    @Override
    public int m_141928_() {
        return levelHeightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }

    @Nullable
    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void m_142169_(BlockEntity blockEntity);

    public abstract void m_8114_(BlockPos pos);

    @Nullable
    public abstract LevelAccessor getWorldForge();

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= sections.length) {
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
        return sections[index].m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean m_6344_() {
        return unsaved;
    }

    public TickContainerAccess<Block> m_183531_() {
        return blockTicks;
    }

    public TickContainerAccess<Fluid> m_183526_() {
        return fluidTicks;
    }

    /** Block y of the topmost block counted by the heightmap kind in column x, z (minY - 1 when none). */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        // This scans the column downward from the top on every call. The game's chunks read a
        // stored heightmap that block changes keep current.
        return type.firstAvailable(this, chunkPos.m_45604_() + (x & 15), chunkPos.m_45605_() + (z & 15)) - 1;
    }

    /** Biome cell at quart coordinates (block coordinate / 4). */
    public Holder<Biome> m_203495_(int x, int y, int z) {
        int minQuart = m_141937_() >> 2;
        int maxQuart = minQuart + (m_141928_() >> 2) - 1;
        int qy = Math.max(minQuart, Math.min(maxQuart, y));
        int index = m_151566_(qy >> 2);
        return sections[index].m_204433_(x & 3, qy & 3, z & 3);
    }

    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int minQx = chunkPos.m_45604_() >> 2;
        int minQz = chunkPos.m_45605_() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int minQy = m_151568_(i) << 2;
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        sections[i].setBiome(x, y, z, resolver.m_203407_(minQx + x, minQy + y, minQz + z, sampler));
                    }
                }
            }
        }
    }
}
