/*
 * Drives a full Divine Intervention round trip on one started server. A floor is laid, Aetherial
 * goo is used on it, and the player takes two heavy hits; the test then follows them into the
 * Sanctuary sky, through a doorway that is recalled once, and back home. Progress is awaited by
 * polling the player's chat messages with SanctuaryDoorwayTest.tickUntil, and returnBase reads
 * doorway positions back out of those messages. The finally block stops the server even when an
 * assertion fails, and doorway and floor are package-visible so SanctuaryDoorwayTest can reuse
 * them.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 13: dying under Divine Intervention sends the player to the Sanctuary sky and a one-way doorway home. */
class DivineInterventionTest {
    @Test
    void deathUnderDivineInterventionLeadsThroughTheSanctuaryAndHome() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "AethDivine");
            ServerLevel overworld = player.m_284548_();
            ServerLevel haven = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            // Fills a 49 by 49 square at y=64 centred on X=0, Z=0, so the surface end of the
            // doorway has level ground inside the 24-block box searched later.
            floor(overworld, 0, 0, 24);
            Host.move(player, 0.5, 65, 0.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AETHERIAL_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2, 64, 0), Direction.UP);
            Host.tick(server, 2);
            // The first heavy hit is the one the goo's rescue answers; the 90 ticks give that
            // rescue time to finish, after which Divine Intervention must be in force.
            player.m_6469_(overworld.m_269111_().m_269425_(), 100.0F);
            Host.tick(server, 90);
            assertTrue(DivineIntervention.blocked(player), "the rescue granted Divine Intervention");

            // The same hit again, now under Divine Intervention: the assertions below require the
            // player to survive and to be in the Sanctuary, above y=300, within 20 ticks.
            player.m_6469_(overworld.m_269111_().m_269425_(), 100.0F);
            assertTrue(player.m_6084_(), "the death is turned aside");
            Host.tick(server, 20);
            assertEquals(haven, player.m_284548_(), "sent to the Sanctuary");
            assertTrue(player.m_20186_() > 300, "into its sky");

            // The player comes down (safely) and lands; the one-way doorway home gathers beside them.
            Host.tick(server, 5);
            // The ground is read from the heightmap at the player's own column, and the player is
            // placed directly on it; full health afterwards shows the descent did no damage.
            BlockPos column = player.m_20183_();
            int ground = haven.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_());
            Host.move(player, player.m_20185_(), ground, player.m_20189_(), true);
            assertEquals(player.m_21233_(), player.m_21223_(), "the descent is safe");
            SanctuaryDoorwayTest.tickUntil(server, player, "A path home has opened");
            // The block at the base parsed from the latest message must be the portal, which ties
            // the chat text to the world state.
            BlockPos first = returnBase(player);
            assertTrue(haven.m_8055_(first).m_60713_(SanctuaryRegistry.PORTAL.get()));
            // The box reaches 24 blocks sideways and 4 up or down from y=66, so it covers the
            // floor laid at y=64.
            assertNotNull(doorway(overworld, new BlockPos(0, 66, 0), 24), "its other end is on the surface near X=0, Z=0");

            // Walking away from it brings the doorway back beside the player.
            player.standinMessages().clear();
            // The target column is 12 blocks east of the first doorway, and its height comes from
            // the heightmap, so the player stands on the surface there.
            int away = haven.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, first.m_123341_() + 12, first.m_123343_());
            Host.move(player, first.m_123341_() + 12.5, away, first.m_123343_() + 0.5, true);
            SanctuaryDoorwayTest.tickUntil(server, player, "Your distant doorway is returning");
            SanctuaryDoorwayTest.tickUntil(server, player, "A path home has opened");
            BlockPos base = returnBase(player);
            assertTrue(base.m_123331_(player.m_20183_()) <= 64, "the new doorway stands beside the player");
            player.standinMessages().clear();

            // Crossing brings the player home, ends the effect, and the gate restores its footprint.
            Host.move(player, base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, true);
            Host.tick(server, 5);
            assertEquals(overworld, player.m_284548_());
            assertFalse(DivineIntervention.blocked(player), "crossing ends Divine Intervention");
            SanctuaryDoorwayTest.tickUntil(server, player, "The doorways fade softly");
            // Both ends must be gone: the surface box and a 4-block box around the Sanctuary base
            // hold neither portal nor frame.
            assertEquals(null, doorway(overworld, new BlockPos(0, 66, 0), 24));
            assertEquals(null, doorway(haven, base, 4));
        } finally {
            Host.stop(server);
        }
    }

    /** Where the last "Your return doorway is gathering at x, y, z." message puts the doorway. */
    private static BlockPos returnBase(ServerPlayer player) {
        // The last matching message wins through reduce((a, b) -> b); get() throws if no such
        // message was ever sent.
        String at = Host.messages(player).stream().filter(m -> m.startsWith("Your return doorway")).reduce((a, b) -> b).get();
        // Takes the text after " at " and drops the final period, e.g. "Your return doorway is
        // gathering at 12, 70, -3." gives "12, 70, -3", which splits into three integers.
        String[] xyz = at.substring(at.indexOf(" at ") + 4, at.length() - 1).split(", ");
        return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    /** A doorway block (frame or portal) within the box around the centre, or null. */
    static BlockPos doorway(ServerLevel level, BlockPos center, int radius) {
        // Scans a box reaching radius blocks sideways and 4 up and down, so radius 24 covers 49 by
        // 9 by 49 cells; the first frame or portal cell found is returned.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -4, -radius), center.m_7918_(radius, 4, radius))) {
            if (level.m_8055_(pos).m_60713_(SanctuaryRegistry.PORTAL.get())
                    || level.m_8055_(pos).m_60713_(SanctuaryRegistry.FRAME.get())) return pos.m_7949_();
        }
        return null;
    }

    /**
     * Places the floor block on every cell of a (2 * radius + 1)-wide square at y=64 centred on
     * cx, cz; radius 1 gives the 3 by 3 pad used under a falling player.
     */
    static void floor(ServerLevel level, int cx, int cz, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                level.m_7731_(new BlockPos(cx + x, 64, cz + z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }
}
