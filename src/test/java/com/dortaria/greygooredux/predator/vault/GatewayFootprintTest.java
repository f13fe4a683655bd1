/*
 * Checks GatewayFootprint against World, an in-memory Access. Each captured cell holds a position,
 * the state found there before and the state to place. apply(index, restoring, access) tries one
 * cell and returns WAIT, DONE or CONFLICT. World keeps blocks in a map that reads as AIR by
 * default. Its flags and sets let each step add unloaded cells, occupied cells, refused writes or
 * permission to replace a block that isn't the footprint's.
 */
package com.dortaria.greygooredux.predator.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.predator.vault.GatewayFootprint.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Job 24: the doorway's footprint, placed cell by cell and restored to what was there before. */
class GatewayFootprintTest {
    static final BlockState AIR = Blocks.f_50016_.m_49966_();
    static final BlockState STONE = Blocks.f_50069_.m_49966_();
    static final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
    static final BlockState COBBLESTONE = Blocks.f_50652_.m_49966_();
    static final BlockPos A = new BlockPos(1, 64, 1);

    /** A world of block states with unloaded and occupied cells, and writes that may be refused. */
    static final class World implements GatewayFootprint.Access {
        /**
         * Any position missing from the map reads as AIR.
         */
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Set<BlockPos> unloaded = new HashSet<>();
        final Set<BlockPos> occupied = new HashSet<>();
        boolean mayReplace;
        boolean refuseWrites;
        int writes;

        @Override public boolean loaded(BlockPos pos) { return !unloaded.contains(pos); }
        @Override public BlockState read(BlockPos pos) { return blocks.getOrDefault(pos, AIR); }
        /**
         * Whether a position is occupied depends only on the set; the target state is ignored.
         */
        @Override public boolean occupied(BlockPos pos, BlockState target) { return occupied.contains(pos); }
        @Override public boolean mayReplaceIntervening(BlockPos pos, BlockState state) { return mayReplace; }
        /**
         * writes counts every call, refused ones included. That lets a test tell "nothing was
         * written" apart from "a write was tried and didn't stick".
         */
        @Override public void write(BlockPos pos, BlockState target, boolean restoring) {
            writes++;
            if (!refuseWrites) blocks.put(pos, target);
        }
    }

    /**
     * One cell at A, captured with STONE before and OBSIDIAN to place. Placing makes it OBSIDIAN
     * and restoring puts STONE back.
     */
    static GatewayFootprint single() {
        return new GatewayFootprint(List.of(GatewayFootprint.capture(A, STONE, OBSIDIAN)));
    }

    @Test
    void aFootprintHoldsOneTo256DistinctCells() {
        // The constructor refuses an empty list, a position listed twice even with different
        // states, and 257 cells. Exactly 256 cells is allowed.
        assertThrows(IllegalArgumentException.class, () -> new GatewayFootprint(List.of()));
        assertThrows(IllegalArgumentException.class, () -> new GatewayFootprint(List.of(
                GatewayFootprint.capture(A, STONE, AIR), GatewayFootprint.capture(A, AIR, STONE))));
        List<GatewayFootprint.Cell> many = new ArrayList<>();
        for (int i = 0; i < 257; i++) many.add(GatewayFootprint.capture(new BlockPos(i, 64, 0), AIR, STONE));
        assertThrows(IllegalArgumentException.class, () -> new GatewayFootprint(many));
        assertEquals(256, new GatewayFootprint(many.subList(0, 256)).size());
    }

    @Test
    void placingWaitsForLoadedFreeCellsAndLeavesOthersChangesAlone() {
        GatewayFootprint footprint = single();
        World world = new World();
        world.blocks.put(A, STONE);
        world.unloaded.add(A);
        // An unloaded cell gives WAIT, and A keeps its captured STONE.
        assertEquals(Result.WAIT, footprint.apply(0, false, world));
        world.unloaded.clear();
        world.occupied.add(A);
        assertEquals(Result.WAIT, footprint.apply(0, false, world));
        world.occupied.clear();
        world.refuseWrites = true;
        // A write that leaves the block unchanged still gives WAIT and not DONE.
        assertEquals(Result.WAIT, footprint.apply(0, false, world), "a write that did not take");
        world.refuseWrites = false;
        assertEquals(Result.DONE, footprint.apply(0, false, world));
        assertEquals(OBSIDIAN, world.read(A));
        int writes = world.writes;
        // A cell already holding its placed state counts as DONE without another write.
        assertEquals(Result.DONE, footprint.apply(0, false, world), "already in place: nothing written");
        assertEquals(writes, world.writes);

        // Someone else's block is a conflict, unless the access may carve it.
        world.blocks.put(A, COBBLESTONE);
        // When restoring, COBBLESTONE matches neither captured state, so apply reports CONFLICT
        // and leaves it in place.
        assertEquals(Result.CONFLICT, footprint.apply(0, true, world));
        assertEquals(COBBLESTONE, world.read(A));
        world.mayReplace = true;
        // With mayReplace set, the same restore overwrites the COBBLESTONE.
        assertEquals(Result.DONE, footprint.apply(0, true, world));
        assertEquals(STONE, world.read(A), "restoring puts back the captured state");
    }

    @Test
    void savedFormRoundTripsAndRefusesIncompleteCells() {
        GatewayFootprint copy = GatewayFootprint.load(single().save());
        assertTrue(copy.contains(A));
        // A position derived from A by m_7494_ isn't part of the one-cell footprint.
        assertFalse(copy.contains(A.m_7494_()));
        World world = new World();
        world.blocks.put(A, OBSIDIAN);
        // The loaded copy still knows the before state, since restoring from OBSIDIAN gives STONE.
        assertEquals(Result.DONE, copy.apply(0, true, world));
        assertEquals(STONE, world.read(A));

        CompoundTag broken = single().save();
        // Removes "Before" from the first compound (tag type 10) in "Cells". load must reject the
        // cell rather than fill the state in.
        broken.m_128437_("Cells", 10).m_128728_(0).m_128473_("Before");
        assertThrows(IllegalArgumentException.class, () -> GatewayFootprint.load(broken));
        assertThrows(IllegalArgumentException.class, () -> GatewayFootprint.load(new CompoundTag()), "no cells");
    }
}
