/*
 * Checks that the Sanctuary level runs SanctuaryChunkGenerator with SanctuaryBiomeSource, and that
 * its chunks match what SanctuarySkyIslands plans: a cloud-filled chunk at a bank, a rainbow block
 * or stair midway along a bridge's deck, and a gold pot sitting on a rainbow block with the
 * rainbow treasure loot table. nearestBank asks the layout for positions rather than scanning
 * blocks, so the block checks test generation against the plan; GoldPotTest reuses it.
 */
package com.dortaria.greygooredux.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 16: the Sanctuary's generator comes from its dimension file and builds cloud islands and rainbow bridges. */
class SanctuaryGenerationTest {
    @Test
    void loadedChunksGetCloudsAndABridgeWithAGoldPot() {
        MinecraftServer server = Host.start();
        try {
            ServerLevel level = server.m_129880_(PocketRealmPolicy.SANCTUARY);
            SanctuaryChunkGenerator generator = assertInstanceOf(SanctuaryChunkGenerator.class,
                    level.m_7726_().m_8481_());
            assertInstanceOf(SanctuaryBiomeSource.class, generator.m_62218_());
            SanctuarySkyLayout.Bank bank = nearestBank(level, false).bank();
            // Loading the bank's chunk generates it, so the cloud count reflects what generation
            // placed.
            LevelChunk centre = level.m_6325_(bank.x() >> 4, bank.z() >> 4);
            int clouds = 0;
            // Masking with ~15 gives the chunk's minimum corner, e.g. -37 & ~15 = -48; the scan
            // covers the whole 16 by 16 chunk from 20 below the bank to 9 above it.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = bank.y() - 20; y < bank.y() + 10; y++) {
                if (centre.m_8055_(new BlockPos((bank.x() & ~15) + x, y, (bank.z() & ~15) + z))
                        .m_60713_(SanctuaryRegistry.CLOUD.get())) clouds++;
            }
            // More than 100 cloud blocks must be found in that 30-block slab.
            assertTrue(clouds > 100, "clouds in the bank's chunk: " + clouds);

            SanctuarySkyLayout.Bridge bridge = nearestBank(level, true);
            // The sampled cell is halfway along the bank's length and 3 below the bridge's
            // reference height, and it must be the first rainbow block or the first rainbow stair.
            BlockPos deck = bridge.at(bridge.bank().length() / 2, -3);
            level.m_6325_(deck.m_123341_() >> 4, deck.m_123343_() >> 4);
            var red = level.m_8055_(deck).m_60734_();
            assertTrue(red == SanctuaryRegistry.RAINBOW_BLOCKS.get(0).get() || red == SanctuaryRegistry.RAINBOW_STAIRS.get(0).get());
            BlockPos pot = TreasureWandTravel.chest(bridge);
            level.m_6325_(pot.m_123341_() >> 4, pot.m_123343_() >> 4);
            assertTrue(level.m_8055_(pot).m_60713_(SanctuaryRegistry.GOLD_POT.get()));
            // The pot stands on the rainbow block at index 3.
            assertTrue(level.m_8055_(pot.m_7495_()).m_60713_(SanctuaryRegistry.RAINBOW_BLOCKS.get(3).get()));
            GoldPotBlockEntity entity = assertInstanceOf(GoldPotBlockEntity.class, level.m_7702_(pot));
            // The loot table is read from the block entity's saved tag.
            assertEquals("greygooredux:chests/rainbow_treasure", entity.m_187480_().m_128461_("LootTable"));
        } finally {
            Host.stop(server);
        }
    }

    /**
     * The nearest cell (rings around the origin) whose bank the layout keeps above the terrain; with
     * {@code bridge}, the nearest rainbow bank whose bridge it plans. For a bank alone, endY is unused.
     */
    static SanctuarySkyLayout.Bridge nearestBank(ServerLevel level, boolean bridge) {
        SanctuaryChunkGenerator generator = (SanctuaryChunkGenerator) level.m_7726_().m_8481_();
        // Only cells whose larger offset equals r are visited, so ring r holds 8 * r cells (1 for
        // r=0) and nearer rings are tried first, up to r=39.
        for (int r = 0; r < 40; r++) {
            for (int gx = -r; gx <= r; gx++) for (int gz = -r; gz <= r; gz++) {
                if (Math.max(Math.abs(gx), Math.abs(gz)) != r) continue;
                Optional<SanctuarySkyLayout.Bank> bank = SanctuarySkyIslands.terrainBank(level.m_7328_(), gx, gz,
                        level, generator, level.m_7726_().m_214994_());
                if (bank.isEmpty()) continue;
                // A plain bank is wrapped in a Bridge with 0 for endY.
                if (!bridge) return new SanctuarySkyLayout.Bridge(bank.get(), 0);
                // Banks that are not rainbow banks are skipped, and a rainbow bank counts only if
                // planBridge returns a bridge for it.
                if (!bank.get().rainbow()) continue;
                Optional<SanctuarySkyLayout.Bridge> planned = SanctuarySkyIslands.planBridge(bank.get(), level,
                        generator, level.m_7726_().m_214994_());
                if (planned.isPresent()) return planned.get();
            }
        }
        throw new AssertionError("the layout places no " + (bridge ? "bridge" : "bank") + " near the origin");
    }
}
