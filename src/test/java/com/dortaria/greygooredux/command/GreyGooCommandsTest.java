/*
 * Tests the status and purge commands on a started server. It builds a stone floor and places goo
 * seeds through item use on it. The status test checks the returned count and the exact last chat
 * line, grouped per dimension. The purge test checks that a non-operator is refused, that purging
 * one type leaves the others, and that a full purge also removes aetherial swarms for good. floor
 * and place are package-visible static helpers.
 */
package com.dortaria.greygooredux.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 2 and 3: {@code /greygooredux status} (alias {@code /ggr}) and the operator's {@code /ggr purge}. */
class GreyGooCommandsTest {
    /** A stone floor at y 63 around (cx, cz) in the player's level, the player standing on it. */
    static void floor(ServerPlayer player, int cx, int cz) {
        // A 17 by 17 square, with x and z from -8 to 8 around the centre, laid at y 63.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            player.m_284548_().m_7731_(new BlockPos(cx + x, 63, cz + z), Blocks.f_50069_.m_49966_(), 3);
        }
        // The player is put in the middle of the centre block, one above the floor at y 63.
        player.m_6021_(cx + 0.5, 64, cz + 0.5);
    }

    /** Places a goo seed on the floor the way a player does, returning where it stands. */
    static BlockPos place(ServerPlayer player, Item goo, int x, int z) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(goo));
        // The use targets the top face of the floor block at y 63, so the seed lands at y 64; that
        // position is returned without checking that anything was placed.
        Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(x, 63, z), Direction.UP);
        return new BlockPos(x, 64, z);
    }

    @Test
    void statusListsTrackedGooByTypeAndDimensionForAnyone() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "StatusUser2");
            // With nothing placed the command returns 0, which matches the return value being the
            // number of tracked cells.
            assertEquals(0, Host.command(player, "/ggr status"));
            assertEquals("Grey Goo Redux — tracked Goo\nnothing tracked in any loaded dimension.",
                    Host.messages(player).get(Host.messages(player).size() - 1));

            floor(player, 0, 0);
            place(player, ModItems.GREY_GOO.get(), 3, 0);
            place(player, ModItems.GREY_GOO.get(), -3, 0);
            place(player, ModItems.VOID_GOO.get(), 0, 3);
            ServerLevel nether = server.m_129880_(Level.f_46429_);
            // The player moves to the Nether so the next floor and seed are built there, while the
            // overworld seeds stay tracked.
            player.m_8999_(nether, 0.5, 64, 0.5, 0, 0);
            floor(player, 0, 0);
            place(player, ModItems.GREY_GOO.get(), 2, 2);

            // The count sums over dimensions: 2 grey and 1 void in the overworld plus 1 grey in
            // the Nether gives 4.
            assertEquals(4, Host.command(player, "/greygooredux status"));
            assertEquals("Grey Goo Redux — tracked Goo\nminecraft:overworld: grey 2, void 1\nminecraft:the_nether: grey 1",
                    Host.messages(player).get(Host.messages(player).size() - 1));
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void purgeIsForOperatorsAndRemovesOneTypeOrEverythingWithSwarms() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer op = Host.player(server, "PurgeOp3");
            ServerPlayer user = Host.player(server, "PurgeUser3");
            Host.op(op);
            ServerLevel level = op.m_284548_();
            floor(op, 0, 0);
            user.m_6021_(4.5, 64, 4.5);
            place(op, ModItems.AETHERIAL_GOO.get(), 2, 0);
            // Two ticks let the aetherial seed bring out its swarms, and four must be alive in the
            // 128-wide box.
            Host.tick(server, 2);
            AABB around = new AABB(-64, -64, -64, 64, 256, 64);
            assertEquals(4, level.m_6443_(AetherialSwarmEntity.class, around, AetherialSwarmEntity::m_6084_).size());
            BlockPos grey = place(user, ModItems.GREY_GOO.get(), -3, 0);
            BlockPos grey2 = place(user, ModItems.GREY_GOO.get(), -5, -5);
            BlockPos voidCell = place(user, ModItems.VOID_GOO.get(), 0, 5);

            // The harmless mistake: a non-operator's purge is refused and nothing goes.
            assertEquals(0, Host.command(user, "/ggr purge"));
            assertTrue(level.m_8055_(grey).m_60713_(ModBlocks.GREY_GOO.get()));

            // The return value 1 is the number of void cells removed, matching the single void
            // seed placed.
            assertEquals(1, Host.command(op, "/ggr purge void"));
            assertTrue(Host.messages(op).contains("Purged 1 void cells across every dimension."));
            assertTrue(level.m_8055_(voidCell).m_60795_());
            assertTrue(level.m_8055_(grey).m_60713_(ModBlocks.GREY_GOO.get()), "other types stay");

            // The full purge counts the two grey cells still left plus every swarm's cubes; with a
            // cube count of 8, for example, it expects 2 + 4 × 8 = 34.
            int expected = 2 + 4 * GooConfig.AETHERIAL_SWARM_CUBE_COUNT.get();
            assertEquals(expected, Host.command(op, "/ggr purge"));
            assertTrue(Host.messages(op).contains("Purged " + expected
                    + " Goo cells across every dimension. Terra seeds and snapshots are untouched."));
            // The non-operator player is told of the full purge as well, not only the operator.
            assertTrue(Host.messages(user).contains("[Grey Goo Redux] An operator purged all active Goo."));
            assertTrue(level.m_8055_(grey).m_60795_() && level.m_8055_(grey2).m_60795_());
            // Ticking again checks that no swarm reappears after the purge.
            Host.tick(server, 2);
            assertEquals(0, level.m_6443_(AetherialSwarmEntity.class, around, AetherialSwarmEntity::m_6084_).size(),
                    "the swarms are gone and do not come back");
        } finally {
            Host.stop(server);
        }
    }
}
