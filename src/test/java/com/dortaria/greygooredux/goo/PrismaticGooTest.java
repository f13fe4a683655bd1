/*
 * Builds a sealed water tube, puts Water Goo in the pocket at one end and Prismatic Goo in the
 * pocket at the other, then checks that the Prismatic Goo travels through the water, eats the
 * Water Goo, lingers with nothing left to hunt, and finally disappears, restoring the water its
 * cells had taken. The count helper scans the tube's whole box, so the asserts can tell whether
 * any goo of a kind remains anywhere in it.
 */
package com.dortaria.greygooredux.goo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.block.PrismaticGooBlock;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 7: Prismatic Goo hunts the goo of prismatic_targets, lingers its no-prey lifetime, then goes, giving back displaced water. */
class PrismaticGooTest {
    @Test
    void prismaticHuntsWaterGooThroughWaterThenExpiresRestoringTheWater() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // A stone tube along x = -1..11 at y = 61, z = 0: water in x = 1..9, open cells at both ends.
            for (int x = -1; x <= 11; x++) {
                for (BlockPos wall : new BlockPos[] {new BlockPos(x, 60, 0), new BlockPos(x, 62, 0),
                        new BlockPos(x, 61, -1), new BlockPos(x, 61, 1)}) {
                    level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
                }
                // x = -1 and x = 11 are stone caps, x = 0 and x = 10 are air pockets for the two
                // goos, and x = 1..9 is water. The only path between the goos therefore runs
                // through the water.
                Block fill = x == -1 || x == 11 ? Blocks.f_50069_ : x == 0 || x == 10 ? Blocks.f_50016_ : Blocks.f_49990_;
                level.m_7731_(new BlockPos(x, 61, 0), fill.m_49966_(), 3);
            }
            ServerPlayer player = Host.player(server, "prism_hunter");
            Host.move(player, 5.5, 63, 0.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WATER_GOO.get()));
            // The west face of the east cap puts the Water Goo in the air pocket at x = 10. The
            // next use, on the east face of the west cap, puts the Prismatic seed at x = 0.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(11, 61, 0), Direction.WEST);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PRISMATIC_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(-1, 61, 0), Direction.EAST);
            assertTrue(level.m_8055_(new BlockPos(0, 61, 0)).m_60713_(ModBlocks.PRISMATIC_GOO.get()));

            // Its first action comes on the next tick: the head flies seven cells through the water toward
            // the prey, leaving a cell every third step, each remembering the water it displaced.
            Host.tick(server, 1);
            BlockState trail = level.m_8055_(new BlockPos(3, 61, 0));
            assertTrue(trail.m_60713_(ModBlocks.PRISMATIC_GOO.get()));
            assertTrue(trail.m_61143_(PrismaticGooBlock.DISPLACED_WATER));
            assertTrue(level.m_8055_(new BlockPos(0, 61, 0)).m_60795_(), "the seed's cell is vacated");

            // After 400 ticks no Water Goo may remain while some Prismatic Goo still does. After
            // 300 more every Prismatic cell must be gone and x = 3 must hold water again.
            Host.tick(server, 400);
            assertEquals(0, count(level, ModBlocks.WATER_GOO.get()), "the prey is eaten");
            assertTrue(count(level, ModBlocks.PRISMATIC_GOO.get()) > 0, "it lingers with nothing to hunt");
            Host.tick(server, 300);
            assertEquals(0, count(level, ModBlocks.PRISMATIC_GOO.get()), "gone after its no-prey lifetime");
            assertTrue(level.m_8055_(new BlockPos(3, 61, 0)).m_60713_(Blocks.f_49990_), "water given back");
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Counts cells of block in the box x = -1..11, y = 60..62, z = -1..1, which covers the tube,
     * its walls and both end pockets.
     */
    private static int count(ServerLevel level, Block block) {
        int n = 0;
        for (BlockPos pos : BlockPos.m_121976_(-1, 60, -1, 11, 62, 1)) {
            if (level.m_8055_(pos).m_60713_(block)) n++;
        }
        return n;
    }
}
