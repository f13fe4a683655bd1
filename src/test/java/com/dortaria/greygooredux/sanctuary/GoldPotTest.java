/*
 * Finds the nearest planned rainbow bridge, loads the chunk holding its pot, has a player use the
 * pot, and reads the 27 slots of the chest menu that opens. The loot must hold exactly three base
 * treasure items and exactly two equipment items, all drawn from a fixed set of diamond and
 * netherite pieces. The second test calls RainbowTreasure.eligible directly with two items the
 * pool must refuse.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 17: opening a generated gold pot gives the rainbow treasure (its loot table plus RainbowTreasure's pool). */
class GoldPotTest {
    @Test
    void openingThePotRollsTheTreasureWithTheEquipmentPool() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            BlockPos pot = TreasureWandTravel.chest(SanctuaryGenerationTest.nearestBank(level, true));
            // Chunk coordinates are block coordinates shifted right by 4, e.g. X=-37 gives chunk
            // -3; loading the chunk makes the pot and its block entity exist before the player
            // uses it.
            level.m_6325_(pot.m_123341_() >> 4, pot.m_123343_() >> 4);
            ServerPlayer player = Host.player(server, "sky_pot");
            // The player stands one block east of the pot, level with it.
            player.m_264318_(level, pot.m_123341_() + 1.5, pot.m_123342_(), pot.m_123343_() + 0.5, Set.of(), 0, 0);

            Host.useOn(player, InteractionHand.MAIN_HAND, pot, Direction.UP);
            ChestMenu menu = assertInstanceOf(ChestMenu.class, player.f_36096_);
            List<String> loot = new ArrayList<>();
            // Empty slots are skipped, and each stack is recorded by its registry id, e.g.
            // "minecraft:diamond".
            for (int i = 0; i < 27; i++) {
                ItemStack stack = menu.m_39261_().m_8020_(i);
                if (!stack.m_41619_()) loot.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
            }
            Set<String> base = Set.of("minecraft:gold_ingot", "minecraft:emerald", "minecraft:diamond");
            // The list keeps repeats, so two gold ingot stacks count twice towards the three.
            assertEquals(3, loot.stream().filter(base::contains).count(), loot.toString());
            // RainbowTreasure's pool: two rolls of high-tier equipment.
            List<String> gear = loot.stream().filter(id -> !base.contains(id)).toList();
            assertEquals(2, gear.size(), loot.toString());
            assertTrue(Set.of("minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe", "minecraft:diamond_chestplate",
                    "minecraft:netherite_chestplate").containsAll(gear), gear.toString());
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void theEquipmentPoolRefusesLowTiersAndExcludedNames() {
        // A low-tier tool with a minecraft id must be refused.
        assertFalse(RainbowTreasure.eligible(Items.f_42421_, new ResourceLocation("wooden_shovel")));
        // An item from another namespace is refused when its name matches the exclusions, whatever
        // item is passed alongside.
        assertFalse(RainbowTreasure.eligible(Items.f_42395_, new ResourceLocation("examplemod", "debug_pickaxe")));
    }
}
