/*
 * Records a fixed box of block states as a palette of encoded states plus one palette index per
 * cell, and builds it from or writes it to a tag. capture walks every cell through the same
 * index-to-position mapping that position(int) uses, so index i in states always names the same
 * coordinate, and migrate computes that mapping in reverse. Every path to an instance goes through
 * the private constructor, which re-checks sizes, indices and each palette entry through
 * strictState. migrate never changes the receiver; it returns a new blueprint one layout version
 * higher.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.util.BlockStateCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Fixed 23²×24 persisted chamber lattice, stored as a block-state palette plus palette indices. */
public final class RoomBlueprint {
    public static final int SIDE = 23;
    public static final int DEPTH = 24;
    /**
     * 23 × 23 × 24 = 12,696. capture passes SIDE as sx and sy and DEPTH as sz, so the box is 23
     * wide, 23 high and 24 deep along z.
     */
    public static final int CELLS = SIDE * SIDE * DEPTH; // 12 696 compressed capture cells.
    public static final int CURRENT_LAYOUT = 4;
    private final BlockPos minimum;
    private final int sx, sy, sz, layoutVersion;
    private final List<CompoundTag> palette;
    private final int[] states;
    private final BlockState[] decoded;

    private RoomBlueprint(BlockPos minimum, int sx, int sy, int sz,
            List<CompoundTag> palette, int[] states, int layoutVersion) {
        // Bounds each axis to 1..32, requires exactly one index per cell and 1..256 palette
        // entries, and accepts layouts 1 through CURRENT_LAYOUT; a capture with more than 256
        // distinct states therefore fails here.
        if (sx < 1 || sy < 1 || sz < 1 || sx > 32 || sy > 32 || sz > 32
                || states.length != sx * sy * sz || palette.isEmpty() || palette.size() > 256
                || layoutVersion < 1 || layoutVersion > CURRENT_LAYOUT) throw new IllegalArgumentException("Invalid persisted Predator chamber blueprint");
        for (int state : states) if (state < 0 || state >= palette.size()) throw new IllegalArgumentException("Invalid chamber palette index");
        this.minimum = minimum.m_7949_();
        this.sx = sx; this.sy = sy; this.sz = sz; this.layoutVersion = layoutVersion;
        this.palette = palette.stream().map(CompoundTag::m_6426_).toList();
        this.states = states.clone();
        decoded = new BlockState[palette.size()];
        // Decoding every palette entry up front makes an unknown block or bad property fail
        // construction, not a later state() call.
        for (int i = 0; i < palette.size(); i++) decoded[i] = strictState(palette.get(i));
    }

    public static RoomBlueprint capture(BlockPos minimum, Function<BlockPos, BlockState> expected) {
        Map<BlockState, Integer> ids = new HashMap<>();
        List<CompoundTag> palette = new ArrayList<>();
        int[] states = new int[CELLS];
        for (int i = 0; i < CELLS; i++) {
            BlockPos pos = position(minimum, SIDE, DEPTH, i);
            BlockState state = expected.apply(pos);
            Integer id = ids.get(state);
            // Ids are handed out in first-seen order and keyed by BlockState equality, so each
            // distinct state gets one palette entry.
            if (id == null) { id = palette.size(); ids.put(state, id); palette.add(BlockStateCodec.write(state)); }
            states[i] = id;
        }
        return new RoomBlueprint(minimum, SIDE, SIDE, DEPTH, palette, states, CURRENT_LAYOUT);
    }

    public static RoomBlueprint load(CompoundTag tag) {
        // Only blueprint format 1 loads; any other Version value throws before the palette is
        // read.
        if (tag.m_128451_("Version") != 1) throw new IllegalArgumentException("Unsupported Predator chamber blueprint version");
        // A LayoutVersion entry of any type other than 3 is rejected, and a tag without one loads
        // as layout 1.
        if (tag.m_128441_("LayoutVersion") && !tag.m_128425_("LayoutVersion", 3))
            throw new IllegalArgumentException("Malformed chamber layout version");
        List<CompoundTag> palette = new ArrayList<>();
        ListTag list = tag.m_128437_("Palette", 10);
        for (int i = 0; i < list.size(); i++) palette.add(list.m_128728_(i));
        // Extents come from the tag, so a loaded blueprint may have any size the constructor
        // accepts, not only 23×23×24.
        return new RoomBlueprint(BlockPos.m_122022_(tag.m_128454_("Min")), tag.m_128451_("SX"),
                tag.m_128451_("SY"), tag.m_128451_("SZ"), palette, tag.m_128465_("States"),
                tag.m_128425_("LayoutVersion", 3) ? tag.m_128451_("LayoutVersion") : 1);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Writes the same keys load reads, always including LayoutVersion, so a saved blueprint
        // reloads at its own layout instead of the default of 1.
        tag.m_128405_("Version", 1); tag.m_128405_("LayoutVersion", layoutVersion);
        tag.m_128356_("Min", minimum.m_121878_()); tag.m_128405_("SX", sx);
        tag.m_128405_("SY", sy); tag.m_128405_("SZ", sz);
        ListTag list = new ListTag(); palette.forEach(c -> list.add(c.m_6426_()));
        tag.m_128365_("Palette", list); tag.m_128385_("States", states.clone());
        return tag;
    }

