/*
 * Tests the parts of HearthBuildManager that decide where and in what order a house's blocks go.
 * permute scrambles cell indices, and Plan orders its steps layer by layer with the seed last.
 * resolve fits a template so its door lands on the seed and slides the house inside the world's
 * height, paceFor sets blocks per tick, and rotationFacing turns the house toward the placer.
 * Bounds answers chunk and containment questions. Only the resolve test starts a server, to get a
 * level.
 */
package com.dortaria.greygooredux.hearth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 29 rules: the Hearth plan's cell order, its placing of the template at the seed, its bounds and pace. */
class HearthPlanTest {
    private static final ResourceLocation COTTAGE = new ResourceLocation("greygooredux", "cottage");

    @Test
    void permuteVisitsEveryIndexOnceInAnOrderTheKeyDecides() {
        // For each n, permute(i, n, key) over i = 0..n-1 must give n distinct values, all in [0,
        // n), so it is a one-to-one reordering. The sizes include values that are not powers of
        // two, such as 5, 17 and 1000.
        for (int n : new int[] {2, 5, 16, 17, 100, 1000}) {
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < n; i++) seen.add(HearthBuildManager.permute(i, n, 42L));
            assertEquals(n, seen.size());
            assertTrue(seen.stream().allMatch(v -> v >= 0 && v < n));
        }
        // With n = 1 the only possible index is 0.
        assertEquals(0, HearthBuildManager.permute(0, 1, 42L));
        // The same 100 indices under keys 1 and 2 must come out in different orders, so the key
        // decides the shuffle.
        List<Integer> one = new ArrayList<>();
        List<Integer> other = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            one.add(HearthBuildManager.permute(i, 100, 1L));
            other.add(HearthBuildManager.permute(i, 100, 2L));
        }
        assertNotEquals(one, other);
    }

    @Test
    void stepsRunLayerByLayerPassEmptyLayersAndEndOnTheSeed() {
        // Layer counts 3, 0, 2 and the seed's own cell last.
        long[] positions = new long[6];
        for (int i = 0; i < 6; i++) positions[i] = BlockPos.m_121882_(i, 0, 0);
        // The layer starts {0, 3, 3, 5} give the counts 3 - 0 = 3, 3 - 3 = 0 and 5 - 3 = 2. Slots
        // 0..2 form the first layer, the second is empty and slots 3..4 form the third, which
        // leaves slot 5 for the seed.
        HearthBuildManager.Plan plan = new HearthBuildManager.Plan(positions, new short[6],
                new BlockState[] {Blocks.f_50069_.m_49966_()}, Map.of(), new int[] {0, 3, 3, 5}, 9L,
                new HearthBuildManager.Bounds(0, 0, 0, 5, 2, 0), 6, 0, true);
        // Within a layer the order is shuffled, so only the set of slots per step range is
        // compared. Step 5 must be slot 5 exactly, at (5, 0, 0).
        Set<Integer> bottom = new HashSet<>();
        for (int step = 0; step < 3; step++) bottom.add(plan.slotAt(step));
        assertEquals(Set.of(0, 1, 2), bottom);
        assertEquals(Set.of(3, 4), Set.of(plan.slotAt(3), plan.slotAt(4)));
        assertEquals(5, plan.slotAt(5));
        assertEquals(new BlockPos(5, 0, 0), plan.cellAt(5).pos());
    }

    @Test
    void resolvePutsTheCottageDoorOnTheSeedAndSlidesItInsideTheWorld() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            BlockPos seed = new BlockPos(10, 100, 10);
            HearthBuildManager.Plan plan = HearthBuildManager.resolve(level, COTTAGE, seed, Rotation.NONE, 3L);
            HearthBuildManager.Bounds bounds = plan.bounds;
            // The Cottage box is 5 by 4 by 5. The plan's last cell is the seed itself and holds
            // the door block.
            assertEquals(List.of(5, 4, 5), List.of(bounds.sizeX(), bounds.sizeY(), bounds.sizeZ()));
            assertEquals(seed, plan.cellAt(plan.size() - 1).pos());
            assertTrue(plan.cellAt(plan.size() - 1).state().m_204336_(BlockTags.f_13103_));
            // Every step before the last has a y no lower than the step before it, so the house
            // rises from the bottom. The seed is left out of this check.
            for (int step = 1; step < plan.size() - 1; step++) {
                assertTrue(plan.cellAt(step - 1).pos().m_123342_() <= plan.cellAt(step).pos().m_123342_());
            }
            assertTrue(plan.solid < plan.size(), "the interior's air is kept to clear it");
            // seed.y - minY = 1 here, and this offset is reused below to check where the unslid
            // box would have started.
            int doorHeight = seed.m_123342_() - bounds.minY;
            assertEquals(1, doorHeight, "the lower half of the door, one floor above the bottom");

            HearthBuildManager.Plan turned = HearthBuildManager.resolve(level, COTTAGE, seed, Rotation.CLOCKWISE_90, 3L);
            assertEquals(seed, turned.cellAt(turned.size() - 1).pos());
            // Turning the house a quarter turn keeps the door on the seed but moves the box's min
            // corner.
            assertNotEquals(bounds.minX + "," + bounds.minZ, turned.bounds.minX + "," + turned.bounds.minZ);

            HearthBuildManager.Plan high = HearthBuildManager.resolve(level, COTTAGE, new BlockPos(10, 319, 10),
                    Rotation.NONE, 3L);
            // Seeded at 319, the box slides down so that maxY is 319, while unslidMinY keeps its
            // unslid start, 319 - 1 = 318. Seeded at -64 it slides up to minY = -64, and
            // unslidMinY is -64 - 1 = -65.
            assertEquals(319, high.bounds.maxY);
            assertEquals(319 - doorHeight, high.unslidMinY);
            HearthBuildManager.Plan low = HearthBuildManager.resolve(level, COTTAGE, new BlockPos(10, -64, 10),
                    Rotation.NONE, 3L);
            assertEquals(-64, low.bounds.minY);
            assertEquals(-65, low.unslidMinY);

            // An unknown template name gives null instead of a plan.
            assertNull(HearthBuildManager.resolve(level, new ResourceLocation("greygooredux", "castle"), seed,
                    Rotation.NONE, 3L));

            // Pace: the configured minute for the house, at least a block a second, at most 64 a tick.
            assertEquals(5.0, HearthBuildManager.paceFor(6000), 1e-9);
            assertEquals(0.05, HearthBuildManager.paceFor(10), 1e-9);
            assertEquals(64.0, HearthBuildManager.paceFor(10_000_000), 1e-9);
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void housesTurnToFaceThePlacerAndKeepAChunkApart() {
        // SOUTH and the non-horizontal UP both give NONE, NORTH gives a half turn, and EAST gives
        // a quarter turn counterclockwise.
        assertEquals(Rotation.CLOCKWISE_180, HearthBuildManager.rotationFacing(Direction.NORTH));
        assertEquals(Rotation.COUNTERCLOCKWISE_90, HearthBuildManager.rotationFacing(Direction.EAST));
        assertEquals(Rotation.NONE, HearthBuildManager.rotationFacing(Direction.SOUTH));
        assertEquals(Rotation.NONE, HearthBuildManager.rotationFacing(Direction.UP));

        HearthBuildManager.Bounds a = new HearthBuildManager.Bounds(80, 60, 0, 95, 70, 10);
        // a spans x 80..95, all in chunk 5. A box at x 112 lies in chunk 7 and still counts as
        // sharing, with only chunk 6 between them. A box at x 128, in chunk 8, does not.
        assertTrue(a.sharesChunksWith(new HearthBuildManager.Bounds(112, 0, 0, 120, 5, 5)));
        assertFalse(a.sharesChunksWith(new HearthBuildManager.Bounds(128, 0, 0, 130, 5, 5)));
        assertEquals(List.of(new ChunkPos(5, 0)), a.chunks());
        // contains includes the max corner: (95, 70, 10) is inside, and one block further in x is
        // not.
        assertTrue(a.contains(new BlockPos(95, 70, 10)));
        assertFalse(a.contains(new BlockPos(96, 70, 10)));

        // Three ints instead of six give a box of size 0 in x that contains not even
        // BlockPos.f_121853_.
        HearthBuildManager.Bounds broken = HearthBuildManager.Bounds.fromArray(new int[] {1, 2, 3});
        assertEquals(0, broken.sizeX());
        assertFalse(broken.contains(BlockPos.f_121853_));
    }
}
