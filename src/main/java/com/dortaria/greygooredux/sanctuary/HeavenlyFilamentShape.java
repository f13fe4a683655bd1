/*
 * Builds a set of positions from a seed: a main run of 48 to 80 steps along one of four horizontal
 * bearings, starting half its length behind the centre, with periodic sideways and vertical jogs,
 * plus a short sideways branch from its midpoint. Positions are kept in insertion order, a
 * position reached twice is stored once, and the result is returned unmodifiable.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The deterministic filament course; repeated seeds yield repeated shapes.
 */
public final class HeavenlyFilamentShape {
    public static final int MAX_BLOCKS = 160;
    public static final int MIN_Y = 125;
    public static final int MAX_Y = 225;

    private HeavenlyFilamentShape() {}

    public static Set<BlockPos> create(BlockPos center, long seed) {
        SplittableRandom random = new SplittableRandom(seed);
        Direction bearing = Direction.m_122407_(random.nextInt(4));
        Direction offset = bearing.m_122427_();
        int length = 48 + random.nextInt(33);
        BlockPos cursor = center.m_5484_(bearing.m_122424_(), length / 2);
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        BlockPos spur = center;

        for (int index = 0; index < length; index++) {
            positions.add(cursor);
            cursor = cursor.m_121945_(bearing);
            // At indexes 4, 13, 22 and so on the current cell is added before the sideways step,
            // keeping every step face-adjacent; the side flips every 36 indexes.
            if (index % 9 == 4) {
                positions.add(cursor);
                cursor = cursor.m_121945_(index % 36 < 18 ? offset : offset.m_122424_());
            }
            // Vertical jogs at indexes 6, 18, 30 and so on climb while index % 48 is below 24 and
            // drop otherwise.
            if (index % 12 == 6) {
                positions.add(cursor);
                cursor = cursor.m_121945_(index % 48 < 24 ? Direction.UP : Direction.DOWN);
            }
            if (index == length / 2) spur = cursor;
        }

        // Extend one branch sideways from the midpoint of the main course.
        for (int index = 0; index < 12; index++) {
            positions.add(spur);
            spur = spur.m_121945_(offset);
            // At indexes 1, 4, 7 and 10 the branch also steps once along the bearing.
            if (index % 3 == 1) {
                positions.add(spur);
                spur = spur.m_121945_(bearing);
            }
        }
        return Collections.unmodifiableSet(positions);
    }
}
