/*
 * Drives the Predator eye's collection on a started server. Using the seed calls an eye, and
 * PredatorVaultData gives the owner's VaultInventory. Drops and an orb are then spawned around the
 * owner and 30 ticks run, after which the vault counts and the owner's experience are checked. Two
 * deaths then mark spots: the owner's, and another player's that drops only experience. Drops made
 * near a marked spot afterwards must stay on the ground, while farther drops are still collected.
 */
package com.dortaria.greygooredux.predator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.predator.vault.PredatorVaultData;
import com.dortaria.greygooredux.predator.vault.VaultInventory;
import com.dortaria.greygooredux.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 23: the eye moves loot into the owner's vault and experience to the owner, sparing a recent death's drops. */
class PredatorCollectTest {
    /**
     * Sums stack sizes over every vault slot, so one item split across several slots still adds up
     * to a single total.
     */
    static int count(VaultInventory vault, Item item) {
        int total = 0;
        for (int slot = 0; slot < vault.m_6643_(); slot++) {
            if (vault.m_8020_(slot).m_150930_(item)) total += vault.m_8020_(slot).m_41613_();
        }
        return total;
    }

    /**
     * Spawns the stack at y 64 and z 0.5, on the row laid by PredatorEyeTest.floor, and returns
     * the entity so the test can later check whether it was removed.
     */
    static ItemEntity drop(ServerLevel level, double x, Item item, int count) {
        ItemEntity drop = new ItemEntity(level, x, 64, 0.5, new ItemStack(item, count));
        level.m_7967_(drop);
        return drop;
    }

    @Test
    void eyeCollectsLootAndExperienceButSparesDeathDrops() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            ServerPlayer player = Host.player(server, "Collector23");
            PredatorEyeTest.floor(level, player, 12);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREDATOR_GOO.get()));
            // Using the top face of (2, 63, 0) places the seed that calls the owner's eye.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2, 63, 0), Direction.UP);
            VaultInventory vault = PredatorVaultData.get(level).inventory(player.m_20148_());

            // The drop at x 6.5 and the orb at x -4.5 lie on either side of the owner at 0.5, both
            // on the 25-wide floor.
            ItemEntity loot = drop(level, 6.5, Items.f_42415_, 3);
            level.m_7967_(new ExperienceOrb(level, -4.5, 64, 0.5, 7));
            Host.tick(server, 30);
            assertFalse(loot.m_6084_());
            assertEquals(3, count(vault, Items.f_42415_), "the loot went into the owner's vault");
            assertEquals(7, player.f_36079_, "the experience went to the owner");

            // The owner dies where they stand; their drops, and anything else dropped near that
            // spot afterwards, stay on the ground. Loot farther off is still collected.
            player.m_150109_().m_36054_(new ItemStack(Items.f_42616_, 4));
            // The stack given just before this becomes the death drop; the asserts below expect
            // none of it in the vault.
            player.m_6074_();
            assertFalse(player.m_6084_());
            player.m_21153_(20.0F); // back on their feet at the same spot
            // Drop spots: 2.5 is 2 blocks from the death spot at 0.5 and 9.5 is 9 blocks away.
            // Only farOff is collected, which raises the vault total from 3 to 4.
            ItemEntity nearDeath = drop(level, 2.5, Items.f_42417_, 2);
            ItemEntity farOff = drop(level, 9.5, Items.f_42415_, 1);
            Host.tick(server, 30);
            assertTrue(nearDeath.m_6084_());
            assertEquals(0, count(vault, Items.f_42616_), "the owner's own death drops stay put");
            // Exactly one live item entity within 8 blocks of the owner still holds the death's
            // items.
            assertEquals(1, level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(8),
                    e -> e.m_6084_() && e.m_32055_().m_150930_(Items.f_42616_)).size());
            assertEquals(0, count(vault, Items.f_42417_));
            assertFalse(farOff.m_6084_());
            assertEquals(4, count(vault, Items.f_42415_));

            // A death that drops only experience marks its spot as well.
            ServerPlayer fallen = Host.player(server, "Fallen23");
            // Fallen dies at x 9.5, the spot farOff was collected from, so leaving the new drop
            // there can only come from this death's mark.
            fallen.m_6021_(9.5, 64, 0.5);
            fallen.m_6749_(2);
            fallen.m_6074_();
            ItemEntity nearOrbs = drop(level, 9.5, Items.f_42415_, 1);
            Host.tick(server, 30);
            assertTrue(nearOrbs.m_6084_());
        } finally {
            Host.stop(server);
        }
    }
}
