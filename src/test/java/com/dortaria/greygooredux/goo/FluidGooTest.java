/*
 * Runs Water and Lava Goo on a live server and checks, by reading block states afterwards, that
 * each one drains only the connected fluid of its own kind and then leaves air behind. Each test
 * starts its own server and builds the scene block by block. It places goo by having a player use
 * the item on a block face, runs the server for a fixed number of ticks, then asserts on the
 * resulting cells. The finally block stops the server even when an assertion fails.
 */
package com.dortaria.greygooredux.goo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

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

/** Job 8: Water and Lava Goo drain the connected fluid of their own kind, then vanish. */
class FluidGooTest {
    @Test
    void fluidGooDrainsItsOwnPoolLeavesTheOtherAndVanishes() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // A water pool x = 0..3 and a lava pool x = 5..8 (z = 0..2) on stone, with an empty gap at x = 4.
            for (int x = 0; x <= 8; x++) {
                for (int z = 0; z <= 2; z++) {
                    level.m_7731_(new BlockPos(x, 60, z), Blocks.f_50069_.m_49966_(), 3);
                    // Skipping x = 4 leaves an air gap, so the two pools share no fluid and
                    // draining one cannot spread into the other.
                    if (x != 4) {
                        level.m_7731_(new BlockPos(x, 61, z), (x < 4 ? Blocks.f_49990_ : Blocks.f_49991_).m_49966_(), 3);
                    }
                }
            }
            ServerPlayer player = Host.player(server, "fluid_drainer");
            // The player stands at z = 10.5, south of both pools, out of the fluid and away from
            // every cell the goo changes.
            Host.move(player, 4.5, 61, 10.5, true);
            // Water Goo in the gap touches both pools; Lava Goo beside the lava pool's far end.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WATER_GOO.get()));
            // Clicking the top face of the stone at (4, 60, 1) puts the goo in the gap cell above
            // it. That cell touches water at x = 3 and lava at x = 5, so the goo has both kinds
            // within reach and must pick its own.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(4, 60, 1), Direction.UP);
            assertTrue(level.m_8055_(new BlockPos(4, 61, 1)).m_60713_(ModBlocks.WATER_GOO.get()));
            // After 400 ticks all twelve water cells must be air. The mirror cell five blocks east
            // of each must still hold lava, which shows the Water Goo left the adjacent lava pool
            // alone.
            Host.tick(server, 400);
            for (int x = 0; x <= 3; x++) {
                for (int z = 0; z <= 2; z++) {
                    assertTrue(level.m_8055_(new BlockPos(x, 61, z)).m_60795_(), "water drained at " + x + "," + z);
                    assertTrue(level.m_8055_(new BlockPos(x + 5, 61, z)).m_60713_(Blocks.f_49991_), "lava left");
                }
            }
            assertTrue(level.m_8055_(new BlockPos(4, 61, 1)).m_60795_(), "the Water Goo vanished");

            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LAVA_GOO.get()));
            // Clicking the south face of the lava at (8, 61, 2) places the Lava Goo at (8, 61, 3),
            // just past the pool's far corner.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(8, 61, 2), Direction.SOUTH);
            Host.tick(server, 400);
            for (int x = 5; x <= 8; x++) {
                // z runs to 3 here rather than 2, so the goo's own cell at (8, 61, 3) is checked
                // too: the goo must be gone as well as the lava.
                for (int z = 0; z <= 3; z++) {
                    assertTrue(level.m_8055_(new BlockPos(x, 61, z)).m_60795_(), "lava drained at " + x + "," + z);
                }
            }
            // The stone under the pool must survive, because draining removes only fluid.
            assertTrue(level.m_8055_(new BlockPos(5, 60, 1)).m_60713_(Blocks.f_50069_), "the floor is kept");
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void fluidGooPlacedAwayFromFluidJustVanishes() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // A single stone block with no fluid anywhere near, so the goo finds nothing to drain.
            level.m_7731_(new BlockPos(0, 60, 0), Blocks.f_50069_.m_49966_(), 3);
            ServerPlayer player = Host.player(server, "dry_dropper");
            Host.move(player, 0.5, 61, 5.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LAVA_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 60, 0), Direction.UP);
            assertTrue(level.m_8055_(new BlockPos(0, 61, 0)).m_60713_(ModBlocks.LAVA_GOO.get()));
            // Within 300 ticks a goo with nothing to drain must turn its own cell to air and leave
            // the stone beneath it unchanged.
            Host.tick(server, 300);
            assertTrue(level.m_8055_(new BlockPos(0, 61, 0)).m_60795_(), "nothing to drain: it turns to air");
            assertTrue(level.m_8055_(new BlockPos(0, 60, 0)).m_60713_(Blocks.f_50069_), "and harms nothing");
        } finally {
            Host.stop(server);
        }
    }
}
