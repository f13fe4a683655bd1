/*
 * Repairs drift between a blueprint and the world in two phases per call: a scan that advances a
 * wrapping cursor over cell indices and queues mismatched cells with a due time, then a write
 * phase that revisits due entries in queue order. All world access goes through Access, so the
 * class keeps only the cursor and the pending map between calls; both hold blueprint indices, so
 * each call needs the same blueprint.
 */
package com.dortaria.greygooredux.predator.vault;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bounded, restartable lattice verifier. It checks at most 1,024 cells per call
 * and keeps at most 512 unique pending repairs, avoiding both unbounded
 * tick work and duplicate delayed writes for cells damaged over many ticks.
 */
public final class RoomRegenerator {
    public static final int DELAY = 40;
    private static final int MAX_PENDING = 512;
    private int cursor;
    private final Map<Integer, Long> pending = new LinkedHashMap<>();

    public Result tick(RoomBlueprint blueprint, Access access, long now,
            int scanBudget, int writeBudget) {
        int scanned = 0, written = 0;
        // The scan budget is clamped to 0..1,024; at the cap a 12,696-cell blueprint takes 13
        // calls to sweep fully. Unloaded cells are skipped but still use budget.
        for (; scanned < Math.min(1_024, Math.max(0, scanBudget)); scanned++) {
            int index = cursor; cursor = (cursor + 1) % blueprint.size();
            BlockPos pos = blueprint.position(index);
            if (!access.loaded(pos)) continue;
            // A cell that matches again drops its queued repair. putIfAbsent keeps the first due
            // time, so a cell seen broken at tick 100 is due at 140 however often it is rescanned;
            // when the queue is full, new mismatches wait for a later pass.
            if (access.matches(pos, blueprint.state(index))) pending.remove(index);
            else if (pending.size() < MAX_PENDING) pending.putIfAbsent(index, now + DELAY);
        }

        for (var it = pending.entrySet().iterator();
                it.hasNext() && written < Math.min(64, Math.max(0, writeBudget));) {
            Map.Entry<Integer, Long> due = it.next();
            if (due.getValue() > now) continue;
            int index = due.getKey(); BlockPos pos = blueprint.position(index);
            if (!access.loaded(pos)) continue;
            BlockState want = blueprint.state(index);
            if (access.matches(pos, want)) { it.remove(); continue; }
            if (access.occupied(pos, want)) continue;
            written++; access.write(pos, want);
            // An entry is dropped only once the write is confirmed by matches; otherwise it is
            // retried on a later call.
            if (access.matches(pos, want)) it.remove();
        }
        return new Result(scanned, written);
    }

    int pendingCount() { return pending.size(); }

    public interface Access {
        boolean loaded(BlockPos pos);
        boolean matches(BlockPos pos, BlockState state);
        boolean occupied(BlockPos pos, BlockState state);
        void write(BlockPos pos, BlockState state);
    }

    public record Result(int scanned, int written) { }
}
