/*
 * Checks that the performance failsafe fires only while goo is loaded. A tick listener makes each
 * end of tick on this server sleep 150 ms, and the failsafe thresholds are lowered. Twelve slow
 * ticks with no goo must send no notice. After a void goo seed is placed, ticks run one at a time
 * until the notice arrives, and then no void goo may remain in a box around the seed. The listener
 * and the three config values are undone in finally, since both are shared by every test.
 */
package com.dortaria.greygooredux.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 4: sustained slow ticks with goo loaded purge the goo and tell the players. */
class CatastrophicFailsafeTest {
    /**
     * Matched by exact equality against chat lines, so any change to the notice's wording must be
     * made here too.
     */
    static final String FIRED = "[Grey Goo Redux] Catastrophic performance failsafe activated: all active Goo has been purged.";

    @Test
    void sustainedSlowTicksPurgeLoadedGooOnly() {
        MinecraftServer server = Host.start();
        // Every tick of this server is made slow by a handler that sleeps, as heavy work in a tick would.
        Consumer<TickEvent.ServerTickEvent> slow = event -> {
            // The server check keeps the sleep from slowing any other server that posts on the
            // static event bus.
            if (event.phase == TickEvent.Phase.END && event.getServer() == server) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag keeps an interrupt visible to the code that
                    // runs the tick.
                    Thread.currentThread().interrupt();
                }
            }
        };
        // An operator's settings: 100 ms counts as catastrophic after one second and five samples.
        GooConfig.CATASTROPHIC_FAILSAFE_MSPT.set(100);
        GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.set(1);
        GooConfig.CATASTROPHIC_FAILSAFE_MIN_SAMPLES.set(5);
        MinecraftForge.EVENT_BUS.addListener(slow);
        try {
            ServerPlayer player = Host.player(server, "Failsafe4");
            ServerLevel level = player.m_284548_();
            // A 13 by 13 stone floor at y 63 gives the seed a block to be placed on.
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
            player.m_6021_(0.5, 64, 0.5);

            // No goo loaded: the slowness alone fires nothing.
            Host.tick(server, 12);
            assertFalse(Host.messages(player).contains(FIRED));

            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VOID_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(3, 63, 0), Direction.UP);
            assertTrue(level.m_8055_(new BlockPos(3, 64, 0)).m_60713_(ModBlocks.VOID_GOO.get()));
            // Ticks run one at a time, at most 40, stopping once the notice arrives; 40 ticks of
            // at least 150 ms span over 6000 ms, well past the one-second duration and five
            // samples.
            for (int i = 0; i < 40 && !Host.messages(player).contains(FIRED); i++) Host.tick(server, 1);
            assertTrue(Host.messages(player).contains(FIRED));
            // Scans x and z from -16 to 16 and y from 48 to 80, so goo that spread from the seed
            // is caught as well as the seed block.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-16, 48, -16), new BlockPos(16, 80, 16))) {
                assertFalse(level.m_8055_(pos).m_60713_(ModBlocks.VOID_GOO.get()), "goo left at " + pos);
            }
        } finally {
            // Removing the listener and restoring the defaults keeps later tests from running with
            // slow ticks or lowered thresholds.
            MinecraftForge.EVENT_BUS.unregister(slow);
            GooConfig.CATASTROPHIC_FAILSAFE_MSPT.set(GooConfig.CATASTROPHIC_FAILSAFE_MSPT.getDefault());
            GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.set(GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.getDefault());
            GooConfig.CATASTROPHIC_FAILSAFE_MIN_SAMPLES.set(GooConfig.CATASTROPHIC_FAILSAFE_MIN_SAMPLES.getDefault());
            Host.stop(server);
        }
    }
}
