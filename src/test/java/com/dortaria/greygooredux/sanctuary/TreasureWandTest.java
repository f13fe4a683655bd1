/*
 * Drives a running server through one use of the wand. Used outside the Sanctuary, it only reports
 * the realm message. Used at ground level at the Sanctuary's origin, it reports seeking, and
 * within 600 ticks the player must arrive on a rainbow bank at least eleven cells out, stand on
 * cloud or rainbow blocks, and hold an empty hand. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 18: the Treasure Wand, used in the Sanctuary, takes the player to an unvisited rainbow island. */
class TreasureWandTest {
    private static final String KEY = "message.greygooredux.treasure_wand.";

    @Test
    void wandTravelsToAFarRainbowIslandOnlyInTheSanctuary() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "sky_wand");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SanctuaryRegistry.TREASURE_WAND.get()));
            Host.use(player, InteractionHand.MAIN_HAND);
            // Only the latest message is checked, so earlier messages to the player do not matter.
            assertEquals(KEY + "realm", Host.messages(player).get(Host.messages(player).size() - 1));

            ServerLevel level = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            player.m_264318_(level, 0.5, ground, 0.5, Set.of(), 0, 0);
            Host.use(player, InteractionHand.MAIN_HAND);
            assertEquals(KEY + "seeking", Host.messages(player).get(Host.messages(player).size() - 1));
            // Ticks one at a time and stops as soon as the arrived message appears, for at most
            // 600 ticks.
            for (int i = 0; i < 600 && !Host.messages(player).contains(KEY + "arrived"); i++) Host.tick(server, 1);

            assertTrue(Host.messages(player).contains(KEY + "arrived"), Host.messages(player).toString());
            BlockPos feet = player.m_20183_();
            // The larger of |x| and |z| must reach 11 × 256 = 2816 blocks.
            assertTrue(player.m_284548_() == level && Math.max(Math.abs(feet.m_123341_()), Math.abs(feet.m_123343_())) >= 11 * 256);
            // floorDiv maps negative coordinates to the right cell, so x = -1 falls in cell -1,
            // not 0. The bank found there must be a rainbow bank centred on the player's feet.
            SanctuarySkyLayout.Bank bank = SanctuarySkyLayout.bank(level.m_7328_(),
                    Math.floorDiv(feet.m_123341_(), 256), Math.floorDiv(feet.m_123343_(), 256));
            assertTrue(bank.rainbow() && bank.x() == feet.m_123341_() && bank.z() == feet.m_123343_());
            // It lands on the island's cloud or on the bridge's first step, which starts at the bank's centre.
            var floor = level.m_8055_(feet.m_7495_()).m_60734_();
            assertTrue(floor == SanctuaryRegistry.CLOUD.get() || floor == SanctuaryRegistry.RAINBOW_BLOCKS.get(3).get()
                    || floor == SanctuaryRegistry.RAINBOW_STAIRS.get(3).get(), floor.toString());
            assertTrue(player.m_21205_().m_41619_(), "the wand is spent on arrival");
        } finally {
            Host.stop(server);
        }
    }
}
