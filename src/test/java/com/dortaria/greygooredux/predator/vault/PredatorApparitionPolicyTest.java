/*
 * Tests the pure rules for the chamber's apparitions in PredatorApparitionPolicy. opacity maps age
 * and duration to alpha, and roomOrigin finds the room a point lies in. validPlacement, stillClear
 * and findPlacement check or search for a spot. Room is a BlockGetter holding a 25 by 25 stone
 * floor at y 79 with everything else air. A Predicate<BlockPos> stands for which blocks are
 * loaded, so single cells can be unloaded.
 */
package com.dortaria.greygooredux.predator.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 26 (the chamber's apparitions): their fade, the room they belong to, and a clear, supported placement. */
class PredatorApparitionPolicyTest {
    /** Room 0 (origin 0, 80, 0) with a stone floor at y 79; everything else air. */
    static final class Room implements BlockGetter {
        /**
         * Positions missing from the map read as f_50016_.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();

        Room() {
            // The floor spans x and z from -12 to 12, which covers every spot and body tried
            // below.
            for (int x = -12; x <= 12; x++) for (int z = -12; z <= 12; z++) {
                blocks.put(new BlockPos(x, 79, z), Blocks.f_50069_.m_49966_());
            }
        }

        @Override public BlockState m_8055_(BlockPos pos) {
            return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
        }
        /**
         * Fluid state comes from the block state, so a liquid block placed in the map is seen as
         * fluid.
         */
        @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
        @Override public BlockEntity m_7702_(BlockPos pos) { return null; }
        @Override public int m_141928_() { return 128; }
        @Override public int m_141937_() { return 0; }
    }

    static final Vec3 VIEWER = new Vec3(0.5, 80, 0.5);
    static final Vec3 SPOT = new Vec3(4.5, 80, 4.5);
    static final Predicate<BlockPos> ALL_LOADED = pos -> true;

    @Test
    void opacityFadesInAndOutWithinItsDuration() {
        // These points fit a 4-tick ramp at each end. Age 2 of 30 gives half, and so does age 26,
        // which is 4 before the end.
        assertEquals(0.5F, PredatorApparitionPolicy.opacity(2, 30));
        assertEquals(1.0F, PredatorApparitionPolicy.opacity(10, 30));
        assertEquals(0.5F, PredatorApparitionPolicy.opacity(26, 30));
        assertEquals(0.0F, PredatorApparitionPolicy.opacity(0, 30));
        assertEquals(0.0F, PredatorApparitionPolicy.opacity(30, 30));
        assertEquals(0.0F, PredatorApparitionPolicy.opacity(10, 19), "durations outside 20..40 never show");
        // A NaN age gives 0 rather than a NaN alpha.
        assertEquals(0.0F, PredatorApparitionPolicy.opacity(Double.NaN, 30));
    }

    @Test
    void roomOriginFollowsTheGridAndTheInterior() {
        // x 1030 lies in the room whose origin is x 1024, and z 5 maps to z 0.
        assertEquals(new BlockPos(1024, 80, 0), PredatorApparitionPolicy.roomOrigin(new Vec3(1030, 85, 5)));
        assertNull(PredatorApparitionPolicy.roomOrigin(new Vec3(0.5, 79.9, 0.5)));
        // x 11 from the room-0 origin already lies outside the interior.
        assertNull(PredatorApparitionPolicy.roomOrigin(new Vec3(11, 85, 0)));
        assertNull(PredatorApparitionPolicy.roomOrigin(new Vec3(-300, 85, 0)), "no rooms at negative indices");
        assertNull(PredatorApparitionPolicy.roomOrigin(new Vec3(Double.NaN, 85, 0)));
    }

    @Test
    void placementNeedsDistanceSupportAndAClearDryBody() {
        Room room = new Room();
        // Kinds 0 and 2 fit at SPOT, which is 4 blocks off the viewer on each of x and z.
        assertTrue(PredatorApparitionPolicy.validPlacement(room, ALL_LOADED, VIEWER, 0, SPOT));
        assertTrue(PredatorApparitionPolicy.validPlacement(room, ALL_LOADED, VIEWER, 2, SPOT));
        assertFalse(PredatorApparitionPolicy.validPlacement(room, ALL_LOADED, VIEWER, 4, SPOT), "unknown kind");
        // Here the spot is only 2 blocks from the viewer along x.
        assertFalse(PredatorApparitionPolicy.validPlacement(room, ALL_LOADED, VIEWER, 0, new Vec3(2.5, 80, 0.5)),
                "closer than 3 blocks to the viewer");
        assertFalse(PredatorApparitionPolicy.validPlacement(room, ALL_LOADED, VIEWER, 0, new Vec3(10.5, 80, 0.5)),
                "the body would reach past the interior");
        // Only (6, 82, 6) is unloaded, two blocks off the spot's column at (4, _, 4). That alone
        // fails the check, so the loaded test reaches past the body's own column.
        assertFalse(PredatorApparitionPolicy.validPlacement(room, pos -> !pos.equals(new BlockPos(6, 82, 6)),
                VIEWER, 0, SPOT), "an unloaded block nearby");

        // The missing floor is at (5, 79, 5), diagonal to the spot's column, so support is checked
        // under more than one column.
        room.blocks.put(new BlockPos(5, 79, 5), Blocks.f_50016_.m_49966_());
        assertFalse(PredatorApparitionPolicy.stillClear(room, ALL_LOADED, SPOT, 0), "a column without floor");
        room.blocks.put(new BlockPos(5, 79, 5), Blocks.f_50069_.m_49966_());
        room.blocks.put(new BlockPos(4, 81, 4), Blocks.f_50069_.m_49966_());
        assertFalse(PredatorApparitionPolicy.stillClear(room, ALL_LOADED, SPOT, 0), "a block in the body");
        // Replacing the stone with f_49990_ still fails, so the body check doesn't stop at solid
        // blocks.
        room.blocks.put(new BlockPos(4, 81, 4), Blocks.f_49990_.m_49966_());
        assertFalse(PredatorApparitionPolicy.stillClear(room, ALL_LOADED, SPOT, 0), "water in the body");
        room.blocks.remove(new BlockPos(4, 81, 4));
        // A block just above a short body is clear of it, but not of a tall one.
        room.blocks.put(new BlockPos(4, 82, 4), Blocks.f_50069_.m_49966_());
        assertTrue(PredatorApparitionPolicy.stillClear(room, ALL_LOADED, SPOT, 1));
        assertFalse(PredatorApparitionPolicy.stillClear(room, ALL_LOADED, SPOT, 2));
    }

    @Test
    void findPlacementPicksAValidSpotOrNone() {
        Room room = new Room();
        // A fixed seed of 3 makes the search repeatable. The spot it returns is checked again with
        // validPlacement.
        Vec3 found = PredatorApparitionPolicy.findPlacement(room, ALL_LOADED, VIEWER, 1, RandomSource.m_216335_(3L));
        assertNotNull(found);
        assertTrue(PredatorApparitionPolicy.validPlacement(room, ALL_LOADED, VIEWER, 1, found));
        // With no block loaded, no spot can pass, and the search returns null.
        assertNull(PredatorApparitionPolicy.findPlacement(room, pos -> false, VIEWER, 1, RandomSource.m_216335_(3L)));
    }
}
