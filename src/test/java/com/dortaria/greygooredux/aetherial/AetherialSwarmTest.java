/*
 * Two server scenarios around Aetherial Goo. In the first, goo used on a stone floor leaves four
 * swarms by the owner; the swarms follow the owner 100 blocks, strike a zombie and raise the
 * owner's health. In the second, a lethal hit is cancelled and grants Divine Intervention for 1800
 * ticks. The swarms then heal the owner to 20, further hits do nothing, and the swarms end. The
 * goo is refused while the effect lasts. Both tests share the helpers floor, which lays stone at y
 * 64 so a player moved to y 65 stands on it, and swarms, which counts swarms in a box around the
 * player.
 */
package com.dortaria.greygooredux.aetherial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.sanctuary.DivineIntervention;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Job 11: placed Aetherial Goo calls the guardian swarm, which follows its owner, fights hostiles and tends health.
 * Job 12: the lethal-damage rescue.
 */
class AetherialSwarmTest {
    @Test
    void placedGooCallsFourSwarmsThatFollowFightAndTend() {
        MinecraftServer server = Host.start();
        try {
            // Each test uses its own player name.
            ServerPlayer player = Host.player(server, "AethSwarm");
            ServerLevel level = player.m_284548_();
            // Radius 6 gives a 13 by 13 stone square centred on the origin, wide enough to hold
            // both the player at x 0.5 and the target at x 2.
            floor(level, 0, 0, 6);
            Host.move(player, 0.5, 65, 0.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AETHERIAL_GOO.get()));
            // Using the goo on the top face of the stone at (2, 64, 0) places it at (2, 65, 0),
            // the block the next line expects to be air again.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2, 64, 0), Direction.UP);
            assertTrue(level.m_8055_(new BlockPos(2, 65, 0)).m_60795_(), "the seed clears itself");
            // Two ticks give the swarms time to appear before they are counted.
            Host.tick(server, 2);
            // The 16-block box counts only swarms near the owner, so four means all of them
            // arrived together.
            assertEquals(4, swarms(level, player, 16).size(), "the primary plus three extras");

            // The owner walks 100 blocks off: the swarm is brought back within its leash.
            floor(level, 100, 0, 6);
            Host.move(player, 100.5, 65, 0.5, true);
            Host.tick(server, 2);
            // The wider 64-block box allows for swarms that still trail behind the owner.
            assertTrue(swarms(level, player, 64).size() >= 1, "the swarm follows");

            // The zombie is placed 3 blocks east of the owner, within reach of the swarms.
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_6034_(103.5, 65, 0.5);
            level.m_7967_(zombie);
            // Health is set to 10 of 20, so any healing over 60 ticks shows as a value above 10.
            player.m_21153_(10.0F);
            Host.tick(server, 60);
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the hostile is struck");
            assertTrue(player.m_21223_() > 10.0F, "the owner's health is tended");
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void lethalBlowIsTurnedIntoARescueThatGrantsDivineIntervention() {
        MinecraftServer server = Host.start();
        try {
            ServerPlayer player = Host.player(server, "AethRescue");
            ServerLevel level = player.m_284548_();
            floor(level, 0, 0, 6);
            Host.move(player, 0.5, 65, 0.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AETHERIAL_GOO.get()));
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2, 64, 0), Direction.UP);
            Host.tick(server, 2);
            // At 4 health, a 10-point hit would kill without the rescue.
            player.m_21153_(4.0F);
            player.m_6469_(level.m_269111_().m_269425_(), 10.0F);
            // Health still exactly 4 shows the blow was cancelled outright, not just reduced.
            assertTrue(player.m_6084_() && player.m_21223_() == 4.0F, "the killing blow is cancelled");
            assertTrue(DivineIntervention.blocked(player), "Divine Intervention is granted");
            // 1800 ticks is ninety seconds at 20 ticks a second.
            assertEquals(1800, player.m_21124_(SanctuaryRegistry.DIVINE_INTERVENTION.get()).m_19557_(),
                    "for ninety seconds");
            Host.tick(server, 40);
            assertEquals(20.0F, player.m_21223_(), "the swarms heal");
            // A 30-point hit would kill even from full health, so unchanged health proves the
            // damage was blocked.
            player.m_6469_(level.m_269111_().m_269425_(), 30.0F);
            assertEquals(20.0F, player.m_21223_(), "no harm lands during the rescue");
            Host.tick(server, 42);
            assertFalse(AetherialSwarmManager.isActive(player), "the ability ends with the rescue");
            assertEquals(0, swarms(level, player, 16).size());
            // Aetherial Goo rests until Divine Intervention fades.
            assertEquals(InteractionResult.FAIL,
                    Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2, 64, 0), Direction.UP));
            // Two more ticks show that the refused use did not start a swarm late.
            Host.tick(server, 2);
            assertEquals(0, swarms(level, player, 16).size());
            // The refusal is also reported to the player as a chat message with this prefix.
            assertTrue(Host.messages(player).stream().anyMatch(m -> m.startsWith("Your wings are resting")));
        } finally {
            Host.stop(server);
        }
    }

    /**
     * The box is the player's block grown by radius on every side; the filter keeps only swarms
     * that pass m_6084_, the same check the rescue test uses to show the player survived.
     */
    static List<AetherialSwarmEntity> swarms(ServerLevel level, ServerPlayer player, double radius) {
        return level.m_6443_(AetherialSwarmEntity.class, new AABB(player.m_20183_()).m_82400_(radius),
                AetherialSwarmEntity::m_6084_);
    }

    static void floor(ServerLevel level, int cx, int cz, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Flag 3 makes the block change update neighbours and reach clients, as a normal
                // placement would.
                level.m_7731_(new BlockPos(cx + x, 64, cz + z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }
}
