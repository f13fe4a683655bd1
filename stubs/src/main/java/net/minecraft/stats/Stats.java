// Stand-in for the host class net.minecraft.stats.Stats: holds only what this mod calls.
package net.minecraft.stats;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Item> f_12982_ = new StatType<>(BuiltInRegistries.f_257033_);

    private Stats() {
    }
}
