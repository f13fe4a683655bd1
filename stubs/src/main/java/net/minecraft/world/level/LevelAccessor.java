// Stand-in for the host class net.minecraft.world.level.LevelAccessor: holds only what this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends CommonLevelAccessor {
    LevelTickAccess<Block> m_183326_();

    LevelTickAccess<Fluid> m_183324_();

    ChunkSource m_7726_();

    RandomSource m_213780_();

    @Nullable
    MinecraftServer m_7654_();

    void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    /**
     * Abstract here, as is m_186469_; Minecraft gives both default bodies queueing a tick via
     * m_183326_ or m_183324_.
     */
    void m_186460_(BlockPos pos, Block block, int delay);

    void m_186469_(BlockPos pos, Fluid fluid, int delay);
}
