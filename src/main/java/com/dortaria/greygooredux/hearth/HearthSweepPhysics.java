package com.dortaria.greygooredux.hearth;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.ticks.LevelChunkTicks;

/**
 * Records the cells a clearing sweep replaced that held a falling block or a
 * fluid, and cancels the pending falling-block and fluid ticks at those cells
 * so the sweep's own replacements do not set off gravity or fluid flow.
 */
final class HearthSweepPhysics {
    /**
     * Positions are grouped per chunk so clear visits each chunk's tick containers once. Positions
     * are stored in the packed long form that ticks are matched against.
     */
    private final Map<LevelChunk, LongSet> cells = new HashMap<>();

    /** Records {@code pos} if the state the sweep placed there is a falling block or holds a fluid. */
    void include(ServerLevel level, BlockPos pos, BlockState placed) {
        // placed must be the state the sweep left in the cell.
        if (placed.m_60734_() instanceof FallingBlock
                || !placed.m_60819_().m_76178_()) {
            cells.computeIfAbsent(level.m_46745_(pos), chunk -> new LongOpenHashSet()).add(pos.m_121878_());
        }
    }

    /** Cancels the recorded cells' falling-block and fluid ticks and flags each chunk for saving. */
    void clear() {
        // The map is not emptied here, so a second call cancels the same cells again.
        for (Map.Entry<LevelChunk, LongSet> chunk : cells.entrySet()) {
            // Only the concrete LevelChunkTicks containers can be filtered.
            if (chunk.getKey().m_183531_() instanceof LevelChunkTicks<?> blockTicks) {
                // Block ticks are cancelled only for falling-block types, so other scheduled block
                // ticks at these cells survive. Every fluid tick at these cells goes.
                cancel(blockTicks, chunk.getValue(), block -> block instanceof FallingBlock);
            }
            if (chunk.getKey().m_183526_() instanceof LevelChunkTicks<?> fluidTicks) {
                cancel(fluidTicks, chunk.getValue(), fluid -> true);
            }
            // Flagged even if no tick matched, because the chunk's tick data may have changed and
            // must be written.
            chunk.getKey().m_8092_(true);
        }
    }

    /** Removes the pending ticks at restored positions whose type matches {@code physics}. */
    static <T> void cancel(LevelChunkTicks<T> ticks, LongSet restored,
            Predicate<T> physics) {
        // A tick is removed only when its position was recorded and its type also passes physics.
        ticks.m_193183_(tick -> restored.contains(tick.f_193377_().m_121878_())
                && physics.test(tick.f_193376_()));
    }

}
