/*
 * Places a Predator seed on a started server and follows the eye it calls. The seed's cell must
 * clear, and exactly one live eye, owned by the player, must exist. After 60 ticks it must be near
 * the owner, must have hurt a zombie and must be that zombie's target. A second seed must leave
 * one eye and remove the first. The package-visible helpers floor and eyes are also used by the
 * other predator tests.
 */
package com.dortaria.greygooredux.predator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 22: a placed Predator seed calls the player's eye, which stays near, beams a hostile and taunts it. */
class PredatorEyeTest {
    /** A stone floor at y 63 around the origin, the player standing on it. */
    static void floor(ServerLevel level, ServerPlayer player, int half) {
        // x and z each run from -half to half inclusive, so half 12 lays a 25 by 25 square of 625
        // blocks centred on the origin column.
        for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++) {
            level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        }
        // The player stands at y 64, on top of the y 63 floor, at the middle of column (0, 0).
        player.m_6021_(0.5, 64, 0.5);
    }

    static List<PredatorEyeEntity> eyes(ServerLevel level) {
        // Searches a fixed box from -64 to 64 across and -64 to 200 up, keeping only live
        // entities, so a removed eye drops out of the count.
        return level.m_6443_(PredatorEyeEntity.class, new AABB(-64, -64, -64, 64, 200, 64), e -> e.m_6084_());
    }

    @Test
    void placedSeedCallsAnEyeThatStaysNearBeamsAndTaunts() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            ServerPlayer player = Host.player(server, "EyeOwner22");
            floor(level, player, 12);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PREDATOR_GOO.get()));
            // Using the top face of (2, 63, 0) puts the seed at (2, 64, 0), the cell checked next.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(2, 63, 0), Direction.UP);

            // The seed cell clears itself; one eye, owned by the player, is watching.
            assertTrue(level.m_8055_(new BlockPos(2, 64, 0)).m_60795_());
            assertTrue(Host.messages(player).contains("A Predator eye is watching over you."));
            List<PredatorEyeEntity> eyes = eyes(level);
            assertEquals(1, eyes.size());
            PredatorEyeEntity eye = eyes.get(0);
            assertEquals(player.m_20148_(), eye.getOwnerId());

            // The zombie is placed 6 blocks from the owner along both x and z, still on the floor,
            // for the eye to find.
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_6034_(6.5, 64, 6.5);
            level.m_7967_(zombie);
            // Health is read before ticking so the beam shows either as lost health or as death.
            float health = zombie.m_21223_();
            Host.tick(server, 60);

            assertTrue(eye.m_6084_());
            assertTrue(eye.m_20280_(player) <= 16 * 16, "the eye roams within its radius of the owner");
            assertTrue(zombie.m_21223_() < health || !zombie.m_6084_(), "the eye's beam hurts the hostile");
            assertSame(eye, zombie.m_5448_(), "the hostile is taunted onto the eye");

            // A second seed replaces the first eye rather than adding one.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(-2, 63, 0), Direction.UP);
            // One tick is run so the first eye has been removed before the eyes are counted.
            Host.tick(server, 1);
            assertEquals(1, eyes(level).size());
            assertFalse(eye.m_6084_());
        } finally {
            Host.stop(server);
        }
    }
}
