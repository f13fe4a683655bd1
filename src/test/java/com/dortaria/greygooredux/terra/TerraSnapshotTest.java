/*
 * Tests TerraSnapshot directly, on a fresh server for each test. capture() records a chunk's
 * blocks by section, putting a given state at the seed position and refusing chunks holding any
 * other Goo. index() and cellIndex() map coordinates into a 16 × 16 × 16 section. toNbt() and
 * fromNbt() round-trip the blocks, reading zone and epoch only when all their keys exist and
 * rejecting damaged sections.
 */
package com.dortaria.greygooredux.terra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 28 rules: what a Terra chunk snapshot remembers, and how it reads back from its saved form. */
class TerraSnapshotTest {
    private MinecraftServer server;
    private ServerLevel level;

    @BeforeEach
    void start() {
        server = Host.start();
        level = server.m_129783_();
    }

    @AfterEach
    void stop() {
        Host.stop(server);
    }

    @Test
    void captureRemembersTheReplacedBlockAtTheSeedAndRefusesOtherGoo() {
        // Chunk (40, 40) spans blocks 640 to 655, so 645 lies inside it.
        LevelChunk chunk = level.m_6325_(40, 40);
        BlockPos ground = new BlockPos(645, 60, 645);
        BlockPos seed = ground.m_7494_();
        level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(seed, TerraRegistry.TERRA_GOO.get().m_49966_(), 3);

        // The seed block holds Goo, but the snapshot records the replacement state passed in at
        // that position.
        TerraSnapshot snapshot = TerraSnapshot.capture(level, chunk, seed, Blocks.f_50652_.m_49966_());
        assertNotNull(snapshot);
        assertEquals(Blocks.f_50652_.m_49966_(), snapshot.stateAt(645, 61, 645));
        assertEquals(Blocks.f_50069_.m_49966_(), snapshot.stateAt(645, 60, 645));
        // Sections holding only air are not kept; reading them gives air.
        assertNull(snapshot.section(-1));
        assertEquals(Blocks.f_50016_.m_49966_(), snapshot.stateAt(645, -5, 645));

        // The seed's section is kept even while it holds only air, so the replaced block is remembered.
        TerraSnapshot high = TerraSnapshot.capture(level, level.m_6325_(41, 41), new BlockPos(660, 200, 660),
                Blocks.f_50069_.m_49966_());
        assertEquals(Blocks.f_50069_.m_49966_(), high.stateAt(660, 200, 660));

        // Without the seed standing in for it, the Goo in the chunk refuses the whole capture.
        assertNull(TerraSnapshot.capture(level, chunk, null, null));
        assertNull(TerraSnapshot.capture(level, chunk, seed.m_7494_(), Blocks.f_50016_.m_49966_()));
    }

    @Test
    void cellIndexMasksWorldCoordinatesIntoTheSectionLayout() {
        // index masks each coordinate to 0..15 and lays cells out by y, then z, then x. (3, 18, 5)
        // gives 2 × 256 + 5 × 16 + 3 = 595, and (-1, -1, 0) masks to x 15 and y 15, giving 3855.
        assertEquals(2 * 256 + 5 * 16 + 3, TerraSnapshot.index(3, 18, 5));
        assertEquals(15 * 256 + 15, TerraSnapshot.index(-1, -1, 0));
        assertEquals(0x123, TerraSnapshot.cellIndex(0x123));
    }

    @Test
    void savedFormReadsBackWithoutItsZoneAndRejectsDamagedSections() {
        level.m_7731_(new BlockPos(640, -1, 640), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(new BlockPos(641, 70, 640), Blocks.f_50705_.m_49966_(), 3);
        // withZone attaches zone (39, 39) and epoch 77 to a snapshot captured without a seed.
        TerraSnapshot snapshot = TerraSnapshot.capture(level, level.m_6325_(40, 40), null, null)
                .withZone(new ChunkPos(39, 39), 77L);

        // toNbt() leaves the zone and epoch out, so the read-back snapshot has no zone and epoch
        // 0.
        CompoundTag saved = snapshot.toNbt();
        TerraSnapshot back = TerraSnapshot.fromNbt(level, saved);
        assertEquals(Blocks.f_50069_.m_49966_(), back.stateAt(640, -1, 640));
        assertEquals(Blocks.f_50705_.m_49966_(), back.stateAt(641, 70, 640));
        assertNull(back.zone());
        assertEquals(0L, back.epoch());

        // A zone needs both coordinates; the epoch is read only with one.
        saved.m_128405_("ZoneX", 39);
        saved.m_128356_("Epoch", 77L);
        assertNull(TerraSnapshot.fromNbt(level, saved).zone());
        assertEquals(0L, TerraSnapshot.fromNbt(level, saved).epoch());
        saved.m_128405_("ZoneZ", 39);
        assertEquals(new ChunkPos(39, 39), TerraSnapshot.fromNbt(level, saved).zone());
        assertEquals(77L, TerraSnapshot.fromNbt(level, saved).epoch());

        // Type 10 selects compound entries in the list.
        ListTag sections = saved.m_128437_("Sections", 10);
        CompoundTag section = sections.m_128728_(0);
        int[] cells = section.m_128465_("Cells");
        // An index equal to the palette size is one past the last entry, so the section is
        // rejected.
        cells[7] = section.m_128437_("Palette", 10).size();
        section.m_128385_("Cells", cells);
        assertNull(TerraSnapshot.fromNbt(level, saved), "palette index out of range");
        // 4095 cells instead of the 4096 a 16 × 16 × 16 section needs is rejected, even though
        // every index is valid.
        section.m_128385_("Cells", new int[4095]);
        assertNull(TerraSnapshot.fromNbt(level, saved), "wrong cell count");
    }
}
