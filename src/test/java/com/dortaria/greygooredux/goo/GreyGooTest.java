/*
 * Checks Grey Goo on a live server. A seed placed from an item eats the stone under it and then
 * along a row, cell by cell, while bedrock stays. It also destroys a dropped item and kills a
 * zombie in its path. With pursuit forced on, one action reaches two cells toward a nearby player.
 * Progress is found by polling block states with an upper bound on ticks, so a stalled goo fails
 * an assertion instead of hanging the test.
 */
package com.dortaria.greygooredux.goo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/**
 * Job 5: a Grey Goo seed eats the solid blocks around it cell by cell, spares grey_immune ones, destroys what it
 * touches, and may reach ahead toward a player.
 */
class GreyGooTest {
    @Test
    void seedEatsSolidGroundButNotBedrockAndDestroysItemsAndMobs() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // A stone row x = 0..5 on a bedrock floor, with a bedrock post beside its start.
            for (int x = 0; x <= 5; x++) {
                level.m_7731_(new BlockPos(x, 59, 0), Blocks.f_50752_.m_49966_(), 3);
                level.m_7731_(new BlockPos(x, 60, 0), Blocks.f_50069_.m_49966_(), 3);
            }
            level.m_7731_(new BlockPos(0, 60, 1), Blocks.f_50752_.m_49966_(), 3);
            ServerPlayer player = Host.player(server, "grey_seeder");
            Host.move(player, 0.5, 61, 8.5, true);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GREY_GOO.get()));
            // The seed lands at (0, 61, 0), above the row's first stone. The stack count of 1
            // checked below shows that placing leaves the item in hand.
            Host.useOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 60, 0), Direction.UP);
            BlockPos seed = new BlockPos(0, 61, 0);
            assertTrue(level.m_8055_(seed).m_60713_(ModBlocks.GREY_GOO.get()));
            assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the stack stays");

            // A dropped item and a zombie resting on the far end of the row.
            ItemEntity item = new ItemEntity(level, 4.5, 61, 0.5, new ItemStack(Items.f_42415_));
            item.m_6853_(true);
            level.m_7967_(item);
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            zombie.m_6034_(5.5, 61, 0.5);
            zombie.m_6853_(true);
            level.m_7967_(zombie);

            // Cell by cell: the seed turns the stone under it into goo, then clears its own cell.
            for (int t = 0; t < 1000 && level.m_8055_(seed).m_60713_(ModBlocks.GREY_GOO.get()); t++) {
                Host.tick(server, 1);
            }
            assertTrue(level.m_8055_(seed).m_60795_());
            assertTrue(level.m_8055_(new BlockPos(0, 60, 0)).m_60713_(ModBlocks.GREY_GOO.get()));
            assertTrue(level.m_8055_(new BlockPos(1, 60, 0)).m_60713_(Blocks.f_50069_), "not yet the next one");
            // 1500 more ticks for the rest of the row. Each stone cell must end as air, so every
            // goo cell has cleared itself after spreading, while the bedrock floor and the post at
            // (0, 60, 1) stay.
            Host.tick(server, 1500);
            for (int x = 0; x <= 5; x++) {
                assertTrue(level.m_8055_(new BlockPos(x, 60, 0)).m_60795_(), "stone eaten and cleared at x=" + x);
                assertTrue(level.m_8055_(new BlockPos(x, 59, 0)).m_60713_(Blocks.f_50752_), "bedrock floor kept");
            }
            assertTrue(level.m_8055_(new BlockPos(0, 60, 1)).m_60713_(Blocks.f_50752_), "bedrock post kept");
            assertTrue(item.m_213877_(), "the dropped item is destroyed");
            assertFalse(zombie.m_6084_(), "the zombie is killed");
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void actionReachesTwoCellsAheadTowardAPlayerInRange() {
        MinecraftServer server = Host.start();
        // A pursuit chance of 1.0 makes every action reach toward the player. The finally block
        // puts the default back so later tests do not run with it.
        GooConfig.GREY_PURSUIT_CHANCE.set(1.0D);
        try {
            ServerLevel level = server.m_129783_();
            for (int x = 0; x <= 10; x++) level.m_7731_(new BlockPos(x, 60, 300), Blocks.f_50069_.m_49966_(), 3);
            ServerPlayer player = Host.player(server, "grey_pursued");
            // The player stands on the same row at x = 10.5, ten cells east of the goo at x = 0. z
            // = 300 keeps this scene away from the other test's blocks.
            Host.move(player, 10.5, 60, 300.5, true);
            BlockPos cell = new BlockPos(0, 60, 300);
            level.m_7731_(cell, ModBlocks.GREY_GOO.get().m_49966_(), 3);
            for (int t = 0; t < 1000 && !level.m_8055_(cell).m_60795_(); t++) Host.tick(server, 1);
            // Once the goo's own cell is air, x = 1 and x = 2 hold goo while x = 3 is still stone.
            // One action spread two cells toward the player and no further.
            assertTrue(level.m_8055_(new BlockPos(1, 60, 300)).m_60713_(ModBlocks.GREY_GOO.get()));
            assertTrue(level.m_8055_(new BlockPos(2, 60, 300)).m_60713_(ModBlocks.GREY_GOO.get()), "reached ahead");
            assertTrue(level.m_8055_(new BlockPos(3, 60, 300)).m_60713_(Blocks.f_50069_));
        } finally {
            GooConfig.GREY_PURSUIT_CHANCE.set(GooConfig.GREY_PURSUIT_CHANCE.getDefault());
            Host.stop(server);
        }
    }
}
