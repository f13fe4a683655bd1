// Stand-in for the host class net.minecraft.server.level.WorldGenRegion: holds only what this mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTickAccess;

/** The generation view over one new chunk: reads and writes inside it, other chunks read as stored (or air). */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final LevelChunk center;

    public WorldGenRegion(ServerLevel level, LevelChunk center) {
        this.level = level;
        this.center = center;
    }

    public ChunkPos m_143488_() {
        return center.m_7697_();
    }

    @Nullable
    private ChunkAccess chunkAt(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public long m_7328_() {
        return level.m_7328_();
    }

    @Override
    @Nullable
    public ChunkAccess m_6325_(int x, int z) {
        if (x == center.m_7697_().f_45578_ && z == center.m_7697_().f_45579_) {
            return center;
        }
        // Any stored chunk is visible here, where Minecraft limits the region to chunks within its
        // generation radius and fails on others.
        return level.storedChunk(x, z);
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return m_6325_(x, z) != null;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = m_6325_(x >> 4, z >> 4);
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x, z) + 1;
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos);
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        ChunkAccess chunk = chunkAt(pos);
        return chunk == null || m_151570_(pos) ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        ChunkAccess chunk = chunkAt(pos);
        // Only the center chunk is writable, so a feature crossing into a neighbouring chunk loses
        // those blocks; Minecraft also lets generation write into nearby chunks of the region.
        if (chunk != center || m_151570_(pos)) {
            return false;
        }
        return center.m_6978_(pos, state, false) != null;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, 512);
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        return !m_8055_(pos).m_60795_() && m_7471_(pos, false);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        return level.m_7967_(entity);
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return List.of();
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return List.of();
    }

    @Override
    public List<? extends Player> m_6907_() {
        return List.of();
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    @Override
    public int m_5736_() {
        return level.m_5736_();
    }

    @Override
    public DimensionType m_6042_() {
        return level.m_6042_();
    }

    @Override
    public RegistryAccess m_9598_() {
        return level.m_9598_();
    }

    @Override
    public WorldBorder m_6857_() {
        return level.m_6857_();
    }

    @Override
    public LevelTickAccess<Block> m_183326_() {
        return level.m_183326_();
    }

    @Override
    public LevelTickAccess<Fluid> m_183324_() {
        return level.m_183324_();
    }

    @Override
    public ChunkSource m_7726_() {
        return level.m_7726_();
    }

    @Override
    public RandomSource m_213780_() {
        return level.m_213780_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return level.m_7654_();
    }

    @Override
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Ticks asked for during generation are kept in the chunk and run once it is loaded. */
    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        level.m_186460_(pos, block, delay);
    }

    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
        level.m_186469_(pos, fluid, delay);
    }
}
