package com.dortaria.greygooredux.hearth;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * A small, owner-scoped lease over the chunks a build needs to keep loaded.
 *
 * <p>Tickets are filed as block tickets owned by the build's seed position,
 * and at most a configured number of chunks are held at once.
 */
final class HearthChunkWindow {
    /** Roughly five seconds. */
    private static final int RETICKET_AFTER_TICKS = 100;

    private final BlockPos owner;
    private final Set<Long> held = new LinkedHashSet<>();
    private int forced;
    private int released;
    private int waitedFor;

    HearthChunkWindow(BlockPos owner) {
        this.owner = owner.m_7949_();
    }

    /**
     * Reports false while the config is not loaded yet, so nothing is force-loaded that early.
     */
    static boolean enabled() {
        try {
            return GooConfig.HEARTH_FORCE_LOAD_CHUNKS.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /**
     * At least one, so a configured zero or a negative value still lets the requested chunk be
     * held.
     */
    private static int capacity() {
        try {
            return Math.max(1, GooConfig.HEARTH_MAX_FORCED_CHUNKS.get());
        } catch (IllegalStateException notLoaded) {
            return 1;
        }
    }

    /**
     * Ensures the chunk under {@code pos} is force-loaded for the owner.
     *
     * @return whether the position is loaded
     */
    boolean ensure(ServerLevel level, BlockPos pos) {
        // A loaded position needs no ticket and leaves waitedFor untouched.
        if (level.m_46805_(pos)) return true;
        if (!enabled()) return false;

        ChunkPos chunk = new ChunkPos(pos);
        long key = chunk.m_45588_();
        // waitedFor is one counter for the whole window, not one per chunk. It counts calls to
        // ensure, and any request for a chunk that is not held resets it.
        if (held.contains(key)) {
            // Already held but still not loaded: after a while, drop the
            // ticket and request it again.
            if (++waitedFor < RETICKET_AFTER_TICKS) return false;
            waitedFor = 0;
            release(level, key);
        } else {
            waitedFor = 0;
        }

        // Eldest first, and never dropping the chunk we were asked to cover.
        while (held.size() >= capacity()) {
            Long eldest = null;
            for (Long candidate : held) {
                // key is a primitive long, so this unboxes candidate and compares values, not
                // references.
                if (candidate != key) {
                    eldest = candidate;
                    break;
                }
            }
            // Stops the loop if nothing but the requested chunk is left to drop.
            if (eldest == null) break;
            release(level, eldest);
        }

        // On failure nothing is recorded, so the next call tries again from scratch.
        if (!ForgeChunkManager.forceChunk(level, "greygooredux", owner, chunk.f_45578_, chunk.f_45579_,
                true, true)) {
            return false;
        }
        held.add(key);
        forced++;
        // A granted ticket may load the chunk only later, so false here means "not yet", not
        // "refused".
        return level.m_46805_(pos);
    }

    /** Releases every held ticket. */
    void releaseAll(ServerLevel level) {
        if (held.isEmpty()) return;
        // Iterates a copy because release removes entries from held.
        for (Long key : held.toArray(new Long[0])) {
            release(level, key);
        }
        held.clear();
        GreyGooFlightRecorder.subsystem("hearth", "chunks_released", forced, released);
    }

    private void release(ServerLevel level, Long key) {
        ChunkPos chunk = new ChunkPos(key);
        boolean dropped = false;
        try {
            dropped = ForgeChunkManager.forceChunk(level, "greygooredux", owner, chunk.f_45578_,
                    chunk.f_45579_, false, true);
        } catch (Exception failure) {
            // A teardown path: a failure here must never leave the build stuck.
            GreyGooRedux.LOGGER.warn("[hearth] could not release forced chunk {} for {}", chunk, owner, failure);
        }
        if (!dropped) {
            GreyGooRedux.LOGGER.warn("[hearth] forced chunk {} for {} was not released by Forge", chunk, owner);
        }
        // Removed even when Forge did not drop the ticket, so the window never retries that
        // release. Only confirmed drops count toward released.
        held.remove(key);
        if (dropped) {
            released++;
        }
    }

    int heldCount() {
        return held.size();
    }
}
