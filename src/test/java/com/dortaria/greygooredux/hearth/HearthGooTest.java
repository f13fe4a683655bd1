/*
 * Plays a full Hearth Goo round on a live server. Sneaking uses cycle the house template and
 * report each choice in chat, and a normal use on stone starts a Cottage at the seed. A second use
 * beside the house is refused while the house is remembered, and a seed on the roof takes the
 * house down until the area matches its snapshot from before. The area helper gives a 17 by 11 by
 * 17 snapshot to compare, and tickUntil waits on chat messages instead of fixed tick counts.
 */
package com.dortaria.greygooredux.hearth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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

/** Job 29: Hearth Goo cycles its house template, grows the cottage at the seed, and a second seed undoes it. */
class HearthGooTest {
    @Test
    void seedCyclesBuildsTheCottageAndASecondSeedPutsTheGroundBack() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // A 30 by 30 stone pad at y = 64, large enough for the Cottage and the neighbouring
            // refused spot.
            for (int x = -200; x < -170; x++) {
                for (int z = 170; z < 200; z++) {
                    level.m_7731_(new BlockPos(x, 64, z), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            BlockPos seed = new BlockPos(-185, 65, 185);
            // Taken before any seed exists, so the final teardown can be compared with it cell for
            // cell.
            List<BlockState> before = area(level, seed);

            ServerPlayer player = Host.player(server, "hearth_builder");
            // The player stands 6.5 blocks toward -z of the seed, so a house built away from the
            // player grows toward +z.
            player.m_6021_(-185.5, 65, 178.5);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(HearthRegistry.HEARTH_GOO_ITEM.get()));
            player.m_20260_(true);
            Host.use(player, InteractionHand.MAIN_HAND);
            // Each of the three sneaking uses, including the one on a block, adds one message:
            // Cottage, then the random choice, then Cottage again. The choice therefore wraps
            // after its second entry, and the seed cell stays air.
            Host.use(player, InteractionHand.MAIN_HAND);
            Host.useOn(player, InteractionHand.MAIN_HAND, seed.m_7495_(), Direction.UP);
            List<String> said = Host.messages(player);
            assertEquals("Hearth Goo will build: Cottage   [2 of 2]", said.get(said.size() - 3));
            assertEquals("Hearth Goo will build: a random house each time   [1 of 2]", said.get(said.size() - 2));
            assertEquals("Hearth Goo will build: Cottage   [2 of 2]", said.get(said.size() - 1));
            assertTrue(level.m_8055_(seed).m_60795_(), "sneaking never places a seed");

            player.m_20260_(false);
            // Without sneaking the same click starts the build, and tickUntil then waits for the
            // finished message.
            Host.useOn(player, InteractionHand.MAIN_HAND, seed.m_7495_(), Direction.UP);
            assertTrue(Host.messages(player).contains("[Grey Goo Redux] The Hearth Goo begins building Cottage."),
                    Host.messages(player).toString());
            tickUntil(server, player, "[Grey Goo Redux] The Hearth Goo has built Cottage.");
            // The door stands at the seed itself and the roof two up and two toward +z. The
            // matching cell toward the player stays air.
            assertTrue(level.m_8055_(seed).m_60713_(Blocks.f_50154_), "the door stands at the seed");
            assertTrue(level.m_8055_(seed.m_7918_(0, 2, 2)).m_60713_(Blocks.f_50705_), "the roof runs away from the player");
            assertTrue(level.m_8055_(seed.m_7918_(0, 2, -2)).m_60795_(), "nothing is built on the player's side");
            assertFalse(before.equals(area(level, seed)));

            // Beside the house, still on its ground: refused and handed back.
            Host.useOn(player, InteractionHand.MAIN_HAND, seed.m_7918_(4, -1, 0), Direction.UP);
            assertTrue(level.m_8055_(seed.m_7918_(4, 0, 0)).m_60795_());
            assertTrue(Host.messages(player).contains("[Grey Goo Redux] The Hearth Goo still remembers Cottage here."
                    + " Take it down first, or wait for the offer to pass."));

            // A second seed on the roof, inside the five-minute offer, takes the house down.
            BlockPos roof = seed.m_7918_(0, 8, 2);
            while (level.m_8055_(roof).m_60795_()) roof = roof.m_7495_();
            // The loop above found the top built block of the column two cells toward +z. Clicking
            // its top face places the second seed on the roof.
            Host.useOn(player, InteractionHand.MAIN_HAND, roof, Direction.UP);
            assertTrue(Host.messages(player).contains("[Grey Goo Redux] The Hearth Goo takes Cottage back apart."),
                    Host.messages(player).toString());
            tickUntil(server, player, "[Grey Goo Redux] The Hearth Goo has taken Cottage back apart. The ground is as it was.");
            // Only an exact match with the earlier snapshot shows the ground was put back as it
            // was.
            assertEquals(before, area(level, seed));
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Reads every block state from seed + (-8, -2, -8) to seed + (8, 8, 8) in a fixed iteration
     * order. Two snapshots are equal only when every cell matches at the same place.
     */
    private static List<BlockState> area(ServerLevel level, BlockPos seed) {
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(seed.m_7918_(-8, -2, -8), seed.m_7918_(8, 8, 8))) {
            states.add(level.m_8055_(pos));
        }
        return states;
    }

    /**
     * Runs 20 ticks at a time, up to 1000 rounds, until some chat message starts with message. It
     * then asserts that one does and prints every message when the assertion fails.
     */
    private static void tickUntil(MinecraftServer server, ServerPlayer player, String message) {
        for (int i = 0; i < 1000 && Host.messages(player).stream().noneMatch(m -> m.startsWith(message)); i++) {
            Host.tick(server, 20);
        }
        assertTrue(Host.messages(player).stream().anyMatch(m -> m.startsWith(message)), Host.messages(player).toString());
    }
}
