/*
 * Exercises the archive's static calls against a fresh server for each test. Committing a snapshot
 * writes a c.<x>.<z>.nbt.gz file that load() reads back with its zone and epoch; belongsTo()
 * checks a chunk against a zone centre and epoch, and delete() removes the file. Loads are
 * answered first from an in-memory cache holding 48 chunks, so a test must unload a chunk before
 * load() reads its file. Zone records in z.<x>.<z>.zone.nbt hold member chunks, an epoch and
 * seeds, and fall back to an older seeds file.
 */
package com.dortaria.greygooredux.terra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 28 rules: the Terra archive's snapshot files, its memory cache, and the zone records that vouch for them. */
class TerraChunkArchiveTest {
    /**
     * Rebuilt before each test and stopped after it, so each test gets its own server and level.
     */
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

    /**
     * Sets a block at height 60, then captures the chunk with no seed and no replacement state,
     * the form commit() is given in these tests.
     */
    private TerraSnapshot captured(ChunkPos chunk) {
        level.m_7731_(new BlockPos(chunk.m_45604_(), 60, chunk.m_45605_()), Blocks.f_50069_.m_49966_(), 3);
        return TerraChunkArchive.capture(level, chunk, null, null);
    }

    @Test
    void committedSnapshotsReloadFromDiskAndOnlyTheirOwnChunkAndShape() throws Exception {
        ChunkPos chunk = new ChunkPos(3, -7);
        ChunkPos centre = new ChunkPos(2, -7);
        assertTrue(TerraChunkArchive.commit(level, chunk, captured(chunk), centre, 42L));
        Path file = TerraChunkArchive.archivePath(level, chunk);
        // The file name keeps the minus sign: c.3.-7.nbt.gz.
        assertEquals("c.3.-7.nbt.gz", file.getFileName().toString());

        // Out of memory, the file still carries the zone and epoch it was committed under.
        TerraChunkArchive.onChunkUnload(level, chunk);
        TerraSnapshot loaded = TerraChunkArchive.load(level, chunk);
        assertEquals(centre, loaded.zone());
        assertEquals(42L, loaded.epoch());
        // belongsTo needs both the centre and the epoch to match what was committed, so epoch 43
        // fails.
        assertTrue(TerraChunkArchive.belongsTo(level, chunk, centre, 42L));
        assertFalse(TerraChunkArchive.belongsTo(level, chunk, centre, 43L));

        // A zoneless snapshot belongs only to its own chunk, at epoch 0.
        ChunkPos lone = new ChunkPos(9, 9);
        // Committed with no zone, the epoch 5 passed here does not count: only the chunk itself,
        // at epoch 0, matches.
        TerraChunkArchive.commit(level, lone, captured(lone), null, 5L);
        assertTrue(TerraChunkArchive.belongsTo(level, lone, lone, 0L));
        assertFalse(TerraChunkArchive.belongsTo(level, lone, lone, 5L));
        assertFalse(TerraChunkArchive.belongsTo(level, lone, centre, 0L));

        // A file filed under another chunk's name, or cut for another world height, is rejected.
        ChunkPos other = new ChunkPos(4, -7);
        // The copy's contents still name chunk (3, -7), so loading it as (4, -7) gives null.
        Files.copy(file, TerraChunkArchive.archivePath(level, other));
        assertNull(TerraChunkArchive.load(level, other));
        // Rewrites MinY to 0, which differs from this level's minimum height. The chunk is then
        // unloaded again so that load() reads the altered file, not the cached copy.
        CompoundTag tag = NbtIo.m_128937_(file.toFile());
        tag.m_128405_("MinY", 0);
        NbtIo.m_128944_(tag, file.toFile());
        TerraChunkArchive.onChunkUnload(level, chunk);
        assertNull(TerraChunkArchive.load(level, chunk));
        // exists() only checks for the file, so the rejected file still counts.
        assertTrue(TerraChunkArchive.exists(level, chunk));

        TerraChunkArchive.delete(level, chunk);
        assertFalse(TerraChunkArchive.exists(level, chunk));
        assertFalse(TerraChunkArchive.belongsTo(level, chunk, centre, 42L));
    }

    @Test
    void theCacheAnswersBeforeTheDiskAndKeepsTheMostRecentFortyEight() throws Exception {
        // 49 commits, each file deleted straight after, so any later load can be served only from
        // memory. The 49th commit pushes out (0, 0), the oldest entry.
        for (int i = 0; i < 49; i++) {
            ChunkPos chunk = new ChunkPos(i, 0);
            TerraChunkArchive.commit(level, chunk, captured(chunk), chunk, 1L);
            Files.delete(TerraChunkArchive.archivePath(level, chunk));
        }
        assertNull(TerraChunkArchive.load(level, new ChunkPos(0, 0)));
        assertNotNull(TerraChunkArchive.load(level, new ChunkPos(1, 0)));
        assertNotNull(TerraChunkArchive.load(level, new ChunkPos(48, 0)));
    }

