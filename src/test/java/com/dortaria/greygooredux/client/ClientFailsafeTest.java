/*
 * Runs a singleplayer client with the failsafe duration cut to one second. Client ticks and real
 * sleeps stage frame collapses, and the test counts the exact purge message in the player's chat.
 * One collapse purges placed grey goo once. Waiting again within the same collapse fires nothing.
 * Losing window focus clears the collapse, so the next collapse fires and purges again. The
 * finally block restores focus and the config default, so later tests see normal settings.
 */
package com.dortaria.greygooredux.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import net.minecraft.client.Minecraft;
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

/** Job 36: a singleplayer client whose frame rate collapses long enough purges the goo once. */
class ClientFailsafeTest {
    /**
     * Messages are compared with equals, so any change to this wording makes the counts read zero.
     */
    private static final String FIRED = "[Grey Goo Redux] Catastrophic performance failsafe activated: "
            + "all active Goo has been purged.";

    @Test
    void sustainedFrameCollapsePurgesOncePerCollapse() throws InterruptedException {
        ServerPlayer player = Host.singleplayer("client2_failsafe");
        MinecraftServer server = player.m_20194_();
        // With a one-second limit, each 1100 ms sleep passes the limit by 100 ms.
        GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.set(1);
        try {
            BlockPos goo = placeGreyGoo(player);
            // A good frame inside the collapse only starts the five-second recovery; it does not re-arm.
            Host.clientTick(2);
            Host.clientTick(60);
            Thread.sleep(1100);
            Host.clientTick(1);
            // Exactly one purge message after the first collapse.
            assertEquals(1, fired(player));
            assertFalse(player.m_284548_().m_8055_(goo).m_60713_(ModBlocks.GREY_GOO.get()));

            // It fires at most once per collapse.
            goo = placeGreyGoo(player);
            Thread.sleep(1100);
            Host.clientTick(1);
            assertEquals(1, fired(player));
            // Time in an unfocused window never counts and clears the collapse, so a new one can fire again.
            Minecraft.m_91087_().m_7440_(false);
            Host.clientTick(1);
            Minecraft.m_91087_().m_7440_(true);
            Host.clientTick(1);
            Host.clientTick(1);
            // Refocusing alone does not fire; the sleep below has to pass the limit again.
            assertEquals(1, fired(player));
            Thread.sleep(1100);
            Host.clientTick(1);
            assertEquals(2, fired(player));
            // The second firing also removes the goo placed after the first.
            assertFalse(player.m_284548_().m_8055_(goo).m_60713_(ModBlocks.GREY_GOO.get()));
        } finally {
            // Focus is restored here too, in case an assertion failed while the window was
            // unfocused.
            Minecraft.m_91087_().m_7440_(true);
            GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.set(GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.getDefault());
            Host.stop(server);
        }
    }

    /**
     * Puts stone two blocks east of the player and one below, uses grey goo on its top face, and
     * returns the block above the stone, where the goo must now sit.
     */
    private static BlockPos placeGreyGoo(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos ground = player.m_20183_().m_7918_(2, -1, 0);
        level.m_46597_(ground, Blocks.f_50069_.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GREY_GOO.get()));
        Host.useOn(player, InteractionHand.MAIN_HAND, ground, Direction.UP);
        assertTrue(level.m_8055_(ground.m_7494_()).m_60713_(ModBlocks.GREY_GOO.get()));
        return ground.m_7494_();
    }

    /**
     * Counts only the lines equal to the purge text; other chat lines are ignored.
     */
    private static long fired(ServerPlayer player) {
        return Host.messages(player).stream().filter(FIRED::equals).count();
    }
}
