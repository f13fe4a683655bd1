/*
 * Precomputes, once, every horizontal offset whose squared distance is between 36 and 256, sorted
 * nearest first. column turns a search counter into a candidate column around an origin, spending
 * four counter values on each offset. nearLanding separately tests whether a base sits within 16
 * blocks horizontally and 0 to 2 blocks above a landing.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * A deterministic ring of column offsets, 6 to 16 blocks around an origin, tried nearest first, so a
 * chosen column is never used directly.
 */
public final class DivineReturnPlacement {
    public static final int RADIUS = 16;

    private static final List<BlockPos> OFFSETS;

    static {
        List<BlockPos> offsets = new ArrayList<>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                int distance = x * x + z * z;
                if (distance >= 36 && distance <= RADIUS * RADIUS)
                    offsets.add(new BlockPos(x, 0, z));
            }
        }
        // Equal distances are ordered by x, then z, so the sequence is identical on every run.
        offsets.sort(Comparator.comparingInt((BlockPos p) -> p.m_123341_() * p.m_123341_() + p.m_123343_() * p.m_123343_())
                .thenComparingInt(BlockPos::m_123341_)
                .thenComparingInt(BlockPos::m_123343_));
        OFFSETS = List.copyOf(offsets);
    }

    private DivineReturnPlacement() {}

    public static int attempts() {
        return OFFSETS.size() * 4;
    }

    public static BlockPos column(BlockPos origin, int search) {
        // Example: search 9 gives index 2, the third-nearest offset; floorMod wraps past the end
        // and keeps negative counters in range.
        return origin.m_121955_(OFFSETS.get(Math.floorMod(search / 4, OFFSETS.size())));
    }

    public static boolean nearLanding(BlockPos landing, BlockPos base) {
        if (landing == null || base == null) return false;
        // Long arithmetic keeps the squares from overflowing for far-apart coordinates.
        long dx = (long) base.m_123341_() - landing.m_123341_();
        long dz = (long) base.m_123343_() - landing.m_123343_();
        int dy = base.m_123342_() - landing.m_123342_();
        return dx * dx + dz * dz <= (long) RADIUS * RADIUS && dy >= 0 && dy <= 2;
    }
}
