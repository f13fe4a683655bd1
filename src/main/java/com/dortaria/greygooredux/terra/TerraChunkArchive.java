package com.dortaria.greygooredux.terra;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The snapshot archive Terra keeps for the chunks it waters, and the zone record that
 * says which chunks a remembered zone owns.
 *
 * <p>A zone record that exists but cannot be read, or that describes a different zone than
 * the one asked about, is reported as damaged rather than absent, so that its members are
 * neither restored nor deleted on its account.
 */
public final class TerraChunkArchive {
    /** Directory holding the snapshot and zone files of one dimension. */
    private static final String DIRECTORY = "seeded_chunks_v2";

    /**
     * Most snapshots kept in memory per level. Older ones are dropped least recently used first;
     * their files stay on disk.
     */
    private static final int CACHE_LIMIT = 48;

    /** Archive version written for snapshots that carry a zone. */
    private static final int ZONE_ARCHIVE_VERSION = 3;

    /**
     * A zone record as read from disk.
     *
     * <p>A record is either absent, <em>present</em> and usable, or <em>damaged</em> and not
     * to be trusted.
     */
    public static final class ZoneRecord {
        /**
         * Keeps members in the order they were added or read. Seeds need no order.
         */
        public final Set<Long> members = new LinkedHashSet<>();
        public final Set<Long> seeds = new HashSet<>();
        public long epoch;
        public boolean present;
        /** True when a zone file exists for this centre but could not be understood. */
        public boolean damaged;

        /**
         * A record vouches only when it is present, from the current epoch, lists the chunk and
         * has at least one seed. A damaged record never has present set, so it never vouches.
         */
        public boolean vouchesFor(ChunkPos chunk, long currentEpoch) {
            return present && epoch == currentEpoch
                    && members.contains(chunk.m_45588_())
                    && !seeds.isEmpty();
        }
    }

    /**
     * Keyed by level identity, one cache per level instance. The entry is removed when the level
     * unloads.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, TerraSnapshot>> CACHE = new IdentityHashMap<>();

    private TerraChunkArchive() {
    }

    /**
     * Captures a snapshot of the loaded chunk, or returns null if the chunk is not loaded.
     */
    public static TerraSnapshot capture(ServerLevel level, ChunkPos chunk, BlockPos seedPos,
                                        BlockState replacedState) {
        LevelChunk levelChunk = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);

        if (levelChunk == null) {
            return null;
        }

