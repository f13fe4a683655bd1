/*
 * Tests what a player finds in their ender chest after joining. It checks a Gooey Manual that is
 * delivered once and kept from returning by a receipt, and a starter cache whose first recipient
 * also gets an ender chest placed nearby. count sums matching stack sizes in the ender chest
 * inventory. rejoin removes the player, builds a new one under the same name and waits 20 ticks.
 * The tests compare counts and chat lines before and after rejoining to show nothing is given
 * twice.
 */
package com.dortaria.greygooredux.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.item.GooeyManual;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.terra.TerraRegistry;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 30 and 31: the Gooey Manual and the starter cache in the ender chest at login. */
class LoginGiftsTest {
    /**
     * Sums the size of each matching stack across all slots, so the result is an item count, not a
     * slot count.
     */
    static int count(ServerPlayer player, Predicate<ItemStack> what) {
        PlayerEnderChestContainer chest = player.m_36327_();
        int n = 0;
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            if (what.test(chest.m_8020_(slot))) n += chest.m_8020_(slot).m_41613_();
        }
        return n;
    }

    static int count(ServerPlayer player, Item item) {
        return count(player, stack -> stack.m_150930_(item));
    }

    /** The player leaves and joins again (a new player object reading its saved data), then a second passes. */
    static ServerPlayer rejoin(MinecraftServer server, ServerPlayer player) {
        server.m_6846_().m_11286_(player);
        ServerPlayer again = Host.player(server, player.m_36316_().getName());
        // Twenty ticks is the same wait the tests use after a first join, so login handling has
        // run before anything is counted.
        Host.tick(server, 20);
        return again;
    }

    @Test
    void manualArrivesOnceAndIsNotResentAfterItIsTakenOut() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "ManualReader30");
            // Twenty ticks give login handling time to fill the chest before it is counted.
            Host.tick(server, 20);
            assertEquals(1, count(player, GooeyManual::isManual));
            assertTrue(Host.messages(player).contains("A Gooey Manual is waiting beside your Goos in your ender chest."));

            player = rejoin(server, player);
            // After rejoining there is still exactly one manual, and the waiting notice is absent
            // from the new player's messages.
            assertEquals(1, count(player, GooeyManual::isManual));
            assertFalse(Host.messages(player).contains("A Gooey Manual is waiting beside your Goos in your ender chest."));

            // Taken out and lost: the receipt keeps it from coming back.
            for (int slot = 0; slot < player.m_36327_().m_6643_(); slot++) {
                // Each slot holding a manual is set to the empty stack, as if the player had taken
                // it out.
                if (GooeyManual.isManual(player.m_36327_().m_8020_(slot))) player.m_36327_().m_6836_(slot, ItemStack.f_41583_);
            }
            player = rejoin(server, player);
            // Zero after rejoining shows delivery depends on a stored receipt, not on whether the
            // chest still holds a manual.
            assertEquals(0, count(player, GooeyManual::isManual));
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void firstPlayerGetsAPlacedFilledCacheAndLaterPlayersATopUpOnce() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer first = Host.player(server, "CacheFirst31");
            ServerLevel level = first.m_284548_();
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
            first.m_6021_(0.5, 64, 0.5);
            Host.tick(server, 20);

            BlockPos chest = null;
            // The cache is searched within three blocks of the player at x and z from -3 to 3 and
            // y from 61 to 67.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-3, 61, -3), new BlockPos(3, 67, 3))) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50265_)) chest = pos.m_7949_();
            }
            assertNotNull(chest, "an ender chest stands within three blocks");
            // Each of the eleven starter items must appear exactly once in the first player's
            // ender chest.
            for (Item starter : new Item[] {ModItems.GREY_GOO.get(), ModItems.VOID_GOO.get(),
                    ModItems.PRISMATIC_GOO.get(), ModItems.WATER_GOO.get(), ModItems.LAVA_GOO.get(),
                    ModItems.AETHERIAL_GOO.get(), ModItems.PREDATOR_GOO.get(), ModItems.EXTRAPLANAR_GOO.get(),
                    TerraRegistry.TERRA_GOO_ITEM.get(), HearthRegistry.HEARTH_GOO_ITEM.get(),
                    ModItems.GOO_SELECTOR.get()}) {
                assertEquals(1, count(first, starter), starter.toString());
            }

            // A later player gets only the additions, and only once; the first player's receipt covers them.
            ServerPlayer later = Host.player(server, "CacheLater31");
            // The later player gets just the predator goo and the goo selector, hence "2 new
            // Goos", while grey goo stays at 0.
            assertEquals(1, count(later, ModItems.PREDATOR_GOO.get()));
            assertEquals(1, count(later, ModItems.GOO_SELECTOR.get()));
            assertEquals(0, count(later, ModItems.GREY_GOO.get()));
            assertTrue(Host.messages(later).contains("[Grey Goo Redux] 2 new Goos have been added to your ender chest."));
            // Rejoining must not add a second copy of either addition.
            later = rejoin(server, later);
            assertEquals(1, count(later, ModItems.PREDATOR_GOO.get()));
            assertEquals(1, count(later, ModItems.GOO_SELECTOR.get()));
            // The first player, whose cache already held the additions, is not topped up again.
            first = rejoin(server, first);
            assertEquals(1, count(first, ModItems.PREDATOR_GOO.get()));
            int chests = 0;
            // This box is wider than the search above, x and z from -8 to 8 and y from 58 to 70,
            // so a second chest placed farther off is still counted.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-8, 58, -8), new BlockPos(8, 70, 8))) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50265_)) chests++;
            }
            assertEquals(1, chests, "no second cache is placed");
        } finally {
            Host.stop(server);
        }
    }
}
