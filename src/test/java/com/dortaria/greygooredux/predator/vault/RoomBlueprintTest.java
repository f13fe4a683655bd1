/*
 * Tests RoomBlueprint. capture reads a box of states from MIN, and position and state map a cell
 * index back. save and load give the NBT form with a palette and an index array, and strictState
 * parses one palette entry. migrate moves a blueprint one layout version forward, replacing only
 * cells that still hold an expected state.
 */
package com.dortaria.greygooredux.predator.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Job 24: the chamber's saved blueprint (capture, cell positions, saved form and layout migration). */
class RoomBlueprintTest {
    static final BlockPos MIN = new BlockPos(-11, 79, -12);
    static final BlockState STONE = Blocks.f_50069_.m_49966_();
    static final BlockState AIR = Blocks.f_50016_.m_49966_();
    static final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();

    /**
     * Stone on MIN's y layer and air everywhere above it.
     */
    static RoomBlueprint floored() {
        return RoomBlueprint.capture(MIN, pos -> pos.m_123342_() == MIN.m_123342_() ? STONE : AIR);
    }

    static CompoundTag edited(Consumer<CompoundTag> edit) {
        CompoundTag tag = floored().save();
        edit.accept(tag);
        return tag;
    }

    @Test
    void captureWalksXThenZThenYAndKeepsAFirstSeenPalette() {
        RoomBlueprint blueprint = floored();
        // The box is 23 along x, 24 along z and 23 along y, indexed x + 23 * (z + 24 * y). For
        // 600, y = 600 / 552 = 1 remainder 48, then z = 48 / 23 = 2 remainder 2, so x is 2.
        assertEquals(MIN.m_7918_(2, 1, 2), blueprint.position(600));
        assertEquals(STONE, blueprint.state(0));
        assertEquals(AIR, blueprint.state(600));
        // The palette gets one entry per distinct state, here stone then air.
        assertEquals(2, blueprint.save().m_128437_("Palette", 10).size());
        assertTrue(blueprint.contains(MIN));
        // (22, 22, 23) is the far corner. One step past it on any axis falls outside.
        assertTrue(blueprint.contains(MIN.m_7918_(22, 22, 23)));
        assertFalse(blueprint.contains(MIN.m_7918_(23, 0, 0)));
        assertFalse(blueprint.contains(MIN.m_7918_(0, 23, 0)));
        assertFalse(blueprint.contains(MIN.m_7918_(0, 0, 24)));
    }

    @Test
    void savedFormRoundTripsAndRejectsAnythingMalformed() {
        RoomBlueprint copy = RoomBlueprint.load(floored().save());
        // Index 22 is the last x of the first row, still on the floor.
        assertEquals(STONE, copy.state(22));
        assertEquals(AIR, copy.state(RoomBlueprint.CELLS - 1));

        assertThrows(IllegalArgumentException.class, () -> RoomBlueprint.load(edited(t -> t.m_128405_("Version", 2))));
        assertThrows(IllegalArgumentException.class,
                () -> RoomBlueprint.load(edited(t -> t.m_128359_("LayoutVersion", "4"))));
        // Each bad edit must be rejected: an unknown Version, LayoutVersion saved as a string, or
        // a changed SX.
        assertThrows(IllegalArgumentException.class, () -> RoomBlueprint.load(edited(t -> t.m_128405_("SX", 33))));
        assertThrows(IllegalArgumentException.class, () -> RoomBlueprint.load(edited(t -> {
            int[] states = t.m_128465_("States");
            // Palette indices run 0 to 1 for this two-state palette, so 2 points past the end.
            states[5] = 2;
            t.m_128365_("States", new IntArrayTag(states));
        })), "an index past the palette");
        // An unknown block name throws IllegalStateException, unlike the IllegalArgumentException
        // of the format checks.
        assertThrows(IllegalStateException.class, () -> RoomBlueprint.load(edited(t ->
                t.m_128437_("Palette", 10).m_128728_(1).m_128359_("Name", "minecraft:no_such_block"))));

        // A property value out of range is refused rather than quietly replaced.
        CompoundTag water = new CompoundTag();
        water.m_128359_("Name", "minecraft:water");
        CompoundTag properties = new CompoundTag();
        properties.m_128359_("level", "99");
        water.m_128365_("Properties", properties);
        assertThrows(IllegalArgumentException.class, () -> RoomBlueprint.strictState(water));
        properties.m_128359_("level", "3");
        // A valid level of 3 reads back and writes out as the same tag.
        assertEquals(water, com.dortaria.greygooredux.util.BlockStateCodec.write(RoomBlueprint.strictState(water)));
    }

    @Test
    void migrationStepsOneLayoutAndOnlyReplacesCellsStillAsExpected() {
        RoomBlueprint old = RoomBlueprint.load(edited(t -> t.m_128405_("LayoutVersion", 3)));
        BlockPos floor = MIN.m_7918_(3, 0, 3);
        BlockPos air = MIN.m_7918_(3, 5, 3);
        RoomBlueprint migrated = old.migrate(4, Map.of(
                floor, new RoomBlueprint.Replacement(STONE, OBSIDIAN),
                air, new RoomBlueprint.Replacement(STONE, OBSIDIAN)));
        assertEquals(4, migrated.layoutVersion());
        // Cell (3, 0, 3) has index 3 + 23 * 3 = 72. Adding 23 * 24 * 5 = 2760 moves it up five
        // layers to the air cell.
        int floorIndex = 3 + 23 * 3;
        assertEquals(OBSIDIAN, migrated.state(floorIndex));
        // The air cell was listed with an expected STONE, so it isn't replaced.
        assertEquals(AIR, migrated.state(floorIndex + 23 * 24 * 5), "a cell not holding the expected state is kept");
        assertEquals(STONE, old.state(floorIndex), "the original is unchanged");

        // Layout 3 can't jump to 5, and the migrated blueprint at 4 can't go on to 5 either. A
        // replacement outside the box, one step below MIN on x, is refused.
        assertThrows(IllegalArgumentException.class, () -> old.migrate(5, Map.of()), "one step at a time");
        assertThrows(IllegalArgumentException.class, () -> migrated.migrate(5, Map.of()), "never past the current layout");
        assertThrows(IllegalArgumentException.class, () -> old.migrate(4,
                Map.of(MIN.m_7918_(-1, 0, 0), new RoomBlueprint.Replacement(STONE, OBSIDIAN))));
    }
}
