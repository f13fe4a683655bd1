package com.dortaria.greygooredux.item;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * Stores the selection by name rather than by position. KEYS must stay in the same order as
 * ENTRIES in GooSelectorItem.
 */
public final class GooSelectorSelection {
    private static final List<String> KEYS = List.of("grey_goo", "void_goo", "prismatic_goo", "water_goo",
            "lava_goo", "aetherial_goo", "extraplanar_goo", "terra_goo");

    private GooSelectorSelection() {
    }

    public static int read(CompoundTag tag) {
        if (tag == null)
            return 0;
        // 8 is the string tag type
        if (tag.m_128425_("SelectedGoo", 8)) {
            int selected = KEYS.indexOf(tag.m_128461_("SelectedGoo"));
            return selected < 0 ? 0 : selected;
        }
        // Older stacks stored a numeric index over nine entries; slot 7 and above shift down by one.
        int legacy = Math.floorMod(tag.m_128451_("Selected"), 9);
        if (legacy >= 7)
            legacy--;
        return legacy;
    }

    public static void write(CompoundTag tag, int index) {
        // floorMod keeps any index in range, so 8 writes the first key.
        tag.m_128359_("SelectedGoo", KEYS.get(Math.floorMod(index, KEYS.size())));
        tag.m_128473_("Selected");
    }
}
