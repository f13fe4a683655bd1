/*
 * Checks Void Goo's growth and hollowing on a live server. The first test surrounds the seed with
 * stone below and to the west, water to the south, bedrock to the east and air above. It polls
 * until the seed cell is VOID_SPENT and the stone and water are void, then checks that the shell
 * still grows upward. The second test seeds just under the world's top to show the origin hollows
 * even with almost no room above. isVoid accepts live and spent void goo alike, so a check passes
 * whichever stage the cell has reached.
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
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 6: Void Goo grows in shells through blocks, fluids and air, spares void_immune blocks, and hollows behind. */
class VoidGooTest {
    @Test
    void seedGrowsInShellsThroughEverythingButBedrockAndHollowsItsInside() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            level.m_7731_(new BlockPos(0, 60, 0), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(new BlockPos(-2, 61, 0), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(new BlockPos(0, 61, 2), Blocks.f_49990_.m_49966_(), 3);
            level.m_7731_(new BlockPos(2, 61, 0), Blocks.f_50752_.m_49966_(), 3);
            ServerPlayer player = Host.player(server, "void_seeder");
            Host.move(player, 0.5, 61, 20.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VOID_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 60, 0), Direction.UP);
            BlockPos origin = new BlockPos(0, 61, 0);
            assertTrue(level.m_8055_(origin).m_60713_(ModBlocks.VOID_GOO.get()));

            BlockPos stone = new BlockPos(-2, 61, 0);
            BlockPos water = new BlockPos(0, 61, 2);
            // Polls in 10-tick steps, up to 1500 ticks, until all three conditions hold together,
            // so the asserts below run as soon as the origin is spent and both neighbours are
            // taken.
            for (int t = 0; t < 1500 && !(level.m_8055_(origin).m_60713_(ModBlocks.VOID_SPENT.get())
                    && isVoid(level.m_8055_(stone)) && isVoid(level.m_8055_(water))); t += 10) {
                Host.tick(server, 10);
            }
            assertTrue(level.m_8055_(origin).m_60713_(ModBlocks.VOID_SPENT.get()), "the origin hollows");
            assertTrue(isVoid(level.m_8055_(new BlockPos(0, 60, 0))), "stone below taken");
            assertTrue(isVoid(level.m_8055_(stone)), "stone beside taken");
            assertTrue(isVoid(level.m_8055_(water)), "water taken");
            assertTrue(isVoid(level.m_8055_(origin.m_7494_())), "air taken");
            assertTrue(level.m_8055_(new BlockPos(2, 61, 0)).m_60713_(Blocks.f_50752_), "bedrock spared");
            // The shell goes on: the outermost void cell straight up is still live goo.
            int r = 1;
            while (isVoid(level.m_8055_(origin.m_6630_(r)))) r++;
            assertTrue(level.m_8055_(origin.m_6630_(r - 1)).m_60713_(ModBlocks.VOID_GOO.get()), "live frontier");
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void seedAgainstTheBuildLimitStillHollows() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // The stone goes two below the limit value the level reports, so the seed placed on it
            // sits one cell under that limit.
            BlockPos under = new BlockPos(0, level.m_151558_() - 2, 0);
            level.m_7731_(under, Blocks.f_50069_.m_49966_(), 3);
            ServerPlayer player = Host.player(server, "void_roof");
            Host.move(player, 0.5, under.m_123342_(), 20.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VOID_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, under, Direction.UP);
            BlockPos origin = under.m_7494_();
            assertTrue(level.m_8055_(origin).m_60713_(ModBlocks.VOID_GOO.get()));
            // Up to 600 ticks, in 10-tick steps, for the origin to turn VOID_SPENT.
            for (int t = 0; t < 600 && !level.m_8055_(origin).m_60713_(ModBlocks.VOID_SPENT.get()); t += 10) {
                Host.tick(server, 10);
            }
            assertTrue(level.m_8055_(origin).m_60713_(ModBlocks.VOID_SPENT.get()), "the top cell hollows");
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Treats live VOID_GOO and hollowed VOID_SPENT cells the same way, for checks that only care
     * whether the void has reached a cell.
     */
    private static boolean isVoid(BlockState state) {
        return state.m_60713_(ModBlocks.VOID_GOO.get()) || state.m_60713_(ModBlocks.VOID_SPENT.get());
    }
}
