/*
 * Takes an Extraplanar ring through its whole life on a 100 by 40 stone pad. Placing a seed opens
 * a ring, a stranger cannot take it down, walking in carries the owner to a far ring, and walking
 * into that ring brings them back. A second ring, and then a seed on it, bring both down. The
 * ground around each site is recorded before anything is placed and must be identical after a
 * 1200-tick wait, and the far site must hold no portal or goo blocks. tickUntil waits in 20-tick
 * steps for a given number of open notices.
 */
package com.dortaria.greygooredux.extraplanar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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

/** Job 27: an Extraplanar ring opens to a far ring, carries its owner both ways, and comes down on a seed or a new ring. */
class ExtraplanarGooTest {
    /**
     * Matched by exact equality, so each ring that opens adds one matching message to the count.
     */
    private static final String OPEN = "[Grey Goo Redux] The Extraplanar portal is open. Its destination is unknown.";

    @Test
    void ringCarriesItsOwnerThereAndBackAndComesDownLeavingTheGround() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel home = server.m_129783_();
            // Covers x 469 to 569 and z 480 to 519 at y 64, enough for both sites, which stand 60
            // blocks apart on x.
            for (int x = 470; x < 570; x++) {
                for (int z = 480; z < 520; z++) {
                    home.m_7731_(new BlockPos(x, 64, z), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            BlockPos first = new BlockPos(490, 65, 500);
            BlockPos second = new BlockPos(550, 65, 500);
            // Taken before any seed is placed, so the final checks compare against untouched
            // ground.
            List<BlockState> groundFirst = around(home, first);
            List<BlockState> groundSecond = around(home, second);

            ServerPlayer player = Host.player(server, "extraplanar_walker");
            player.m_6021_(490.5, 65, 488.5);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EXTRAPLANAR_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, first.m_7495_(), Direction.UP);
            // Waits for the first open notice; the count 1 tells it apart from the second ring's
            // notice later.
            tickUntil(server, player, OPEN, 1);
            assertTrue(home.m_8055_(first).m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get()));

            // Only the owner may take a ring down.
            ServerPlayer stranger = Host.player(server, "extraplanar_stranger");
            stranger.m_6021_(480.5, 65, 488.5);
            stranger.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EXTRAPLANAR_GOO.get()));
            // The stranger targets the spot two along z from the ring's centre, and that spot must
            // stay empty, so the stranger's seed does not stand there.
            Host.useOn(stranger, InteractionHand.MAIN_HAND, first.m_7918_(0, -1, 2), Direction.UP);
            assertTrue(Host.messages(stranger).contains("[Grey Goo Redux] This ring is not yours to take down."));
            assertTrue(home.m_8055_(first.m_7918_(0, 0, 2)).m_60795_());

            // Into the ring: the owner lands beside the far ring, somewhere else.
            Host.move(player, 490.5, 65, 500.5, true);
            ServerLevel far = player.m_284548_();
            BlockPos landing = player.m_20183_();
            // Either another dimension, or a squared distance over one million, that is over 1000
            // blocks, counts as somewhere else.
            assertTrue(far != home || landing.m_123331_(first) > 1000 * 1000, landing + " in " + far.m_46472_());
            // The far ring must stand in the 3 by 3 square at the landing height.
            BlockPos farPortal = portalBeside(far, landing);
            assertNotNull(farPortal, "a matching ring stands at " + landing);

            // And back, once the crossing cooldown has passed.
            Host.tick(server, 61);
            Host.move(player, farPortal.m_123341_() + 0.5, farPortal.m_123342_(), farPortal.m_123343_() + 0.5, true);
            assertEquals(home, player.m_284548_());
            // A squared distance of at most 2 puts the owner within about 1.4 blocks of the first
            // ring's centre.
            assertTrue(player.m_20183_().m_123331_(first) <= 2, player.m_20183_().toString());

            // A second ring takes the first down; a seed on the second takes that one down too.
            Host.move(player, 520.5, 65, 488.5, true);
            // Placing a second ring takes the first down, and the test then waits for the second
            // open notice.
            Host.useOn(player, InteractionHand.MAIN_HAND, second.m_7495_(), Direction.UP);
            tickUntil(server, player, OPEN, 2);
            // A seed placed two along z from the second ring, by its owner, starts that ring's
            // teardown.
            Host.useOn(player, InteractionHand.MAIN_HAND, second.m_7918_(0, -1, 2), Direction.UP);
            assertTrue(Host.messages(player).contains("[Grey Goo Redux] The Extraplanar ring is coming down."));
            // 1200 ticks give both teardowns time to finish before the ground is compared.
            Host.tick(server, 1200);
            assertEquals(groundFirst, around(home, first));
            assertEquals(groundSecond, around(home, second));
            assertTrue(around(far, farPortal).stream().noneMatch(s -> s.m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get())
                    || s.m_60713_(ModBlocks.EXTRAPLANAR_GOO.get())));
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Collects states in a fixed order over a 15 by 13 by 9 box, with x from -7 to 7, y from -3 to
     * 9 and z from -4 to 4, so two lists are equal only block for block.
     */
    private static List<BlockState> around(ServerLevel level, BlockPos center) {
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-7, -3, -4), center.m_7918_(7, 9, 4))) {
            states.add(level.m_8055_(pos));
        }
        return states;
    }

    /**
     * Returns the first ring block in the 3 by 3 square at the same height, or null when there is
     * none.
     */
    private static BlockPos portalBeside(ServerLevel level, BlockPos at) {
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-1, 0, -1), at.m_7918_(1, 0, 1))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get())) return pos.m_7949_();
        }
        return null;
    }

    /**
     * Ticks 20 at a time for at most 100 rounds until the message has appeared the given number of
     * times, then asserts that exact count, so an extra message also fails.
     */
    private static void tickUntil(MinecraftServer server, ServerPlayer player, String message, int times) {
        for (int i = 0; i < 100 && Host.messages(player).stream().filter(message::equals).count() < times; i++) {
            Host.tick(server, 20);
        }
        assertEquals(times, Host.messages(player).stream().filter(message::equals).count(),
                Host.messages(player).toString());
    }
}
