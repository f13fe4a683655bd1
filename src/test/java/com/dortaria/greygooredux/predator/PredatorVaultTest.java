/*
 * Runs a whole server through the vault. Host starts a world, PredatorDoorwayTest sends the player
 * into PredatorVaultRegistry.DIMENSION, and using the block at (0, 82, 0) must open a
 * PredatorVaultMenu only when the player stands near it. The helpers press a menu button, total an
 * item across the player's f_35974_ stacks, and read a shown vault slot. Each button press relies
 * on the contents the previous presses left. The server is then stopped and started again on the
 * same world path, and the saved counts are read back through PredatorVaultData.
 */
package com.dortaria.greygooredux.predator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.predator.vault.PredatorVaultData;
import com.dortaria.greygooredux.predator.vault.PredatorVaultMenu;
import com.dortaria.greygooredux.predator.vault.VaultInventory;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 25: the singularity opens the owner's 20-page vault; paging, sorting and transfers; the contents persist. */
class PredatorVaultTest {
    /**
     * Fails unless m_6366_ on the open container returns true for this button. It then returns
     * whatever PredatorVaultMenu is open after the press, so each later step works on the current
     * menu.
     */
    static PredatorVaultMenu click(ServerPlayer player, int button) {
        assertTrue(player.f_36096_.m_6366_(player, button));
        return assertInstanceOf(PredatorVaultMenu.class, player.f_36096_);
    }

    /**
     * Adds up the counts of every matching stack, so 3 in one slot and 3 in another read as 6.
     * Where the stacks sit doesn't matter.
     */
    static int held(Inventory inventory, Item item) {
        int total = 0;
        for (ItemStack stack : inventory.f_35974_) if (stack.m_150930_(item)) total += stack.m_41613_();
        return total;
    }

    /**
     * Menu slot indices from 0 address the shown vault page. The deposit checks below rely on that
     * when they read slots 0, 1 and 2.
     */
    static Item pageItem(PredatorVaultMenu menu, int slot) {
        return menu.m_38853_(slot).m_7993_().m_41720_();
    }

    @Test
    void singularityOpensTheVaultWhoseActionsMoveItemsAndWhoseContentsPersist() {
        MinecraftServer server = Host.start();
        // The save path is taken while the first server is still running, so the restart below
        // reloads the same world.
        Path world = server.m_129843_(LevelResource.f_78182_);
        ServerPlayer player = Host.player(server, "Hoarder25");
        try {
            PredatorDoorwayTest.openDoorway(server, player);
            Host.move(player, 0.5, 64, 3.5, true);
            // Gives the doorway trip at most 40 ticks to land the player in the chamber's
            // dimension.
            PredatorDoorwayTest.tickUntil(server, 40,
                    () -> player.m_284548_().m_46472_().equals(PredatorVaultRegistry.DIMENSION), "in the chamber");
            Host.tick(server, 25);
            // From the landing, 9 blocks off, the singularity is out of reach.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 82, 0), Direction.NORTH);
            // The open container is still the player's own f_36095_, which proves the use from 9
            // blocks away opened nothing.
            assertSame(player.f_36095_, player.f_36096_);
            // This spot is close enough to the block at (0, 82, 0) for the same use to succeed.
            Host.move(player, 0.5, 80, -3.5, true);
            Inventory inventory = player.m_150109_();
            // Player slots 5 and 9 get 5 of f_42417_ and 10 of f_42415_. Deposit all works in slot
            // order, so the PREDATOR_GOO the player carries lands in vault slot 0 ahead of them.
            inventory.m_6836_(5, new ItemStack(Items.f_42417_, 5));
            inventory.m_6836_(9, new ItemStack(Items.f_42415_, 10));

            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 82, 0), Direction.NORTH);
            PredatorVaultMenu menu = assertInstanceOf(PredatorVaultMenu.class, player.f_36096_);
            assertEquals(0, menu.page());
            // The menu holds 54 slots for the page followed by the player's 36.
            assertEquals(54 + 36, menu.f_38839_.size());

            // Deposit all: the 36 player slots go to the vault in slot order.
            menu = click(player, 4);
            assertEquals(ModItems.PREDATOR_GOO.get(), pageItem(menu, 0));
            assertEquals(Items.f_42417_, pageItem(menu, 1));
            assertEquals(Items.f_42415_, pageItem(menu, 2));
            assertTrue(inventory.m_7983_());
            // Sort orders by item id.
            menu = click(player, 2);
            assertEquals(Items.f_42415_, pageItem(menu, 1));
            assertEquals(Items.f_42417_, pageItem(menu, 2));
            // Deposit similar takes only what the vault already holds, topping up its stack.
            inventory.m_6836_(0, new ItemStack(Items.f_42415_, 3));
            inventory.m_6836_(1, new ItemStack(Items.f_42616_, 2));
            menu = click(player, 3);
            assertEquals(13, menu.m_38853_(1).m_7993_().m_41613_());
            assertEquals(2, held(inventory, Items.f_42616_));
            assertEquals(0, held(inventory, Items.f_42415_));
            // Withdraw similar brings back only kinds the player holds: the gold, not the diamonds.
            inventory.m_6836_(2, new ItemStack(Items.f_42417_, 1));
            menu = click(player, 5);
            assertEquals(6, held(inventory, Items.f_42417_));
            assertEquals(0, held(inventory, Items.f_42415_));
            // Pages: next and previous, clamped at the first.
            assertEquals(1, click(player, 1).page());
            assertEquals(0, click(player, 0).page());
            assertEquals(0, click(player, 0).page());
            // Withdraw all, then deposit it all again for the restart.
            click(player, 6);
            assertEquals(13, held(inventory, Items.f_42415_));
            // Depositing everything again leaves the vault with 13, 6, 2 and 1 for the restart to
            // find.
            click(player, 4);
        } finally {
            Host.stop(server);
        }

        MinecraftServer again = Host.start(world);
        try {
            // The vault is looked up by the UUID of the player from the first server, so the saved
            // data is keyed by owner and not by the live player object.
            VaultInventory vault = PredatorVaultData.get(again.m_129783_()).inventory(player.m_20148_());
            assertEquals(13, PredatorCollectTest.count(vault, Items.f_42415_));
            assertEquals(6, PredatorCollectTest.count(vault, Items.f_42417_));
            // The 2 of f_42616_ were refused by deposit similar and only entered the vault with
            // the final deposit all.
            assertEquals(2, PredatorCollectTest.count(vault, Items.f_42616_));
            assertEquals(1, PredatorCollectTest.count(vault, ModItems.PREDATOR_GOO.get()));
        } finally {
            Host.stop(again);
        }
    }
}