    @Test
    void zoneRecordsVouchOnlyForTheirOwnMembersEpochAndSeeds() throws Exception {
        ChunkPos centre = new ChunkPos(5, 5);
        TerraChunkArchive.ZoneRecord none = TerraChunkArchive.readZone(level, centre);
        // A centre with no record gives a record that is neither present nor damaged.
        assertFalse(none.present || none.damaged);

        // Members and seeds are given as long values; the record covers chunks (5, 5) and (6, 5)
        // at epoch 9, with one seed.
        assertTrue(TerraChunkArchive.writeZone(level, centre, 9L, Set.of(centre.m_45588_(),
                new ChunkPos(6, 5).m_45588_()), Set.of(BlockPos.m_121882_(88, 61, 88))));
        TerraChunkArchive.ZoneRecord record = TerraChunkArchive.readZone(level, centre);
        // vouchesFor needs both membership and the matching epoch: (7, 5) is not a member, and
        // epoch 8 does not match.
        assertTrue(record.vouchesFor(new ChunkPos(6, 5), 9L));
        assertFalse(record.vouchesFor(new ChunkPos(6, 5), 8L));
        assertFalse(record.vouchesFor(new ChunkPos(7, 5), 9L));
        // With its seed set emptied, the record vouches for nothing, not even its own centre.
        record.seeds.clear();
        assertFalse(record.vouchesFor(centre, 9L));

        // A record describing another zone, or one that cannot be read, is damaged rather than absent.
        Path dir = TerraChunkArchive.archivePath(level, centre).getParent();
        // The copied record still describes zone (5, 5), so read as (1, 1) it is damaged and
        // vouches for nothing.
        Files.copy(dir.resolve("z.5.5.zone.nbt"), dir.resolve("z.1.1.zone.nbt"));
        TerraChunkArchive.ZoneRecord misfiled = TerraChunkArchive.readZone(level, new ChunkPos(1, 1));
        assertTrue(misfiled.damaged && !misfiled.vouchesFor(new ChunkPos(5, 5), 9L));
        Files.writeString(dir.resolve("z.2.2.zone.nbt"), "not nbt");
        assertTrue(TerraChunkArchive.readZone(level, new ChunkPos(2, 2)).damaged);

        // Without a current record, the centre's legacy seed file vouches for that chunk alone at epoch 0;
        // a new record replaces it.
        ChunkPos old = new ChunkPos(-3, 4);
        // The legacy seed file holds chunk coordinates and a Seeds long array, named
        // c.<x>.<z>.seeds.nbt.
        CompoundTag legacy = new CompoundTag();
        legacy.m_128405_("ChunkX", -3);
        legacy.m_128405_("ChunkZ", 4);
        legacy.m_128388_("Seeds", new long[] {BlockPos.m_121882_(-40, 70, 70)});
        NbtIo.m_128944_(legacy, dir.resolve("c.-3.4.seeds.nbt").toFile());
        TerraChunkArchive.ZoneRecord fallback = TerraChunkArchive.readZone(level, old);
        // The fallback treats the old chunk as its only member, at epoch 0.
        assertTrue(fallback.vouchesFor(old, 0L));
        assertEquals(Set.of(old.m_45588_()), fallback.members);
        // Writing a new record deletes the legacy file, and the new epoch, 3, is read back.
        TerraChunkArchive.writeZone(level, old, 3L, Set.of(old.m_45588_()), Set.of());
        assertFalse(Files.exists(dir.resolve("c.-3.4.seeds.nbt")));
        assertEquals(3L, TerraChunkArchive.readZone(level, old).epoch);

        TerraChunkArchive.deleteZone(level, centre);
        assertFalse(TerraChunkArchive.readZone(level, centre).present);
    }

    @Test
    void holdsReduxFindsGooOnlyInALoadedChunk() {
        ChunkPos chunk = new ChunkPos(12, 12);
        // Both blocks sit in chunk (12, 12), since 200 and 201 divided by 16 round down to 12;
        // ordinary blocks alone do not count.
        level.m_7731_(new BlockPos(200, 10, 200), Blocks.f_50069_.m_49966_(), 3);
        assertFalse(TerraChunkArchive.holdsRedux(level, chunk));
        level.m_7731_(new BlockPos(201, 10, 200), TerraRegistry.TERRA_GOO.get().m_49966_(), 3);
        assertTrue(TerraChunkArchive.holdsRedux(level, chunk));
        // Once the chunk is unloaded the Goo is no longer found, though it was never removed.
        level.unloadChunk(12, 12);
        assertFalse(TerraChunkArchive.holdsRedux(level, chunk));
    }
}
