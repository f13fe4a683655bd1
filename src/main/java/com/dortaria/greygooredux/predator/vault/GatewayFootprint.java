/*
 * Holds 1 to 256 cells at distinct positions, each pairing a position with before and after
 * block-state tags, and moves one cell at a time through a caller-supplied Access: placing writes
 * the after state, restoring writes the before state. apply yields WAIT for an unloaded, occupied
 * or unconfirmed cell, CONFLICT when a state other than the two expected ones is found, and DONE
 * once the desired state reads back. save and load round-trip the cells through a Cells list that
 * the constructor validates again.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.util.BlockStateCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/** The block cells a gateway swaps, each with its state before and after placement. */
public final class GatewayFootprint {
    public enum Result { DONE, WAIT, CONFLICT }

    public record Cell(BlockPos pos, CompoundTag before, CompoundTag after) {
        /**
         * Tags go through m_6426_ here and again in each accessor, so the stored field itself is
         * never returned.
         */
        public Cell { pos = pos.m_7949_(); before = before.m_6426_(); after = after.m_6426_(); }
        public CompoundTag before() { return before.m_6426_(); }
        public CompoundTag after() { return after.m_6426_(); }
    }

    /**
     * matches defaults to equality with read but may be stricter; mayReplaceIntervening defaults
     * to false, so any foreign state is a CONFLICT unless an implementation allows it.
     */
    public interface Access {
        boolean loaded(BlockPos pos);
        BlockState read(BlockPos pos);
        default boolean matches(BlockPos pos, BlockState state) { return read(pos).equals(state); }
        boolean occupied(BlockPos pos, BlockState target);
        default boolean mayReplaceIntervening(BlockPos pos, BlockState state) { return false; }
        void write(BlockPos pos, BlockState target, boolean restoring);
    }

    private static final int MAX_CELLS = 256;
    private final List<Cell> cells;

    public GatewayFootprint(List<Cell> cells) {
        if (cells.isEmpty() || cells.size() > MAX_CELLS) {
            throw new IllegalArgumentException("Invalid gateway footprint size");
        }
        if (cells.stream().map(Cell::pos).distinct().count() != cells.size()) {
            throw new IllegalArgumentException("Duplicate gateway cell");
        }
        this.cells = List.copyOf(cells);
        // The parsed results are discarded; calling strictState here makes any exception it throws
        // surface at construction rather than in apply.
        for (Cell cell : cells) {
            RoomBlueprint.strictState(cell.before());
            RoomBlueprint.strictState(cell.after());
        }
    }

    public int size() { return cells.size(); }
    public Cell cell(int index) { return cells.get(index); }
    public boolean contains(BlockPos pos) { return cells.stream().anyMatch(cell -> cell.pos.equals(pos)); }

    /**
     * Placing over stone with air as the after state: stone is mine, so air is written; were dirt
     * there instead, being neither desired nor mine, the result is CONFLICT. The outcome is judged
     * by matches after the write, not by write itself.
     */
    public Result apply(int cursor, boolean restore, Access access) {
        Cell cell = cells.get(cursor);
        if (!access.loaded(cell.pos())) return Result.WAIT;
        BlockState before = RoomBlueprint.strictState(cell.before());
        BlockState after = RoomBlueprint.strictState(cell.after());
        BlockState desired = restore ? before : after;
        BlockState mine = restore ? after : before;
        BlockState current = access.read(cell.pos());
        // read already shows the desired state, yet matches may not agree, so the write is
        // repeated rather than assumed.
        if (current.equals(desired)) {
            if (access.matches(cell.pos(), desired)) return Result.DONE;
            if (access.occupied(cell.pos(), desired)) return Result.WAIT;
            access.write(cell.pos(), desired, restore);
            return access.matches(cell.pos(), desired) ? Result.DONE : Result.WAIT;
        }
        if (!current.equals(mine) && !access.mayReplaceIntervening(cell.pos(), current)) {
            return Result.CONFLICT;
        }
        if (access.occupied(cell.pos(), desired)) return Result.WAIT;
        access.write(cell.pos(), desired, restore);
        return access.matches(cell.pos(), desired) ? Result.DONE : Result.WAIT;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Cell cell : cells) {
            CompoundTag item = new CompoundTag();
            item.m_128356_("Pos", cell.pos().m_121878_());
            item.m_128365_("Before", cell.before());
            item.m_128365_("After", cell.after());
            list.add(item);
        }
        tag.m_128365_("Cells", list);
        return tag;
    }

    public static GatewayFootprint load(CompoundTag tag) {
        ListTag list = tag.m_128437_("Cells", Tag.TAG_COMPOUND);
        List<Cell> cells = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.m_128728_(i);
            // A missing or mistyped key throws; an empty list reaches the constructor, which
            // rejects size zero.
            if (!item.m_128425_("Pos", Tag.TAG_LONG)
                    || !item.m_128425_("Before", Tag.TAG_COMPOUND)
                    || !item.m_128425_("After", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Incomplete gateway footprint cell");
            }
            cells.add(new Cell(BlockPos.m_122022_(item.m_128454_("Pos")),
                item.m_128469_("Before"), item.m_128469_("After")));
        }
        return new GatewayFootprint(cells);
    }

    public static Cell capture(BlockPos pos, BlockState before, BlockState after) {
        return new Cell(pos, BlockStateCodec.write(before), BlockStateCodec.write(after));
    }
}
