// Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level instanceof net.minecraft.server.level.ServerLevel server ? server.defaultBiome() : null);
        this.level = level;
    }

    @Override
    public LevelAccessor getWorldForge() {
        return level;
    }

    public boolean m_62913_(boolean loaded) {
        boolean was = this.loaded;
        this.loaded = loaded;
        return was;
    }

    @Override
    @Nullable
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        return m_6978_(pos, state, isMoving, true);
    }

    /**
     * Stores the state; in a loaded chunk on the server the old block's onRemove and (when
     * place is set) the new block's onPlace run, and a block entity is made for an entity block.
     * Returns the old state, or null when nothing changed.
     */
    @Nullable
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving, boolean place) {
        int index = m_151564_(pos.m_123342_());
        // A y outside the sections gives null here. The game's chunk indexes its section array
        // directly, so it throws for such a y.
        if (index < 0 || index >= sections.length) {
            return null;
        }
        LevelChunkSection section = sections[index];
        BlockState old = section.m_62986_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
        if (old == state) {
            return null;
        }
        Block block = state.m_60734_();
        // The game runs onRemove and onPlace on the server whether or not the chunk is loaded.
        // Here neither runs until the loaded flag is set through m_62913_.
        boolean live = loaded && !level.f_46443_;
        boolean oldHadEntity = old.m_155947_();
        if (live) {
            old.m_60734_().m_6810_(old, level, pos, state, isMoving);
        }
        if (oldHadEntity && old.m_60734_() != block && blockEntities.containsKey(pos)) {
            m_8114_(pos);
        }
        if (section.m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_60734_() != block) {
            return null;
        }
        if (live && place) {
            block.m_6807_(state, level, pos, old, isMoving);
        }
        if (state.m_155947_()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || existing.m_58900_().m_60734_() != block) {
                createBlockEntity(pos, state);
            } else {
                existing.m_155250_(state);
            }
        }
        unsaved = true;
        return old;
    }

    @Nullable
    private BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity created = entityBlock.m_142194_(pos.m_7949_(), state);
        if (created != null) {
            m_142169_(created);
        }
        return created;
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        // The game's plain lookup never creates a missing block entity and returns null instead.
        // This stub creates one whenever the state at pos has a block entity.
        BlockEntity existing = blockEntities.get(pos);
        if (existing == null) {
            BlockState state = m_8055_(pos);
            if (state.m_155947_()) {
                existing = createBlockEntity(pos, state);
            }
        } else if (existing.m_58901_()) {
            blockEntities.remove(pos);
            return null;
        }
        return existing;
    }

    @Override
    public void m_142169_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_().m_7949_();
        if (!m_8055_(pos).m_155947_()) {
            return;
        }
        blockEntity.m_142339_(level);
        blockEntity.m_6339_();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.m_7651_();
        }
        unsaved = true;
    }

    @Override
    public void m_8114_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.m_7651_();
            unsaved = true;
        }
    }

    @Override
    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }
}
