/*
 * Exercises the per-level goo index from GooWorldState.get. It covers registering cells, counting
 * and purging them per type, the catastrophic purge that also restores fluid a Prismatic cell
 * displaced, and nearestKnownPrey, which answers with the closest tracked goo cell or live swarm
 * or eye. Tests place blocks directly, register entries by hand where an entry with no goo behind
 * it is wanted, and run server ticks when a cached prey answer must expire. Each test owns its
 * server and stops it in finally.
 */
package com.dortaria.greygooredux.goo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.block.PrismaticGooBlock;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The goo index behind jobs 2-4 and 7: stale entries, Prismatic's displaced fluid and its prey lookup. */
class GooWorldStateTest {
    /**
     * Sets the block's default state. A variant with a property, such as displaced water, needs a
     * direct call with the modified state instead.
     */
    static void set(ServerLevel level, BlockPos pos, Block block) {
        level.m_7731_(pos, block.m_49966_(), 3);
    }

    @Test
    void aPurgeDropsStaleEntriesUncountedAndPrismaticGivesBackItsFluid() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // The Grey Goo set at grey must register itself in this index, since trackedCount
            // reaches 2 after the test registers only the stale entry by hand.
            GooWorldState state = GooWorldState.get(level);
            BlockPos grey = new BlockPos(0, 64, 0), wet = new BlockPos(10, 64, 0), dry = new BlockPos(10, 64, 3);
            set(level, grey, ModBlocks.GREY_GOO.get());
            level.m_7731_(wet, ModBlocks.PRISMATIC_GOO.get().m_49966_().m_61124_(PrismaticGooBlock.DISPLACED_WATER, true), 3);
            set(level, dry, ModBlocks.PRISMATIC_GOO.get());
            // A stale entry: listed, but no goo stands there. It is dropped, not counted.
            state.register(level, GooType.GREY, new BlockPos(20, 64, 0));
            assertEquals(2, state.trackedCount(GooType.GREY));
            // purgeType returns 1, counting only the real cell at grey. The stale entry is dropped
            // without being counted, and afterwards nothing of the type is tracked.
            assertEquals(1, state.purgeType(level, GooType.GREY));
            assertEquals(0, state.trackedCount(GooType.GREY));

            // Grey is already empty, so the two counted cells are the Prismatic ones. The cell at
            // wet carries DISPLACED_WATER = true, so removing it must put water back, while dry
            // simply becomes air.
            assertEquals(2, state.catastrophicPurge(level));
            assertTrue(level.m_8055_(wet).m_60713_(Blocks.f_49990_), "displaced water comes back");
            assertTrue(level.m_8055_(dry).m_60795_());
        } finally {
            Host.stop(server);
        }
    }

    /**
     * Lays a 13 by 13 stone floor at y = 63 around x = cx, z = 0, and moves the player to (cx +
     * 0.5, 64, 0.5) on top of it, so goo placed beside the player has ground under it.
     */
    static void standOnFloor(ServerPlayer player, int cx) {
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            set(player.m_284548_(), new BlockPos(cx + x, 63, z), Blocks.f_50069_);
        }
        player.m_6021_(cx + 0.5, 64, 0.5);
    }

    /**
     * Puts one goo item in the main hand and uses it on the top face of on, so the goo appears in
     * the cell above on.
     */
    static void place(ServerPlayer player, Item goo, BlockPos on) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(goo));
        Host.useOn(player, InteractionHand.MAIN_HAND, on, Direction.UP);
    }

    @Test
    void nearestPreyIsTheClosestGooCellSwarmOrEye() {
        MinecraftServer server = Host.start();
        try {
            // The two players stand 200 blocks apart, so the eye near x = 2 and the swarm near x =
            // 202 never compete in the same lookup.
            ServerPlayer hunter = Host.player(server, "PreyEyeOwner7");
            ServerPlayer guarded = Host.player(server, "PreySwarmOwner7");
            ServerLevel level = hunter.m_284548_();
            standOnFloor(hunter, 0);
            standOnFloor(guarded, 200);
            place(hunter, ModItems.PREDATOR_GOO.get(), new BlockPos(2, 63, 0));
            place(guarded, ModItems.AETHERIAL_GOO.get(), new BlockPos(202, 63, 0));
            // Two ticks are enough for the Predator Goo to have produced exactly one live eye near
            // x = 2, which the eye check below relies on.
            Host.tick(server, 2);
            GooWorldState state = GooWorldState.get(level);
            BlockPos cell = new BlockPos(100, 64, 0);
            level.m_8055_(cell);
            // cell is registered by hand as Lava with no goo block there. It sits halfway between
            // the players, at x = 100.
            state.register(level, GooType.LAVA, cell);

            List<PredatorEyeEntity> eyes = level.m_6443_(PredatorEyeEntity.class,
                    new AABB(-32, 0, -32, 32, 128, 32), PredatorEyeEntity::m_6084_);
            assertEquals(1, eyes.size());
            // From (2, 64, 0) the live eye is much nearer than the lava cell 98 blocks away, so
            // its position is the answer. From x = 110 the cell, only 10 blocks away, wins
            // instead.
            assertEquals(Optional.of(eyes.get(0).m_20183_()), state.nearestKnownPrey(level, new BlockPos(2, 64, 0), 20));
            assertEquals(Optional.of(cell), state.nearestKnownPrey(level, new BlockPos(110, 64, 0), 20));

            BlockPos near = new BlockPos(196, 64, 0);
            // From x = 196 the answer is a spot with a live swarm within 16 blocks. Compared by
            // squared distance, it must be nearer than the lava cell 96 blocks away.
            BlockPos prey = state.nearestKnownPrey(level, near, 20).orElseThrow();
            assertFalse(level.m_6443_(AetherialSwarmEntity.class, new AABB(prey).m_82400_(16),
                    AetherialSwarmEntity::m_6084_).isEmpty(), "the spot beside a swarm, " + prey);
            assertTrue(near.m_123331_(prey) < near.m_123331_(cell));
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void aPreyAnswerIsReusedUntilTheRefreshUnlessItsCellIsGone() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            GooWorldState state = GooWorldState.get(level);
            BlockPos origin = new BlockPos(0, 64, 0), far = new BlockPos(10, 64, 0), close = new BlockPos(3, 64, 0);
            level.m_8055_(origin);
            state.register(level, GooType.GREY, far);
            assertEquals(Optional.of(far), state.nearestKnownPrey(level, origin, 20));

            state.register(level, GooType.WATER, close);
            // The cached answer far is still returned even though close is now nearer. Only after
            // the 20 ticks below does the refresh pick close.
            assertEquals(Optional.of(far), state.nearestKnownPrey(level, origin, 20), "kept until the refresh");
            Host.tick(server, 20);
            assertEquals(Optional.of(close), state.nearestKnownPrey(level, origin, 20));

            state.unregister(level, GooType.WATER, close);
            // Unregistering the cached cell makes the next query skip it at once, without waiting
            // for a refresh, and fall back to far. With both entries gone the answer is empty.
            assertEquals(Optional.of(far), state.nearestKnownPrey(level, origin, 20), "a gone cell is looked past at once");
            state.unregister(level, GooType.GREY, far);
            assertEquals(Optional.empty(), state.nearestKnownPrey(level, origin, 20));
        } finally {
            Host.stop(server);
        }
    }
}
