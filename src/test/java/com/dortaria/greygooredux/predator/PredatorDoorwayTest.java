package com.dortaria.greygooredux.predator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.predator.vault.PredatorSeedMenu;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 24: the Predator doorway is confirmed from the seed's menu, crossed both ways and recalled. */
class PredatorDoorwayTest {
    /** Ticks the server until the condition holds, failing after the given number of ticks. */
    static void tickUntil(MinecraftServer server, int limit, BooleanSupplier done, String what) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) Host.tick(server, 1);
        assertTrue(done.getAsBoolean(), what);
    }

    /** Sneak-uses the seed on the floor in front of the player and confirms the menu that opens. */
    static boolean confirmDoorway(ServerPlayer player) {
        player.m_20260_(true);
        Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 63, 3), Direction.UP);
        player.m_20260_(false);
        PredatorSeedMenu menu = assertInstanceOf(PredatorSeedMenu.class, player.f_36096_);
        return menu.m_6366_(player, 0);
    }

    /** Calls the player's eye and opens their doorway 2.5 blocks ahead, facing them; returns when it is ready. */
    static void openDoorway(MinecraftServer server, ServerPlayer player) {
        ServerLevel level = server.m_129783_();
        PredatorEyeTest.floor(level, player, 12);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREDATOR_GOO.get()));
        Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(-3, 63, 0), Direction.UP);
        assertTrue(confirmDoorway(player));
        tickUntil(server, 1500, () -> Host.messages(player).contains("Your Predator doorway is ready."), "doorway ready");
    }

    @Test
    void doorwayBuildsTheChamberCarriesTheOwnerBothWaysAndRestoresTheFootprint() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            ServerPlayer player = Host.player(server, "Doorkeeper24");
            BlockPos carved = new BlockPos(1, 65, 5);
            PredatorEyeTest.floor(level, player, 12);
            level.m_7731_(carved, Blocks.f_50069_.m_49966_(), 3);
            // Without an eye to transform, confirming is refused with the reason.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREDATOR_GOO.get()));
            assertFalse(confirmDoorway(player));
            assertTrue(Host.messages(player).contains("Call your Predator eye before transforming it into a doorway."));
            openDoorway(server, player);

            // The doorway: a 3x3 portal in a frame, facing the player; the block behind it carved away.
            assertTrue(level.m_8055_(new BlockPos(0, 65, 3)).m_60713_(PredatorVaultRegistry.PORTAL.get()));
            assertTrue(level.m_8055_(new BlockPos(2, 67, 3)).m_60713_(PredatorVaultRegistry.FRAME.get()));
            assertTrue(level.m_8055_(carved).m_60795_());
            assertTrue(PredatorEyeTest.eyes(level).isEmpty(), "the eye became the doorway");
            // The owner's chamber (room 0) in the vault dimension, singularity on its altar.
            ServerLevel vault = server.m_129880_(PredatorVaultRegistry.DIMENSION);
            assertTrue(vault.m_8055_(new BlockPos(0, 82, 0)).m_60713_(PredatorVaultRegistry.SINGULARITY.get()));
            assertTrue(vault.m_8055_(new BlockPos(0, 81, -11)).m_60713_(PredatorVaultRegistry.PORTAL.get()));

            // Stepping into the doorway takes the owner into the chamber, 3 blocks from its portal wall.
            Host.move(player, 0.5, 64, 3.5, true);
            tickUntil(server, 40, () -> player.m_284548_() == vault, "crossed into the vault");
            assertEquals(-7.5, player.m_20189_(), 1e-6);
            Host.tick(server, 60); // a crossing is followed by a 3-second cooldown
            // And the chamber's portal takes them back in front of the doorway.
            Host.move(player, 0.5, 80, -10.5, true);
            tickUntil(server, 40, () -> player.m_284548_() == level, "crossed back");
            assertEquals(new BlockPos(0, 64, 1), player.m_20183_());
            Host.tick(server, 30);

            // Recalling it (sneak-use again, confirm) restores every cell it changed.
            assertTrue(confirmDoorway(player));
            tickUntil(server, 600, () -> Host.messages(player).contains(
                    "The doorway has withdrawn. Your Predator eye is returning."), "doorway withdrawn");
            assertTrue(level.m_8055_(new BlockPos(0, 65, 3)).m_60795_());
            assertTrue(level.m_8055_(new BlockPos(2, 67, 3)).m_60795_());
            assertTrue(level.m_8055_(carved).m_60713_(Blocks.f_50069_));
            assertTrue(level.m_8055_(new BlockPos(2, 63, 5)).m_60713_(Blocks.f_50069_));
            tickUntil(server, 40, () -> PredatorEyeTest.eyes(level).size() == 1, "the eye returns");
            assertFalse(player.f_36096_ instanceof PredatorSeedMenu);
        } finally {
            Host.stop(server);
        }
    }
}