    public int size() { return states.length; }
    public int layoutVersion() { return layoutVersion; }
    public BlockPos minimum() { return minimum; }
    public BlockPos position(int index) { return position(minimum, sx, sz, index); }
    /**
     * Index runs x fastest, then z, then y: with sx 23 and sz 24, index 600 gives x = 600 % 23 =
     * 2, y = 600 / 552 = 1, z = (600 / 23) % 24 = 26 % 24 = 2.
     */
    private static BlockPos position(BlockPos minimum, int sx, int sz, int index) {
        return minimum.m_7918_(index % sx, index / (sx * sz), (index / sx) % sz);
    }
    public boolean contains(BlockPos pos) {
        return pos.m_123341_() >= minimum.m_123341_() && pos.m_123341_() < minimum.m_123341_() + sx
                && pos.m_123342_() >= minimum.m_123342_() && pos.m_123342_() < minimum.m_123342_() + sy
                && pos.m_123343_() >= minimum.m_123343_() && pos.m_123343_() < minimum.m_123343_() + sz;
    }
    /**
     * Reads through the palette, filling a null decoded slot on demand.
     */
    public BlockState state(int index) { int id = states[index]; if (decoded[id] == null) decoded[id] = strictState(palette.get(id)); return decoded[id]; }

    RoomBlueprint migrate(int nextLayout, Map<BlockPos, BlockState> expectedBefore, BlockState replacement) {
        Map<BlockPos, Replacement> changes = new LinkedHashMap<>();
        // Every listed position gets the same replacement, each guarded by its own expected prior
        // state.
        expectedBefore.forEach((p, before) -> changes.put(p, new Replacement(before, replacement)));
        return migrate(nextLayout, changes);
    }

    /** Guarded layout migration. Every supplied cell must still occupy a permanent chamber coordinate. */
    RoomBlueprint migrate(int nextLayout, Map<BlockPos, Replacement> changes) {
        // Only a single step up is allowed, so a blueprint at layout 2 can migrate to 3 but not
        // straight to 4.
        if (nextLayout != layoutVersion + 1 || nextLayout > CURRENT_LAYOUT) throw new IllegalArgumentException("Invalid chamber layout migration");
        List<CompoundTag> nextPalette = new ArrayList<>(palette);
        int[] nextStates = states.clone();
        Map<BlockState, Integer> ids = new HashMap<>();
        // Seeds the lookup with the existing palette so reused states keep their ids; putIfAbsent
        // keeps the lowest id if two entries decode equal.
        for (int i = 0; i < decoded.length; i++) ids.putIfAbsent(decoded[i], i);
        for (Map.Entry<BlockPos, Replacement> e : changes.entrySet()) {
            BlockPos pos = e.getKey();
            if (!contains(pos)) throw new IllegalArgumentException("Layout migration leaves permanent chamber extents");
            // Inverse of position(): the cell at offset x 2, y 1, z 2 gives 2 + 23·2 + 552·1 =
            // 600.
            int index = (pos.m_123341_() - minimum.m_123341_()) + sx * (pos.m_123343_() - minimum.m_123343_())
                    + sx * sz * (pos.m_123342_() - minimum.m_123342_());
            Replacement change = e.getValue();
            // Compares against this blueprint's stored state, not the partly migrated array; cells
            // that no longer hold the expected prior state are left as they are, without error.
            if (!state(index).equals(change.before())) continue;
            Integer replacementId = ids.get(change.after());
            if (replacementId == null) {
                replacementId = nextPalette.size();
                nextPalette.add(BlockStateCodec.write(change.after()));
                ids.put(change.after(), replacementId);
            }
            nextStates[index] = replacementId;
        }
        // The grown palette and new indices are checked again here, including the 256-entry cap.
        return new RoomBlueprint(minimum, sx, sy, sz, nextPalette, nextStates, nextLayout);
    }

    record Replacement(BlockState before, BlockState after) {
        Replacement { Objects.requireNonNull(before); Objects.requireNonNull(after); }
    }

    static BlockState strictState(CompoundTag data) {
        // An unregistered block name throws IllegalStateException, while bad properties further
        // down throw IllegalArgumentException.
        ResourceLocation key = ResourceLocation.m_135820_(data.m_128461_("Name"));
        if (key == null || !BuiltInRegistries.f_256975_.m_7804_(key))
            throw new IllegalStateException("Missing block in Predator snapshot: " + data.m_128461_("Name"));
        BlockState state = BlockStateCodec.read(data);
        CompoundTag normalized = data;
        if (!data.m_128441_("Properties") && state.m_61147_().isEmpty()) {
            normalized = data.m_6426_(); normalized.m_128365_("Properties", new CompoundTag());
        }
        // Rejects valid-looking but out-of-range imported values instead of letting Minecraft
        // silently replace them. Absent and explicitly empty property maps are equivalent.
        if (!BlockStateCodec.write(state).equals(normalized))
            throw new IllegalArgumentException("Invalid block properties in Predator snapshot: " + key);
        return state;
    }
}