        return TerraSnapshot.capture(level, levelChunk, seedPos, replacedState);
    }

    /**
     * True if the loaded chunk holds a Redux Goo block in any section that is not all air.
     */
    public static boolean holdsRedux(ServerLevel level, ChunkPos chunk) {
        LevelChunk levelChunk = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);

        if (levelChunk == null) {
            return false;
        }

        // A chunk that is not loaded counts as holding no Redux.
        level.m_151560_();
        LevelChunkSection[] sections = levelChunk.m_7103_();

        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            // Sections that are all air are skipped. Any other section is scanned in full, 16 * 16
            // * 16 = 4096 states, and the scan stops at the first Redux state.
            if (sections[sectionIndex].m_188008_()) {
                continue;
            }

            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (TerraGooSafety.isReduxState(sections[sectionIndex].m_62982_(x, y, z))) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Persists a captured snapshot under the zone it was watered for and its epoch.
     *
     * <p>The archive version is chosen by whether a zone is present: version 3 with a zone,
     * version 2 without one.
     */
    public static boolean commit(ServerLevel level, ChunkPos chunk, TerraSnapshot captured,
                                 ChunkPos zoneCentre, long epoch) {
        long start = System.nanoTime();
        GreyGooFlightRecorder.terraSnapshotBegin(chunk.f_45578_, chunk.f_45579_);

        TerraSnapshot snapshot = captured.withZone(zoneCentre, epoch);

        // The cache is updated only after the write succeeds, so it never holds a snapshot that is
        // missing from disk. A failed write still closes the recorder entry begun above.
        if (!write(level, chunk, snapshot)) {
            GreyGooFlightRecorder.terraSnapshotEnd(false, chunk.f_45578_, chunk.f_45579_);
            return false;
        }

        cache(level).put(chunk.m_45588_(), snapshot);
        trim(cache(level));

        GreyGooFlightRecorder.terraSnapshot(true, chunk.f_45578_, chunk.f_45579_,
                System.nanoTime() - start, 1);
        return true;
    }

    private static boolean write(ServerLevel level, ChunkPos chunk, TerraSnapshot snapshot) {
        try {
            Path directory = directory(level);
            Files.createDirectories(directory);

            CompoundTag tag = snapshot.toNbt();
            // The coordinates are stored inside the file so load can reject a file that sits under
            // another chunk's name.
            tag.m_128405_("ChunkX", chunk.f_45578_);
            tag.m_128405_("ChunkZ", chunk.f_45579_);

            ChunkPos zone = snapshot.zone();
            if (zone != null) {
                tag.m_128405_("Version", ZONE_ARCHIVE_VERSION);
                tag.m_128405_("ZoneX", zone.f_45578_);
                tag.m_128405_("ZoneZ", zone.f_45579_);
                tag.m_128356_("Epoch", snapshot.epoch());
            } else {
                // Version 2 marks a snapshot without a zone; belongsTo treats it as owned by its
                // own chunk at epoch 0.
                tag.m_128405_("Version", 2);
            }

            // Write to a temporary file, sync it and move it into place, so a crash never
            // leaves only half a snapshot under the real name.
            Path file = directory.resolve(fileName(chunk));
            Path temporary = directory.resolve(fileName(chunk) + ".tmp");
            NbtIo.m_128944_(tag, temporary.toFile());
            sync(temporary);
            move(temporary, file);

            return true;
        } catch (IOException | RuntimeException exception) {
            GreyGooRedux.LOGGER.error("Terra could not commit the snapshot for chunk {},{}",
                    chunk.f_45578_, chunk.f_45579_, exception);
            return false;
        }
    }

    /**
     * Loads a chunk snapshot from the cache or from disk, rejecting files that describe
     * another chunk or a different vertical shape.
     */
    public static TerraSnapshot load(ServerLevel level, ChunkPos chunk) {
        LinkedHashMap<Long, TerraSnapshot> snapshots = cache(level);
        TerraSnapshot cached = snapshots.get(chunk.m_45588_());

        // A cached snapshot passed these checks when it was read, or came from a commit, so it is
        // returned without checking again.
        if (cached != null) {
            return cached;
        }

        Path file = directory(level).resolve(fileName(chunk));

        if (!Files.isRegularFile(file)) {
            return null;
        }

        try {
            CompoundTag tag = NbtIo.m_128937_(file.toFile());

            if (tag.m_128451_("ChunkX") != chunk.f_45578_
                    || tag.m_128451_("ChunkZ") != chunk.f_45579_) {
                GreyGooRedux.LOGGER.warn("Terra archive at {} describes chunk {},{} -- rejecting",
                        file, tag.m_128451_("ChunkX"), tag.m_128451_("ChunkZ"));
                return null;
            }

            // A level whose lowest point or height has changed since capture cannot take this
            // snapshot back.
            if (tag.m_128451_("MinY") != level.m_141937_()
                    || tag.m_128451_("Height") != level.m_141928_()) {
                GreyGooRedux.LOGGER.warn("Terra archive for chunk {},{} has a different vertical shape -- rejecting",
                        chunk.f_45578_, chunk.f_45579_);
                return null;
            }

            TerraSnapshot snapshot = TerraSnapshot.fromNbt(level, tag);

            // Rejected or unparsable files are never cached, so every call reads them again.
            if (snapshot == null) {
                return null;
            }

            snapshots.put(chunk.m_45588_(), snapshot);
            trim(snapshots);
            return snapshot;
        } catch (IOException | RuntimeException exception) {
            GreyGooRedux.LOGGER.error("Terra could not read the snapshot for chunk {},{}",
                    chunk.f_45578_, chunk.f_45579_, exception);
            return null;
        }
    }

    /**
     * The same path that write and load use.
     */
    public static Path archivePath(ServerLevel level, ChunkPos chunk) {
        return directory(level).resolve(fileName(chunk));
    }

    /**
     * Records a zone's members and seeds under its centre, replacing any legacy seed file.
     */
    public static boolean writeZone(ServerLevel level, ChunkPos centre, long epoch,
                                    Set<Long> members, Set<Long> seeds) {
        try {
            Path directory = directory(level);
            Files.createDirectories(directory);
            Path file = directory.resolve(zoneFileName(centre));

            CompoundTag tag = new CompoundTag();
            tag.m_128405_("ZoneX", centre.f_45578_);
            tag.m_128405_("ZoneZ", centre.f_45579_);
            tag.m_128356_("Epoch", epoch);
            tag.m_128388_("Members", members.stream().mapToLong(Long::longValue).toArray());
            tag.m_128388_("Seeds", seeds.stream().mapToLong(Long::longValue).toArray());

            Path temporary = directory.resolve(zoneFileName(centre) + ".tmp");
            NbtIo.m_128944_(tag, temporary.toFile());
            sync(temporary);
            move(temporary, file);

            // The legacy seed file is removed only after the new record is in place. If anything
            // before this fails, the old file remains as a fallback for readZone.
            Files.deleteIfExists(directory.resolve(legacySeedFileName(centre)));
            return true;
        } catch (IOException | RuntimeException exception) {
            GreyGooRedux.LOGGER.error("Terra could not record zone {},{}",
                    centre.f_45578_, centre.f_45579_, exception);
            return false;
        }
    }

    /**
     * Reads a zone record, trying the current format first and falling back to the legacy
     * seed file of the centre chunk.
     *
     * <p>A record which exists but does not parse, or describes another zone, is returned as
     * {@link ZoneRecord#damaged}, which is not the same as no record at all.
     */
    public static ZoneRecord readZone(ServerLevel level, ChunkPos centre) {
        ZoneRecord record = new ZoneRecord();
        Path directory = directory(level);
        Path file = directory.resolve(zoneFileName(centre));

        try {
            // A current-format record always wins; the legacy file is consulted only when none
            // exists.
            if (Files.isRegularFile(file)) {
                CompoundTag tag = NbtIo.m_128937_(file.toFile());

                // The file is found by name, so the name must not be trusted on its own: a
                // record filed under this centre but describing another zone is not this one.
                if (tag.m_128451_("ZoneX") != centre.f_45578_
                        || tag.m_128451_("ZoneZ") != centre.f_45579_) {
                    GreyGooRedux.LOGGER.warn("Terra zone record at {} describes zone {},{}; nothing will be trusted or deleted on its account until it is removed", file, tag.m_128451_("ZoneX"), tag.m_128451_("ZoneZ"));
                    record.damaged = true;
                    return record;
                }

                // A missing epoch tag reads as 0.
                record.epoch = tag.m_128454_("Epoch");

                for (long packed : tag.m_128467_("Members")) {
                    record.members.add(packed);
                }

                for (long packed : tag.m_128467_("Seeds")) {
                    record.seeds.add(packed);
                }

                record.present = true;
                return record;
            }

            Path legacy = directory.resolve(legacySeedFileName(centre));

            if (Files.isRegularFile(legacy)) {
                CompoundTag tag = NbtIo.m_128937_(legacy.toFile());

                if (tag.m_128451_("ChunkX") == centre.f_45578_
                        && tag.m_128451_("ChunkZ") == centre.f_45579_) {
                    for (long packed : tag.m_128467_("Seeds")) {
                        record.seeds.add(packed);
                    }

                    // A legacy seed file vouches only for its own chunk.
                    record.members.add(centre.m_45588_());
                    // Epoch 0 matches the rule belongsTo uses for snapshots written without a
                    // zone.
                    record.epoch = 0L;
                    record.present = true;
                }
            }
        } catch (IOException | RuntimeException exception) {
            GreyGooRedux.LOGGER.error("Terra could not read zone record {}; its members will neither restore nor be deleted until it is repaired or removed", file, exception);
            // present stays false here, so a record that failed partway through reading never
            // vouches for anything.
            record.damaged = true;
        }

        return record;
    }

    /**
     * Whether a chunk's snapshot belongs to the given zone centre and epoch.
     *
     * <p>A snapshot without a zone field belongs only to its own chunk at epoch 0.
     */
    public static boolean belongsTo(ServerLevel level, ChunkPos chunk, ChunkPos zoneCentre,
                                    long zoneEpoch) {
        // This cheap check runs first, so a chunk with no snapshot never reaches load.
        if (!exists(level, chunk)) {
            return false;
        }

        TerraSnapshot snapshot = load(level, chunk);

        if (snapshot == null) {
            return false;
        }

        if (snapshot.zone() == null) {
            // For example, a zoneless snapshot of chunk 5,5 belongs only to centre 5,5 at epoch 0.
            return zoneEpoch == 0L && chunk.equals(zoneCentre);
        }

        return zoneCentre.equals(snapshot.zone())
                && snapshot.epoch() == zoneEpoch;
    }

    /**
     * Deletes a zone record and the legacy seed file of its centre; member snapshots stay.
     */
    public static void deleteZone(ServerLevel level, ChunkPos centre) {
        try {
            Path directory = directory(level);
            Files.deleteIfExists(directory.resolve(zoneFileName(centre)));
            Files.deleteIfExists(directory.resolve(legacySeedFileName(centre)));
        } catch (IOException exception) {
            GreyGooRedux.LOGGER.error("Terra could not delete zone {},{}",
                    centre.f_45578_, centre.f_45579_, exception);
        }
    }

    /** True if Terra still has a snapshot that it could restore to this chunk. */
    public static boolean exists(ServerLevel level, ChunkPos chunk) {
        return cache(level).containsKey(chunk.m_45588_())
                || Files.isRegularFile(directory(level).resolve(fileName(chunk)));
    }

    /**
     * Deletes a chunk's snapshot and its legacy seed file.
     */
    public static void delete(ServerLevel level, ChunkPos chunk) {
        // The cached copy is dropped first so that a later load cannot return the deleted
        // snapshot.
        cache(level).remove(chunk.m_45588_());

        try {
            Path directory = directory(level);
            Files.deleteIfExists(directory.resolve(legacySeedFileName(chunk)));
            Files.deleteIfExists(directory.resolve(fileName(chunk)));
        } catch (IOException exception) {
            GreyGooRedux.LOGGER.error("Terra could not delete the snapshot for chunk {},{}",
                    chunk.f_45578_, chunk.f_45579_, exception);
        }
    }

    public static void onChunkUnload(ServerLevel level, ChunkPos chunk) {
        // Only the memory copy goes; the file stays, and load reads it again when needed.
        cache(level).remove(chunk.m_45588_());
    }

    public static void onLevelUnload(ServerLevel level) {
        CACHE.remove(level);
    }

    private static void sync(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            // Makes the temporary file durable before the move, so the renamed file never points
            // at unwritten data.
            channel.force(true); // File contents plus metadata.
        }
    }

    private static void move(Path temporary, Path file) throws IOException {
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // Used when the atomic move fails with any I/O error. Replacing the target is still
            // not atomic on such file systems.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static LinkedHashMap<Long, TerraSnapshot> cache(ServerLevel level) {
        // true selects access order, so get and put both move an entry to the end.
        return CACHE.computeIfAbsent(level, ignored -> new LinkedHashMap<>(16, 0.75F, true));
    }

    private static void trim(LinkedHashMap<Long, TerraSnapshot> snapshots) {
        while (snapshots.size() > CACHE_LIMIT) {
            // In access order the first key is the least recently used.
            snapshots.remove(snapshots.keySet().iterator().next());
        }
    }

    private static Path directory(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve("greygooredux")
                .resolve(level.m_46472_().m_135782_().m_135827_() + "_"
                        + level.m_46472_().m_135782_().m_135815_())
                .resolve(DIRECTORY);
    }

    private static String fileName(ChunkPos chunk) {
        // For example, chunk 3,-7 is stored as "c.3.-7.nbt.gz".
        return "c." + chunk.f_45578_ + "." + chunk.f_45579_ + ".nbt.gz";
    }

    private static String zoneFileName(ChunkPos centre) {
        // Zone 3,-7 gives "z.3.-7.zone.nbt"; the "z." prefix keeps zone records apart from chunk
        // snapshots.
        return "z." + centre.f_45578_ + "." + centre.f_45579_ + ".zone.nbt";
    }

    private static String legacySeedFileName(ChunkPos chunk) {
        // Shares the "c." prefix with the snapshot and differs only in the suffix, e.g.
        // "c.3.-7.seeds.nbt".
        return "c." + chunk.f_45578_ + "." + chunk.f_45579_ + ".seeds.nbt";
    }
}
