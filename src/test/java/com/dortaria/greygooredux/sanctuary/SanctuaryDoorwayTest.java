/*
 * Two server tests on the Sanctuary doorway. The first summons four swarms with goo on a floor far
 * from the origin, turns them into a doorway through SanctuarySeedMenu, crosses to the Sanctuary
 * and back, and recalls the doorway from the same menu, checking both footprints and that the
 * swarms are freed. The second drops a player out of the bottom of the Sanctuary and checks they
 * arrive high in the Overworld with slow falling and land unhurt. tickUntil waits on chat
 * messages, while portalNear and swarms read back world state; tickUntil is also used by
 * DivineInterventionTest.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Job 14: the Sanctuary doorway is opened from the seed menu, crossed, protected and recalled.
 * Job 15: falling out of the Sanctuary glides the player down into the Overworld.
 */
class SanctuaryDoorwayTest {
    @Test
    void seedMenuOpensCrossesAndRecallsTheDoorway() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "AethDoorway");
            ServerLevel overworld = player.m_284548_();
            ServerLevel haven = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            // A 25 by 25 floor around X=2000, Z=-1000 keeps this doorway clear of anything built
            // near the origin.
            DivineInterventionTest.floor(overworld, 2000, -1000, 12);
            Host.move(player, 2000.5, 65, -999.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AETHERIAL_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2003, 64, -1000), Direction.UP);
            Host.tick(server, 2);
            // Two ticks after using the goo, exactly four living swarms are within reach of the
            // player.
            assertEquals(4, swarms(overworld, player));

            // Sneak-use opens the seed menu; its confirm button gathers the swarms into the doorway.
            player.m_20260_(true);
            // The doorway's portal stands at this cell, and its frame on the floor cell below,
            // which is the block clicked from above.
            BlockPos base = new BlockPos(2000, 65, -996);
            Host.useOn(player, InteractionHand.MAIN_HAND, base.m_7495_(), Direction.UP);
            // Button 0 is the confirm button and must report that it was handled.
            assertTrue(assertInstanceOf(SanctuarySeedMenu.class, player.f_36096_).m_6366_(player, 0));
            tickUntil(server, player, "The light has settled");
            assertEquals(0, swarms(overworld, player), "the swarms rest as the doorway");
            assertTrue(overworld.m_8055_(base).m_60713_(SanctuaryRegistry.PORTAL.get()));
            assertTrue(overworld.m_8055_(base.m_7495_()).m_60713_(SanctuaryRegistry.FRAME.get()));
            assertFalse(Host.breakBlock(player, base.m_7495_()), "doorway blocks can't be broken");

            // Crossing takes the owner to the mapped spot (1:1 from the Overworld).
            player.m_20260_(false);
            // Stepping into the portal cell's centre crosses the doorway.
            Host.move(player, 2000.5, 65, -995.5, true);
            Host.tick(server, 2);
            assertEquals(haven, player.m_284548_());
            // The far gate seeks safe ground within 16 * sqrt(255) + 7 blocks of the mapped spot.
            assertTrue(Math.abs(player.m_20185_() - 2000) < 270 && Math.abs(player.m_20189_() + 996) < 270);
            BlockPos far = portalNear(haven, player.m_20183_());
            player.m_20260_(true);
            // The same sneak-use that opened the menu outside must fail inside the Sanctuary.
            assertEquals(InteractionResult.FAIL,
                    Host.useOn(player, InteractionHand.MAIN_HAND, player.m_20183_().m_7495_(), Direction.UP));
            assertTrue(Host.messages(player).contains("Cross back through your doorway before changing its bond."),
                    "the doorway can't be changed from inside");
            player.m_20260_(false);
            Host.tick(server, 60);
            Host.move(player, far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5, true);
            Host.tick(server, 50);
            assertEquals(overworld, player.m_284548_(), "and back");

            // Recalling from the same menu restores both footprints and frees the swarms.
            player.m_20260_(true);
            // The recall clicks the floor block at 2001, 64, -999 from above, a cell beside the
            // frame.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2001, 64, -999), Direction.UP);
            assertTrue(assertInstanceOf(SanctuarySeedMenu.class, player.f_36096_).m_6366_(player, 0));
            tickUntil(server, player, "The doorways fade softly");
            // The portal cell goes back to air and the frame cell to the floor block laid earlier.
            assertTrue(overworld.m_8055_(base).m_60795_());
            assertTrue(overworld.m_8055_(base.m_7495_()).m_60713_(Blocks.f_50069_));
            // The far gate may stand in the ground it carved, so its cells go back to whatever was there.
            assertFalse(haven.m_8055_(far).m_60713_(SanctuaryRegistry.PORTAL.get())
                    || haven.m_8055_(far.m_7495_()).m_60713_(SanctuaryRegistry.FRAME.get()), "far footprint restored");
            // Two ticks after the recall the four swarms must be alive again.
            Host.tick(server, 2);
            assertEquals(4, swarms(overworld, player), "the swarms are free again");
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void fallingOutOfTheSanctuaryGlidesSafelyIntoTheOverworldSky() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "AethFall");
            ServerLevel overworld = player.m_284548_();
            // The player starts at y=100 in the Sanctuary and is then moved to y=-100, below its
            // floor.
            player.m_8999_(server.m_129880_(PocketRealmPolicy.SANCTUARY), 0.5, 100, 0.5, 0.0F, 0.0F);
            Host.move(player, 0.5, -100, 0.5, false);
            Host.tick(server, 3);
            assertEquals(overworld, player.m_284548_(), "lands in the Overworld");
            assertTrue(player.m_20186_() > 300, "in its sky");
            assertTrue(player.m_21023_(MobEffects.f_19591_), "with slow falling");

            double x = player.m_20185_(), z = player.m_20189_();
            // Math.floor before the cast keeps negative positions right, e.g. -3.2 gives -4 rather
            // than -3, so the 3 by 3 pad sits under the player.
            DivineInterventionTest.floor(overworld, (int) Math.floor(x), (int) Math.floor(z), 1);
            // The descent goes 2 blocks per tick while the player is not on the ground, then the
            // player is set on the pad at y=65; full health shows the glide absorbed the fall.
            for (double y = player.m_20186_() - 2; y > 66; y -= 2) {
                Host.move(player, x, y, z, false);
                Host.tick(server, 1);
            }
            Host.move(player, x, 65, z, true);
            assertEquals(player.m_21233_(), player.m_21223_(), "the landing is safe");
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Ticks up to 1200 times, stopping early once any message starts with the text, then asserts
     * with the text as the failure message. Messages build up over the test, so an older match
     * ends the wait at once.
     */
    static void tickUntil(MinecraftServer server, ServerPlayer player, String message) {
        for (int i = 0; i < 1200 && Host.messages(player).stream().noneMatch(m -> m.startsWith(message)); i++) {
            Host.tick(server, 1);
        }
        assertTrue(Host.messages(player).stream().anyMatch(m -> m.startsWith(message)), message);
    }

    static BlockPos portalNear(ServerLevel level, BlockPos at) {
        // Searches 4 blocks sideways and from 2 below to 3 above, a 9 by 6 by 9 box, and throws an
        // AssertionError when no portal is found.
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-4, -2, -4), at.m_7918_(4, 3, 4))) {
            if (level.m_8055_(pos).m_60713_(SanctuaryRegistry.PORTAL.get())) return pos.m_7949_();
        }
        throw new AssertionError("no doorway near " + at);
    }

    static int swarms(ServerLevel level, ServerPlayer player) {
        // Counts only living swarms within 64 blocks around the player's block position.
        return level.m_6443_(AetherialSwarmEntity.class, new AABB(player.m_20183_()).m_82400_(64),
                AetherialSwarmEntity::m_6084_).size();
    }
}
