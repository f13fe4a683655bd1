/*
 * Adds a two-roll equipment pool to the rainbow treasure loot table when that table loads. The
 * pool is built from every registered item that passes eligible, in order of item id, and is added
 * at most once.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds qualifying existing equipment to the rainbow treasure loot table. */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RainbowTreasure {
    private static final ResourceLocation TABLE =
            new ResourceLocation("greygooredux", "chests/rainbow_treasure");
    private static final String POOL = "greygooredux_equipment";

    private RainbowTreasure() {}

    /** Classifies high-tier tools and armor, skipping creative, debug, admin and test items. */
    public static boolean eligible(Item item, ResourceLocation id) {
        // Only the path is checked, ignoring case; the namespace is ignored.
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        if (path.contains("creative") || path.contains("debug") || path.contains("admin")
                || path.startsWith("test_")) return false;
        // Tiered items must meet both tier thresholds, 3 and 1000. Armor must reach 2.0 and 3 on
        // its two values, and any other item is rejected.
        if (item instanceof TieredItem tool)
            return tool.m_43314_().m_6604_() >= 3 && tool.m_43314_().m_6609_() >= 1_000;
        return item instanceof ArmorItem armor && armor.m_40405_() >= 2.0F
                && armor.m_40404_() >= 3;
    }

    @SubscribeEvent
    public static void load(LootTableLoadEvent event) {
        // Skips other tables, and skips a table that already has this pool so a repeat load does
        // not add duplicates.
        if (!TABLE.equals(event.getName()) || event.getTable().getPool(POOL) != null) return;
        LootPool.Builder pool = LootPool.m_79043_().name(POOL).m_165133_(ConstantValue.m_165692_(2.0F));
        int entries = 0;
        for (Item item : BuiltInRegistries.f_257033_.m_123024_()
                .sorted(Comparator.comparing(value -> BuiltInRegistries.f_257033_.m_7981_(value).toString())).toList()) {
            try {
                if (eligible(item, BuiltInRegistries.f_257033_.m_7981_(item))) {
                    pool.m_79076_(LootItem.m_79579_(item)); entries++;
                }
            } catch (RuntimeException | LinkageError ex) {
                GreyGooRedux.LOGGER.warn("[rainbow] Skipping an unreadable equipment definition: {}",
                        BuiltInRegistries.f_257033_.m_7981_(item));
            }
        }
        // When nothing qualifies, no empty pool is added.
        if (entries > 0) event.getTable().addPool(pool.m_79082_());
    }
}
