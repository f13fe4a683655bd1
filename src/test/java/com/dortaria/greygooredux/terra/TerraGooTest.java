/*
 * Runs the whole Terra Goo cycle on a live server: lays a floor, then has a player plant the Goo
 * item. It checks that planting out of view is refused, and that planting writes one zone file and
 * nine chunk snapshots. Removed and changed floor blocks must be put back while a newly built
 * block stays. Only a wooden shovel uproots the seed, after which every archive file is gone and
 * repairs stop.
 */
package com.dortaria.greygooredux.terra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 28: Terra Goo keeps its 3×3-chunk zone as it was, yields only to a wooden shovel, and forgets on the last seed. */
class TerraGooTest {
    @Test
    void plantedSeedRebuildsItsGroundUntilUprootedWithAWoodenShovel() throws Exception {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129783_();
            // A stone floor over the 3×3 chunks around chunk (20, 20).
            for (int x = 304; x < 352; x++) {
                for (int z = 304; z < 352; z++) {
                    level.m_7731_(new BlockPos(x, 60, z), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            ServerPlayer player = Host.player(server, "terra_gardener");
            player.m_6021_(340.5, 61, 340.5);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(TerraRegistry.TERRA_GOO_ITEM.get()));
            // Too far out to see the zone's chunks: refused, nothing planted.
            BlockPos far = new BlockPos(8000, 60, 8000);
            level.m_7731_(far, Blocks.f_50069_.m_49966_(), 3);
            Host.useOn(player, InteractionHand.MAIN_HAND, far, Direction.UP);
            assertTrue(level.m_8055_(far.m_7494_()).m_60795_());
            assertTrue(Host.messages(player).get(Host.messages(player).size() - 1).startsWith("Terra cannot see chunks "));

            // 328 lies in chunk 20 on both axes, so the seed's zone is the floored 3×3; the seed
            // is placed by using the item on the top face of the floor block below it.
            BlockPos seed = new BlockPos(328, 61, 328);
            Host.useOn(player, InteractionHand.MAIN_HAND, seed.m_7495_(), Direction.UP);
            assertTrue(level.m_8055_(seed).m_60713_(TerraRegistry.TERRA_GOO.get()), Host.messages(player).toString());

            Path archive = server.m_129843_(LevelResource.f_78182_)
                    .resolve("data/greygooredux/minecraft_overworld/seeded_chunks_v2");
            assertTrue(Files.isRegularFile(archive.resolve("z.20.20.zone.nbt")));
            try (Stream<Path> files = Files.list(archive)) {
                // Nine .nbt.gz snapshots, one for each chunk of the 3×3 zone.
                assertEquals(9, files.filter(f -> f.getFileName().toString().endsWith(".nbt.gz")).count());
            }

            // One removal in chunk (19, 19), one replacement in chunk (21, 20) and one new block
            // standing on the floor.
            BlockPos broken = new BlockPos(310, 60, 310);
            BlockPos changed = new BlockPos(345, 60, 330);
            BlockPos built = new BlockPos(330, 61, 330);
            level.m_7731_(broken, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(changed, Blocks.f_50652_.m_49966_(), 3);
            level.m_7731_(built, Blocks.f_50705_.m_49966_(), 3);
            // A purge earlier in the JVM pauses Terra for five wall-clock seconds, so tick until repaired.
            long deadline = System.currentTimeMillis() + 20_000L;
            // Ticks 20 at a time until the replaced block is stone again or 20 seconds of wall
            // time pass.
            do {
                Host.tick(server, 20);
            } while (!level.m_8055_(changed).m_60713_(Blocks.f_50069_) && System.currentTimeMillis() < deadline);
            assertTrue(level.m_8055_(broken).m_60713_(Blocks.f_50069_));
            assertTrue(level.m_8055_(changed).m_60713_(Blocks.f_50069_));
            // The block built above the floor stays in place; restoring the floor does not remove
            // it.
            assertTrue(level.m_8055_(built).m_60713_(Blocks.f_50705_));

            // Any other hand is refused; the wooden shovel uproots the last seed and the zone's files go.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            assertFalse(Host.breakBlock(player, seed));
            assertTrue(Host.messages(player).contains("Terra Goo can only be uprooted with a wooden shovel."));
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42421_));
            // The wooden shovel breaks the seed. As it was the last seed, the zone record and all
            // snapshot files are deleted, leaving the folder empty.
            assertTrue(Host.breakBlock(player, seed));
            assertFalse(Files.exists(archive.resolve("z.20.20.zone.nbt")));
            try (Stream<Path> files = Files.list(archive)) {
                assertEquals(0, files.count());
            }
            // With the zone forgotten, a floor block removed now stays removed after 100 ticks.
            level.m_7731_(broken, Blocks.f_50016_.m_49966_(), 3);
            Host.tick(server, 100);
            assertTrue(level.m_8055_(broken).m_60795_());
        } finally {
            Host.stop(server);
        }
    }
}
