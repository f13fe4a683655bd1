/*
 * Appends one grey line to an item's tooltip when the item is one of nine Goo items. Each tooltip
 * event looks up the stack's item in tooltipKey and, on a match, adds a component built from the
 * returned key; any other item leaves the tooltip untouched.
 */
package com.dortaria.greygooredux.event;

import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.terra.TerraRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds a grey description line to the tooltips of the Goo items. */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GooItemEvents {
    private GooItemEvents() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // A null key is the signal for "not a Goo item", so most items return here without
        // touching the tooltip.
        String key = tooltipKey(event.getItemStack().m_41720_());
        if (key != null) {
            event.getToolTip().add(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Maps an item to its tooltip key by comparing references with each registry entry's current
     * value. The first match wins, and null means no line is added. A new Goo item needs its own
     * branch here before it gets a description.
     */
    private static String tooltipKey(Item item) {
        if (item == ModItems.GREY_GOO.get()) return "tooltip.greygooredux.grey_goo";
        if (item == ModItems.VOID_GOO.get()) return "tooltip.greygooredux.void_goo";
        if (item == ModItems.PRISMATIC_GOO.get()) return "tooltip.greygooredux.prismatic_goo";
        if (item == ModItems.WATER_GOO.get()) return "tooltip.greygooredux.water_goo";
        if (item == ModItems.LAVA_GOO.get()) return "tooltip.greygooredux.lava_goo";
        if (item == ModItems.AETHERIAL_GOO.get()) return "tooltip.greygooredux.aetherial_goo";
        if (item == ModItems.PREDATOR_GOO.get()) return "tooltip.greygooredux.predator_goo";
        if (item == ModItems.EXTRAPLANAR_GOO.get()) return "tooltip.greygooredux.extraplanar_goo";
        if (item == TerraRegistry.TERRA_GOO_ITEM.get()) return "tooltip.greygooredux.terra_goo";
        return null;
    }
}
