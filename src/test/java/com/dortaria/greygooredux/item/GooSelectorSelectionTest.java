/*
 * Exercises GooSelectorSelection against raw CompoundTags. read prefers the SelectedGoo name key,
 * falls back to the legacy Selected integer, and gives 0 when there is neither or the key is
 * unknown. write stores the key for the wrapped index and removes the legacy integer.
 */
package com.dortaria.greygooredux.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Job 9: the Goo Selector's stored selection (GooSelectorSelection), by name and from older numeric stacks. */
class GooSelectorSelectionTest {
    @Test
    void readTakesTheKeyElseTheLegacyIndexOverNineEntries() {
        assertEquals(0, GooSelectorSelection.read(null), "a never-cycled stack selects Grey");
        assertEquals(0, GooSelectorSelection.read(new CompoundTag()));
        assertEquals(7, GooSelectorSelection.read(key("terra_goo")));
        assertEquals(0, GooSelectorSelection.read(key("black_goo")), "an unknown key falls back to Grey");
        CompoundTag both = key("lava_goo");
        both.m_128405_("Selected", 2);
        assertEquals(4, GooSelectorSelection.read(both), "the key wins over the legacy index");
        // Legacy indexes count nine entries: the value wraps mod 9, then 7 and 8 shift down by one.
        int[] legacy = {3, 6, 7, 8, 9, -1};
        // Traced: 3 and 6 stay as they are; 7 shifts down to 6 and 8 to 7; 9 wraps to 0; -1 wraps
        // to 8, which then shifts to 7.
        int[] expected = {3, 6, 6, 7, 0, 7};
        for (int i = 0; i < legacy.length; i++) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Selected", legacy[i]);
            assertEquals(expected[i], GooSelectorSelection.read(tag), "legacy " + legacy[i]);
        }
    }

    @Test
    void writeStoresTheWrappedKeyAndDropsTheLegacyIndex() {
        for (int i = 0; i < 8; i++) {
            CompoundTag tag = new CompoundTag();
            GooSelectorSelection.write(tag, i);
            assertEquals(i, GooSelectorSelection.read(tag));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Selected", 5);
        // Index 8 wraps over the eight goos to 0, which is grey_goo; the -1 below wraps to 7,
        // which is terra_goo.
        GooSelectorSelection.write(tag, 8);
        assertEquals("grey_goo", tag.m_128461_("SelectedGoo"));
        assertFalse(tag.m_128441_("Selected"));
        GooSelectorSelection.write(tag, -1);
        assertEquals("terra_goo", tag.m_128461_("SelectedGoo"));
    }

    /**
     * Builds a tag that holds only the name key, with no legacy index.
     */
    private static CompoundTag key(String goo) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("SelectedGoo", goo);
        return tag;
    }
}
