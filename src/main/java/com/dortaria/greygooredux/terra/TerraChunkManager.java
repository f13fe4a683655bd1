package com.dortaria.greygooredux.terra;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Server-side runtime for Terra: tracks zones of chunks around Terra seeds,
 * audits loaded member chunks against their archived snapshots, and sends
 * workers to put diverging blocks back.
 *
 * <p>A seed founds a zone over its own chunk and the loaded, unowned chunks
 * around it, or joins the zone that already owns its chunk. A seed whose
 * footprint is not fully loaded is declined, because ownership of an unseen
 * chunk cannot be established.
 *
 * <p>Each zone's record on disk, held by its centre, lists its members and
 * seeds under an epoch; a member archive counts only while that record vouches
 * for it under the same epoch. Removing a zone's last seed ends the epoch:
 * the record and the member archives of that epoch are deleted, found by the
 * exact member set, never by scanning the disk.
 *
 * <p>{@link #catastrophicPurge} is the emergency halt.
 */
public final class TerraChunkManager {

    /**
     * Ticks a loaded chunk waits between audits.
     */
    private static final int AUDIT_INTERVAL = 20;

    /**
     * Chunks audited server-wide on a tick that is due for an audit.
     */
    private static final int GLOBAL_AUDITS_PER_TICK = 1;

    /**
     * Ticks between audit opportunities when the config is not loaded.
     */
    private static final int DEFAULT_AUDIT_SPACING = 5;

    /**
     * Game ticks between checks that every seed of a zone still stands.
     */
    private static final int SEED_CHECK_INTERVAL = 20;

    /**
     * Backlog cap: a chunk holds at most this many pending targets, so a runaway
     * divergence cannot grow the queue without bound between audits.
     */
    private static final int MAX_PENDING_PER_CHUNK = 8192;

    /**
     * Failed restores after which an audit queues a target behind all others.
     */
    private static final int STUBBORN_THRESHOLD = 3;

    /**
     * Targets a chunk keeps failure counts for. A reached ceiling forgets the
     * counts, so the map cannot only grow.
     */
    private static final int MAX_FAILURE_ENTRIES_PER_CHUNK = 4096;

    /**
     * Worker movement speed chasing a target, blocks per tick.
     */
    private static final double WORKER_SPEED = 0.85;

    /**
     * Distance within which a worker counts as arrived.
     */
    private static final double ARRIVAL = 0.6;

    /**
     * Ticks a worker lingers at its target before applying the restore.
     */
    private static final int DWELL = 4;

    /**
     * Ticks between idle-maintenance shimmers at each seed.
     */
    private static final int IDLE_SHIMMER_INTERVAL = 25;

    /**
     * Each level's LinkedHashMap keeps insertion order, which the audit cursor walks.
     */
    private static final Map<ServerLevel, LinkedHashMap<Long, ChunkState>> ACTIVE =
            new IdentityHashMap<>();
    private static final Map<ServerLevel, LinkedHashMap<Long, ZoneState>> ZONES =
            new IdentityHashMap<>();

    /**
     * How long Terra stays paused after a catastrophic purge.
     */
    private static final long CATASTROPHIC_PAUSE_MILLIS = 5_000L;

    /**
     * Wall-clock millis until which Terra does nothing.
     */
    private static long pauseUntilMillis;

    /**
     * Rotating start for choosing the chunk to audit.
     */
    private static int auditCursor;

    /**
     * Rotating start across levels for the audit opportunity.
     */
    private static int levelCursor;

    /**
     * Ticks counted to pace audits (see {@link #auditSpacing()}).
     */
    private static int auditGate;

    /**
     * Zone radius in chunks when the config is not loaded: a seed's footprint is
     * the {@code (2*radius + 1)^2} chunks around it.
     */
    private static final int DEFAULT_ZONE_RADIUS = 1;

    private TerraChunkManager() {
    }

    // ------------------------------------------------------------------
    // Seed lifecycle
    // ------------------------------------------------------------------

    /**
     * Founds a seed's zone, joins the zone that owns its chunk, or declines with a reason.
     *
     * <p>A seed landing in a chunk some zone already owns is added to that zone's
     * seeds. Otherwise it founds a new zone: every capture happens before anything
     * is written, so a failure leaves nothing to undo.
     *
     * @return the planter-facing failure message, or {@code null} on success.
     */
    public static String placeSeed(ServerLevel level, BlockPos seed, BlockState replaced) {
        ChunkPos centre = new ChunkPos(seed);
        GreyGooFlightRecorder.terraSeedAttempt(
                centre.f_45578_, centre.f_45579_, seed.m_121878_());

        Ownership seedChunk = ownerOf(level, centre);
        // CORRUPT is matched by identity, so this check must come before any field of the result
        // is read.
        if (seedChunk == Ownership.CORRUPT) {
            return "Terra found damaged history for this chunk and will not guess at "
                    + "it. See the log; the archive must be removed by hand.";
        }
        if (seedChunk != null) {
            // A zone known only from its record is built in memory from that record here.
            ZoneState zone = seedChunk.live != null ? seedChunk.live
                    : zoneFor(level, seedChunk.centre, seedChunk.record);
            // A chunk owned through its record on disk is activated now, so the joined zone has a
            // loaded member.
            if (!active(level).containsKey(centre.m_45588_())
                    && seedChunk.snapshot != null) {
                activate(level, centre, seedChunk.snapshot, zone);
            }
            // The seed is added before the write and taken out again if the write fails, so memory
            // never lists a seed the record lacks.
            zone.seeds.add(seed.m_121878_());
            if (!persist(level, zone)) {
                zone.seeds.remove(seed.m_121878_());
                return "Terra could not record the seed on disk. See the log.";
            }
            TerraBaselineNotifier.notifyJoined(level, seed, zone.centre, zone.seeds.size());
            return null;
        }
        return foundZone(level, seed, replaced);
    }

    /**
     * Founds a new zone on the seed's chunk and every loaded, unowned chunk around it.
     * Chunks already owned, or whose capture fails, are left out.
     */
    private static String foundZone(ServerLevel level, BlockPos seed, BlockState replaced) {
        ChunkPos centre = new ChunkPos(seed);
        long captureStart = System.nanoTime();
        List<ChunkPos> footprint = new ArrayList<>();
        List<ChunkPos> neighbouring = new ArrayList<>();
        List<ChunkPos> unloaded = new ArrayList<>();
        // The centre always stays in the footprint; only the neighbours are checked for load and
        // ownership.
        footprint.add(centre);
        int radius = zoneRadius();
        // Radius 1 gives 9 chunks and radius 2 gives 25. A radius of 0 gives the centre alone.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                ChunkPos neighbour = new ChunkPos(centre.f_45578_ + dx, centre.f_45579_ + dz);
                if (!level.m_7232_(neighbour.f_45578_, neighbour.f_45579_)) {
                    unloaded.add(neighbour);
                    continue;
                }
                Ownership existing = ownerOf(level, neighbour);
                if (existing != null) {
                    neighbouring.add(neighbour);
                } else {
                    footprint.add(neighbour);
                }
            }
        }
        if (!unloaded.isEmpty()) {
            // Ownership of an unloaded chunk cannot be known, so decline.
            return "Terra cannot see " + describe(unloaded)
                    + " of this zone yet. Move closer and try again.";
        }

        // Capture before touching anything else, so any failure undoes nothing.
        Map<Long, TerraSnapshot> captured = new LinkedHashMap<>();
        List<ChunkPos> notRemembered = new ArrayList<>();
        for (ChunkPos chunk : footprint) {
            // Only the centre's capture is given the seed position and the block the seed
            // replaced; every other chunk gets null for both.
            TerraSnapshot snapshot = TerraChunkArchive.capture(level, chunk,
                    chunk.equals(centre) ? seed : null,
                    chunk.equals(centre) ? replaced : null);
            if (snapshot == null) {
                // A failed capture of the centre declines the seed. A failed neighbour is only
                // left out and reported among the chunks not remembered.
                if (chunk.equals(centre)) {
                    return TerraChunkArchive.holdsRedux(level, chunk)
                            ? "Terra could not remember this chunk: there is "
                            + "Goo in it. Clear it and try again."
                            : "Terra could not remember this chunk: something in it "
                            + "will not serialise. See the log.";
                }
                notRemembered.add(chunk);
                continue;
            }
            captured.put(chunk.m_45588_(), snapshot);
        }

        TerraChunkArchive.ZoneRecord stale = TerraChunkArchive.readZone(level, centre);
        // A present record with no seeds does not block founding.
        if (stale.damaged || (stale.present && !stale.seeds.isEmpty())) {
            return "Terra still holds a zone record for this chunk whose "
                    + "history is missing or damaged. See the log; it must be repaired "
                    + "or removed by hand before a seed can stand here.";
        }

        long epoch = freshEpoch(level);
        List<ChunkPos> claimed = new ArrayList<>();
        for (var entry : captured.entrySet()) {
            ChunkPos chunk = new ChunkPos(entry.getKey());
            // Member archives are written before the zone record. On a failed write, claimed holds
            // only the archives already written, so the one that failed is not deleted.
            if (!TerraChunkArchive.commit(level, chunk, entry.getValue(), centre, epoch)) {
                for (ChunkPos undo : claimed) {
                    TerraChunkArchive.delete(level, undo);
                }
                return "Terra could not write its history to disk. See the log.";
            }
            claimed.add(chunk);
        }

        ZoneState zone = new ZoneState(centre, epoch);
        zone.seeds.add(seed.m_121878_());
        zone.members.addAll(captured.keySet());
        // If the record write fails, every archive committed above is deleted again.
        if (!persist(level, zone)) {
            for (ChunkPos undo : claimed) {
                TerraChunkArchive.delete(level, undo);
            }
            return "Terra could not record the zone on disk. See the log.";
        }
        // The zone is registered in memory only after both kinds of write have succeeded.
        zones(level).put(centre.m_45588_(), zone);
        for (var entry : captured.entrySet()) {
            // Each chunk is activated from the archive read back from disk, not from the snapshot
            // captured above.
            activate(level, new ChunkPos(entry.getKey()),
                    TerraChunkArchive.load(level, new ChunkPos(entry.getKey())), zone);
        }

        GreyGooFlightRecorder.terraZoneCommit(
                centre.f_45578_, centre.f_45579_, captured.size(),
                neighbouring.size() + notRemembered.size(), System.nanoTime() - captureStart);
        TerraBaselineNotifier.notifyEstablished(
                level, seed, centre, captured.size(), neighbouring, notRemembered);
        return null;
    }

    /**
     * A random, non-zero epoch identity. Zero marks a record that has no epoch.
     */
    private static long freshEpoch(ServerLevel level) {
        // The loop ends as soon as a non-zero value is drawn.
        while (true) {
            long epoch = level.f_46441_.m_188505_();
            if (epoch != 0) {
                return epoch;
            }
        }
    }

    private static String describe(List<ChunkPos> chunks) {
        StringBuilder text = new StringBuilder();
        // Example: one chunk gives "chunk 1,2"; three give "chunks 1,2, 3,4 and 5,6".
        for (int i = 0; i < chunks.size(); i++) {
            if (i > 0) {
                text.append(i == chunks.size() - 1 ? " and " : ", ");
            }
            text.append(chunks.get(i).f_45578_).append(',').append(chunks.get(i).f_45579_);
        }
        return (chunks.size() == 1 ? "chunk " : "chunks ") + text;
    }

    /**
     * What one chunk is already part of, as far as storage can be trusted.
     * {@code live} is set when the owning zone is loaded; {@code record} when only
     * its record on disk vouches for the chunk.
     */
    private static final class Ownership {
        /**
         * The archive could not be trusted either way: decline the chunk, and
         * change nothing on disk to resolve it.
         */
        static final Ownership CORRUPT = new Ownership(null, null, null, null);

        /**
         * live is set only for a zone held in memory, and record only when the disk record
         * vouched. centre and snapshot are set in every result except CORRUPT, whose fields are
         * all null.
         */
        final ZoneState live;
        final ChunkPos centre;
        final TerraChunkArchive.ZoneRecord record;
        final TerraSnapshot snapshot;

        Ownership(ZoneState live, ChunkPos centre, TerraChunkArchive.ZoneRecord record,
                  TerraSnapshot snapshot) {
            this.live = live;
            this.centre = centre;
            this.record = record;
            this.snapshot = snapshot;
        }
    }

    /**
     * The zone that already owns a chunk, {@code null} if the chunk is free, or
     * {@link Ownership#CORRUPT} if its history cannot be trusted. Stale archives
     * the zone record does not vouch for are deleted on the way.
     */
    private static Ownership ownerOf(ServerLevel level, ChunkPos chunk) {
        ChunkState owner = active(level).get(chunk.m_45588_());
        if (owner != null) {
            return new Ownership(owner.zone, owner.zone.centre, null, owner.snapshot);
        }
        // This disk check runs only after the live lookup, so an active chunk is owned whatever
        // the disk holds.
        if (!TerraChunkArchive.exists(level, chunk)) {
            // A loaded zone that lists this chunk as a member has lost its archive.
            for (ZoneState zone : zones(level).values()) {
                if (zone.members.contains(chunk.m_45588_())) {
                    GreyGooRedux.LOGGER.warn("Terra chunk {},{} belongs to the zone "
                                    + "at {},{} but its archive {} is missing; it can be "
                                    + "neither founded nor joined until the zone ends",
                            chunk.f_45578_, chunk.f_45579_, zone.centre.f_45578_, zone.centre.f_45579_,
                            TerraChunkArchive.archivePath(level, chunk));
                    return Ownership.CORRUPT;
                }
            }
            // No member names this chunk, but a record still can: a zone whose centre
            // lost its own archive. Founding here would stack a second zone over it.
            TerraChunkArchive.ZoneRecord own = TerraChunkArchive.readZone(level, chunk);
            // Only a record with seeds under a non-zero epoch blocks founding here. An epoch-0
            // record, or one with no seeds, does not.
            if (own.damaged || (own.present && !own.seeds.isEmpty() && own.epoch != 0)) {
                GreyGooRedux.LOGGER.warn("Terra chunk {},{} is the centre of a zone "
                                + "whose record stands but whose archive {} is missing; "
                                + "nothing may be founded here until the record is removed",
                        chunk.f_45578_, chunk.f_45579_, TerraChunkArchive.archivePath(level, chunk));
                return Ownership.CORRUPT;
            }
            return null;
        }
        TerraSnapshot snapshot = TerraChunkArchive.load(level, chunk);
        if (snapshot == null) {
            GreyGooRedux.LOGGER.warn("Terra archive {} cannot be read; chunk {},{} "
                            + "is neither free nor joinable until it is removed",
                    TerraChunkArchive.archivePath(level, chunk), chunk.f_45578_, chunk.f_45579_);
            return Ownership.CORRUPT;
        }
        ChunkPos centre = snapshot.zone() != null ? snapshot.zone() : chunk;
        ZoneState loaded = zones(level).get(centre.m_45588_());
        // A loaded zone vouches only when both its epoch and its member set match the archive;
        // otherwise the record on disk decides.
        if (loaded != null && loaded.epoch == snapshot.epoch()
                && loaded.members.contains(chunk.m_45588_())) {
            return new Ownership(loaded, centre, null, snapshot);
        }
        TerraChunkArchive.ZoneRecord record = TerraChunkArchive.readZone(level, centre);
        if (record.damaged) {
            return Ownership.CORRUPT;
        }
        if (record.vouchesFor(chunk, snapshot.epoch())) {
            return new Ownership(null, centre, record, snapshot);
        }
        // The record does not vouch for this archive. An archive naming no zone with
        // no record at all is left alone; otherwise the stale archive is deleted,
        // along with a record that has no seeds left.
        if (snapshot.zone() == null && !record.present) {
            return Ownership.CORRUPT;
        }
        // The stale archive is deleted and the chunk is then reported free. The record goes too
        // only when it lists no seeds.
        TerraChunkArchive.delete(level, chunk);
        if (record.present && record.seeds.isEmpty()) {
            TerraChunkArchive.deleteZone(level, centre);
        }
        return null;
    }

    /**
     * Removes a seed from its zone, and when that leaves no seeds ends the
     * zone's epoch. Only the zone's own archives are deleted, found by the exact
     * member set the record held and never by scanning the disk. A damaged
     * record is not edited at all.
     */
    public static void removeSeed(ServerLevel level, BlockPos seed) {
        ChunkPos chunk = new ChunkPos(seed);
        long key = seed.m_121878_();
        GreyGooFlightRecorder.terraSeedRemoval(key);
        ZoneState zone = null;
        ChunkState state = active(level).get(chunk.m_45588_());
        // The zone of the chunk the seed stands in is tried first; otherwise every loaded zone is
        // searched for the seed.
        if (state != null) {
            zone = state.zone;
        }
        if (zone == null) {
            for (ZoneState candidate : zones(level).values()) {
                if (candidate.seeds.contains(key)) {
                    zone = candidate;
                    break;
                }
            }
        }
        if (zone != null) {
            zone.seeds.remove(key);
            if (zone.seeds.isEmpty()) {
                // The last seed ends the epoch. Any other removal rewrites the record with the
                // seeds that are left.
                endEpoch(level, zone.centre, zone);
            } else if (!persist(level, zone)) {
                // The record still lists the seed, so memory keeps it as well.
                zone.seeds.add(key);
                GreyGooRedux.LOGGER.warn("Terra could not record the removal of the seed "
                        + "at {} on disk; it stays in its zone", seed);
            }
            return;
        }
        // The loaded zones did not know this seed; ask the record on disk, found
        // through the chunk's own archive, before concluding it was never a seed.
        TerraSnapshot held = TerraChunkArchive.exists(level, chunk)
                ? TerraChunkArchive.load(level, chunk)
                : null;
        // Without a readable archive naming a zone, the seed's own chunk is taken as the centre.
        ChunkPos centre = held != null && held.zone() != null ? held.zone() : chunk;
        TerraChunkArchive.ZoneRecord record = TerraChunkArchive.readZone(level, centre);
        if (record.damaged) {
            GreyGooRedux.LOGGER.warn("Terra will not edit the damaged zone record "
                            + "for {},{} to uproot a seed", centre.f_45578_, centre.f_45579_);
            return;
        }
        // A record that does not list this seed is left unchanged.
        if (!record.present || !record.seeds.remove(key)) {
            return;
        }
        if (record.seeds.isEmpty()) {
            // This ZoneState carries only the recorded members and no loaded chunks, so endEpoch
            // works from the record alone.
            ZoneState ghost = new ZoneState(centre, record.epoch);
            ghost.members.addAll(record.members);
            endEpoch(level, centre, ghost);
        } else {
            TerraChunkArchive.writeZone(level, centre, record.epoch,
                    record.members, record.seeds);
        }
    }

    /**
     * Ends a zone's epoch: releases its loaded members, deletes the record its
     * centre holds, then deletes the member archives that belong to this epoch.
     * Archives are freed by exact id only, so a zone's history cannot reach a
     * chunk it did not claim.
     */
    private static void endEpoch(ServerLevel level, ChunkPos centre, ZoneState zone) {
        LinkedHashMap<Long, ChunkState> active = active(level);
        Set<Long> members = new LinkedHashSet<>(zone.members);
        // Loaded chunks are added to the recorded members, so a loaded chunk missing from the
        // member set is still released and checked.
        members.addAll(zone.chunks.keySet());
        // Loaded members are released before anything on disk is touched, so no worker of this
        // epoch is left to write after its history is gone.
        for (long key : members) {
            ChunkState state = active.get(key);
            // The identity check keeps a chunk now held by a different ZoneState out of this
            // release.
            if (state != null && state.zone == zone) {
                active.remove(key);
                state.workers.clear();
            }
        }
        zone.chunks.clear();
        zones(level).remove(centre.m_45588_());
        // The record is deleted before the member archives.
        TerraChunkArchive.deleteZone(level, centre);
        int freed = 0;
        for (long key : members) {
            ChunkPos chunk = new ChunkPos(key);
            // Only an archive naming this centre under this epoch is deleted. One from another
            // epoch, or one that cannot be read, stays and is logged.
            if (TerraChunkArchive.belongsTo(level, chunk, centre, zone.epoch)) {
                TerraChunkArchive.delete(level, chunk);
                freed++;
                continue;
            }
            if (TerraChunkArchive.exists(level, chunk)) {
                GreyGooRedux.LOGGER.info("Terra left the archive for chunk {},{} "
                                + "in place while ending the zone at {},{}: it belongs to "
                                + "another epoch or cannot be read",
                        chunk.f_45578_, chunk.f_45579_, centre.f_45578_, centre.f_45579_);
                GreyGooFlightRecorder.terraChunkEvent(
                        "archive_kept", chunk.f_45578_, chunk.f_45579_, 0);
            }
        }
        GreyGooFlightRecorder.terraChunkEvent(
                "epoch_end", centre.f_45578_, centre.f_45579_, freed);
    }

    /**
     * Writes a zone's current membership and seeds onto its centre record.
     */
    private static boolean persist(ServerLevel level, ZoneState zone) {
        return TerraChunkArchive.writeZone(
                level, zone.centre, zone.epoch, zone.members, zone.seeds);
    }

    /**
     * Marks a chunk dirty so the next audit picks it first, or no-ops if the
     * chunk is not active.
     */
    public static void noteMutation(ServerLevel level, BlockPos pos) {
        ChunkState state = active(level).get(new ChunkPos(pos).m_45588_());
        if (state != null) {
            state.dirty = true;
        }
    }

    /**
     * Routes a Goo mutation to the chunk it happened in; the same as
     * {@link #noteMutation}.
     */
    public static void noteGooMutation(ServerLevel level, BlockPos pos) {
        noteMutation(level, pos);
    }

    // ------------------------------------------------------------------
    // Load: reconcile
    // ------------------------------------------------------------------

    /**
     * A chunk loaded: activate it if its zone vouches for its archive, delete the
     * archive if it is stale, and leave it alone if it has none.
     */
    public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        // A chunk that is already active keeps its runtime state.
        if (active(level).containsKey(pos.m_45588_())) {
            return;
        }
        if (!TerraChunkArchive.exists(level, pos)) {
            return;
        }
        TerraSnapshot snapshot = TerraChunkArchive.load(level, pos);
        if (snapshot == null) {
            GreyGooRedux.LOGGER.warn("Terra archive {} cannot be read; chunk {},{} "
                            + "will not be restored until it is removed",
                    TerraChunkArchive.archivePath(level, pos), pos.f_45578_, pos.f_45579_);
            return;
        }
        // An archive may name no zone at all; its claim then covers only itself.
        ChunkPos centre = snapshot.zone() != null ? snapshot.zone() : pos;
        ZoneState zone = zones(level).get(centre.m_45588_());
        if (zone == null) {
            TerraChunkArchive.ZoneRecord record = TerraChunkArchive.readZone(level, centre);
            if (record.damaged) {
                GreyGooRedux.LOGGER.warn("Terra chunk {},{} will not be restored: the "
                                + "record for its zone at {},{} is damaged. Nothing has "
                                + "been deleted.", pos.f_45578_, pos.f_45579_, centre.f_45578_, centre.f_45579_);
                GreyGooFlightRecorder.terraChunkEvent(
                        "record_damaged", pos.f_45578_, pos.f_45579_, 0);
                return;
            }
            // This path covers archives that name no zone. Their records are rebuilt from the
            // Terra blocks found in the chunk itself.
            if (snapshot.zone() == null && record.seeds.isEmpty()) {
                // An archive naming no zone has no seeds on record either: scan the
                // chunk for Terra blocks and record them as its seeds under epoch 0.
                record.seeds.addAll(scanSeeds(level, chunk));
                record.members.add(pos.m_45588_());
                record.epoch = 0;
                // If the scan finds no seed, nothing is written and the record stays absent.
                record.present = !record.seeds.isEmpty();
                if (record.present) {
                    TerraChunkArchive.writeZone(level, centre, 0,
                            record.members, record.seeds);
                }
            }
            if (!record.vouchesFor(pos, snapshot.epoch())) {
                // A stale archive is deleted rather than adopted into a record
                // that does not speak for it.
                TerraChunkArchive.delete(level, pos);
                if (record.present && record.seeds.isEmpty()) {
                    TerraChunkArchive.deleteZone(level, centre);
                }
                GreyGooFlightRecorder.terraChunkEvent(
                        "stale_archive_deleted", pos.f_45578_, pos.f_45579_, 0);
                return;
            }
            // Only the first member to load builds the zone from its record; later members find it
            // in memory.
            zone = zoneFor(level, centre, record);
        } else if (zone.epoch != snapshot.epoch() || !zone.members.contains(pos.m_45588_())) {
            // With the zone already loaded, its in-memory epoch and members decide. An archive
            // from another epoch, or one the zone does not list, is deleted.
            TerraChunkArchive.delete(level, pos);
            GreyGooFlightRecorder.terraChunkEvent("stale_archive_deleted", pos.f_45578_, pos.f_45579_, 0);
            return;
        }
        activate(level, pos, snapshot, zone);
        GreyGooFlightRecorder.terraChunkEvent(
                "activated", pos.f_45578_, pos.f_45579_, zone.seeds.size());
    }

    private static ZoneState zoneFor(ServerLevel level, ChunkPos centre,
                                     TerraChunkArchive.ZoneRecord record) {
        ZoneState zone = zones(level).get(centre.m_45588_());
        if (zone != null) {
            return zone;
        }
        zone = new ZoneState(centre, record.epoch);
        zone.members.addAll(record.members);
        zone.seeds.addAll(record.seeds);
        zones(level).put(centre.m_45588_(), zone);
        return zone;
    }

    private static void activate(ServerLevel level, ChunkPos chunk,
                                 TerraSnapshot snapshot, ZoneState zone) {
        ChunkState state = new ChunkState(chunk, snapshot, zone);
        state.dirty = true;
        active(level).put(chunk.m_45588_(), state);
        zone.chunks.put(chunk.m_45588_(), state);
    }

    /**
     * A chunk unloading: drops its runtime state, and its zone's once no member
     * is loaded any more, then passes the unload on to the archive.
     */
    public static void onChunkUnload(ServerLevel level, ChunkPos chunk) {
        ChunkState state = active(level).remove(chunk.m_45588_());
        if (state != null) {
            ZoneState zone = state.zone;
            zone.chunks.remove(chunk.m_45588_());
            // Once no member is loaded the zone leaves memory. Its seeds and members live on in
            // the record and are read back when a member loads again.
            if (zone.chunks.isEmpty()) {
                zones(level).remove(zone.centre.m_45588_());
            }
        }
        TerraChunkArchive.onChunkUnload(level, chunk);
    }

    public static void onLevelUnload(ServerLevel level) {
        // Both maps are keyed by level identity, so an unloading level's entries must be dropped
        // here or they would keep holding the level.
        ACTIVE.remove(level);
        ZONES.remove(level);
        TerraChunkArchive.onLevelUnload(level);
    }

    /**
     * Whether Terra governs a chunk: it is active, or it owns an archive to resume.
     */
    public static boolean governs(ServerLevel level, ChunkPos chunk) {
        // A chunk with any archive counts, even one that cannot be read.
        return active(level).containsKey(chunk.m_45588_())
                || TerraChunkArchive.exists(level, chunk);
    }

    /**
     * Whether any Terra chunk is still active anywhere in the server.
     */
    public static boolean hasActive(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            if (!active(level).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static Set<Long> scanSeeds(ServerLevel level, LevelChunk chunk) {
        Set<Long> seeds = new HashSet<>();
        Block terra = TerraRegistry.TERRA_GOO.get();
        ChunkPos pos = chunk.m_7697_();
        // There are 256 positions per y layer, so a level 384 blocks tall means 98,304 lookups.
        for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockPos at = new BlockPos(pos.m_45604_() + x, y, pos.m_45605_() + z);
                    if (chunk.m_8055_(at).m_60713_(terra)) {
                        seeds.add(at.m_121878_());
                    }
                }
            }
        }
        return seeds;
    }

    // ------------------------------------------------------------------
    // Tick: audit, assign, move, restore, shimmer
    // ------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // The pause is measured in wall-clock time, not ticks, so it lasts five seconds however
        // fast the server ticks.
        if (System.currentTimeMillis() < pauseUntilMillis) {
            return; // catastrophic halt
        }

        List<ServerLevel> levels = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            levels.add(level);
        }
        if (levels.isEmpty()) {
            return;
        }
        // Audits are paced across the whole server, not each level: on every
        // auditSpacing()-th tick at most GLOBAL_AUDITS_PER_TICK chunks are audited,
        // starting from a level that rotates with each audit tick. Seed checks,
        // restore assignment and worker movement run on every level every tick.
        boolean dueForAudit = Math.floorMod(auditGate++, auditSpacing()) == 0;
        // floorMod keeps the result non-negative after auditGate or levelCursor wraps past
        // Integer.MAX_VALUE. Example: with a spacing of 5, one chunk in the whole server is
        // audited every fifth tick.
        int start = Math.floorMod(levelCursor, levels.size());
        if (dueForAudit) {
            // The level cursor moves only on audit ticks, so successive audits start from
            // successive levels.
            levelCursor++;
        }
        int auditsLeft = dueForAudit ? GLOBAL_AUDITS_PER_TICK : 0;
        for (int i = 0; i < levels.size(); i++) {
            ServerLevel level = levels.get((start + i) % levels.size());
            LinkedHashMap<Long, ChunkState> active = active(level);
            if (active.isEmpty()) {
                continue;
            }
            // Seed checks and shimmers use this level's own game time, so different levels can hit
            // them on different ticks.
            long tick = level.m_46467_();
            // Iterate a snapshot: states can be removed when chunks unload
            // mid-walk (onChunkUnload is not gated on the tick).
            List<ChunkState> states = new ArrayList<>(active.values());
            // The zones are copied as well, so the walk is not disturbed by zones entering or
            // leaving the map.
            List<ZoneState> seededZones = new ArrayList<>(zones(level).values());

            // A level with nothing due passes the audit on to the next level in this tick's order.
            if (auditsLeft > 0) {
                ChunkState due = chooseAuditTarget(states, tick);
                if (due != null) {
                    audit(level, due, tick);
                    auditsLeft--;
                }
            }
            // Seed presence check, once a second per zone.
            if (tick % SEED_CHECK_INTERVAL == 0) {
                for (ZoneState zone : seededZones) {
                    restoreMissingSeeds(level, zone);
                }
            }
            // Assignment is zone-rationed: each zone may assign
            // TERRA_RESTORES_PER_TICK_PER_SEED per seed per tick, however many
            // chunks it spans.
            for (ZoneState zone : seededZones) {
                restoreZone(level, zone);
            }
            // Move workers and apply the restores of those that have arrived.
            for (ChunkState state : states) {
                tickWorkers(level, state);
            }
            // Idle maintenance shimmer at each seed.
            if (tick % IDLE_SHIMMER_INTERVAL == 0) {
                for (ZoneState zone : seededZones) {
                    emitIdleShimmer(level, zone);
                }
            }
        }
    }

    /**
     * Picks the next due chunk to audit, starting from the rotating cursor: a
     * dirty chunk first, else one with nothing pending, else any due chunk.
     */
    private static ChunkState chooseAuditTarget(List<ChunkState> states, long tick) {
        int count = states.size();
        if (count == 0) {
            return null;
        }
        ChunkState quiet = null;
        ChunkState lastResort = null;
        // A chunk whose nextAuditTick has not come is skipped even when dirty. Dirtiness only
        // moves a due chunk ahead of the others.
        for (int offset = 0; offset < count; offset++) {
            ChunkState candidate = states.get((auditCursor + offset) % count);
            if (tick < candidate.nextAuditTick) {
                continue;
            }
            if (candidate.dirty) {
                // The cursor moves by one on every call, whichever chunk is chosen, so the
                // starting point of the search rotates.
                auditCursor = (auditCursor + 1) % count;
                return candidate;
            }
            if (quiet == null && candidate.pending.isEmpty()) {
                quiet = candidate;
            }
            if (lastResort == null) {
                lastResort = candidate;
            }
        }
        auditCursor = (auditCursor + 1) % count;
        // The result is null only when no chunk is due.
        return quiet != null ? quiet : lastResort;
    }

    /**
     * Diff-scans a chunk against its snapshot and rebuilds the bounded pending
     * queue from every divergence. Seeds, targets a worker already carries,
     * extraplanar claims, protected gateways and Redux blocks are left out;
     * targets that have failed too often are queued after all the others.
     */
    private static void audit(ServerLevel level, ChunkState state, long tick) {
        // The next audit is scheduled even if the chunk turns out not to be loaded below.
        state.nextAuditTick = tick + AUDIT_INTERVAL;
        state.dirty = false;

        // Targets a worker already carries are left out of the new queue.
        Set<Long> claimed = new HashSet<>();
        for (Worker worker : state.workers) {
            if (worker.target != Long.MIN_VALUE) {
                claimed.add(worker.target);
            }
        }
        // The queue is rebuilt from scratch on every audit. Targets pending from the last audit
        // reappear only if they still diverge.
        state.pending.clear();

        int originX = state.pos.m_45604_();
        int originZ = state.pos.m_45605_();
        int changed = 0;
        // Targets that have failed repeatedly, queued once everything else is in.
        List<Long> banked = new ArrayList<>();

        // Current blocks come from the loaded chunk's section array; expectations
        // come from the snapshot.
        LevelChunk live = level.m_7726_().m_7131_(state.pos.f_45578_, state.pos.f_45579_);
        if (live == null) {
            GreyGooFlightRecorder.terraAuditEnd(state.pos.f_45578_, state.pos.f_45579_, 0, 0, state.workers.size());
            return;
        }
        LevelChunkSection[] sections = live.m_7103_();
        int minSection = level.m_151560_();
        BlockState air = Blocks.f_50016_.m_49966_();
        // Positions claimed by extraplanar portals are never restored.
        var extraplanarClaims = ExtraplanarPortalManager.get(level.m_7654_())
                .claimedPositions(level);
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        scan:
        for (int index = 0; index < sections.length; index++) {
            int sectionY = minSection + index;
            BlockState[] section = state.snapshot.section(sectionY);
            if (section == null) {
                continue;
            }
            LevelChunkSection liveSection = sections[index];
            // A live section holding only air is read as air without touching its container.
            boolean knownAir = liveSection.m_188008_();
            // Example: section y -4 gives a base of -64, covering y -64 to -49.
            int yBase = sectionY << 4;

            for (int sy = 0; sy < 16; sy++) {
                // Cap the backlog: further divergences surface at a later audit.
                if (state.pending.size() >= MAX_PENDING_PER_CHUNK) {
                    break scan;
                }
                int worldY = yBase + sy;
                for (int sx = 0; sx < 16; sx++) {
                    for (int sz = 0; sz < 16; sz++) {
                        BlockState snapshot = section[TerraSnapshot.index(sx, sy, sz)];
                        if (snapshot.m_60795_()) {
                            continue;
                        }
                        BlockState liveState = knownAir
                                ? air : liveSection.m_62982_(sx, sy, sz);
                        if (liveState.equals(snapshot)) {
                            continue;
                        }
                        // A derived fluid in the snapshot is satisfied by air or by
                        // any fluid of the same type.
                        if (derivedFluid(snapshot)
                                && (liveState.m_60795_() || liveState.m_60819_().m_76152_()
                                .m_6212_(snapshot.m_60819_().m_76152_()))) {
                            continue;
                        }
                        long target = BlockPos.m_121882_(originX + sx, worldY, originZ + sz);
                        // Seeds are left out here because restoreMissingSeeds puts them back on
                        // its own schedule.
                        if (state.zone.seeds.contains(target) || claimed.contains(target)) {
                            continue;
                        }
                        if (extraplanarClaims.contains(target)) {
                            continue;
                        }
                        mutablePos.m_122178_(originX + sx, worldY, originZ + sz);
                        if (PredatorGatewayManager.protects(level, mutablePos)) {
                            continue;
                        }
                        // Never restore over a block Redux owns in the live world.
                        if (TerraGooSafety.isReduxState(liveState)) {
                            continue;
                        }
                        changed++;
                        // A target that has failed three or more times is banked, so fresh
                        // divergences are served first.
                        if (state.failureCounts.getOrDefault(target, 0) < STUBBORN_THRESHOLD) {
                            state.pending.addLast(target);
                        } else {
                            banked.add(target);
                        }
                    }
                }
            }
        }
        // Banked targets only fill whatever room the fresh ones left.
        for (int i = 0; i < banked.size() && state.pending.size() < MAX_PENDING_PER_CHUNK; i++) {
            state.pending.addLast(banked.get(i));
        }
        GreyGooFlightRecorder.terraAuditEnd(state.pos.f_45578_, state.pos.f_45579_, changed, state.pending.size(), state.workers.size());
    }

    /**
     * Whether a state holds a fluid that is not a source, i.e. fluid that flows
     * from a source elsewhere.
     */
    private static boolean derivedFluid(BlockState state) {
        FluidState fluid = state.m_60819_();
        return !fluid.m_76178_() && !fluid.m_76170_();
    }

    /**
     * Puts back any missing seed of a zone whose chunk is loaded, sweeping items
     * from the spot first.
     */
    private static void restoreMissingSeeds(ServerLevel level, ZoneState zone) {
        Block terra = TerraRegistry.TERRA_GOO.get();
        for (long key : zone.seeds) {
            BlockPos seed = BlockPos.m_122022_(key);
            // Example: x = -1 shifts to chunk -1 and x = 15 to chunk 0. A seed is handled only
            // while its own chunk is a loaded member of this zone.
            ChunkState member = zone.chunks.get(ChunkPos.m_45589_(
                    seed.m_123341_() >> 4, seed.m_123343_() >> 4));
            if (member == null || !level.m_46805_(seed)) {
                continue;
            }
            BlockState current = level.m_8055_(seed);
            if (current.m_60713_(terra)) {
                continue;
            }
            // A player standing there, Redux Goo, or a protected gateway keeps the
            // seed from being put back for now.
            if (playerOccupies(level, seed)
                    || TerraGooSafety.isReduxState(current)
                    || PredatorGatewayManager.protects(level, seed)) {
                continue;
            }
            sweepItems(level, seed);
            GreyGooRedux.LOGGER.info(
                    "[terra] seed at {} was gone -- {} stood there instead -- and has been put back",
                    seed, current.m_60734_());
            level.m_7731_(seed, terra.m_49966_(), 3);
            GreyGooFlightRecorder.terraChunkEvent("seed_restored",
                    member.pos.f_45578_, member.pos.f_45579_, 1);
        }
    }

    private static void restoreZone(ServerLevel level, ZoneState zone) {
        if (zone.chunks.isEmpty() || zone.seeds.isEmpty()) {
            return;
        }
        int restoreBudget = Math.max(1, GooConfig.TERRA_RESTORES_PER_TICK_PER_SEED.get());
        // chunkCap is never below restoreBudget, so a one-seed zone's whole allowance can always
        // go to a single chunk.
        int chunkCap = Math.max(restoreBudget,
                GooConfig.TERRA_MAX_RESTORES_PER_TICK_PER_CHUNK.get());
        int allowance = restoreBudget * zone.seeds.size();

        // Round-robin across the zone's chunks that have pending work, starting
        // where the last tick stopped, so no chunk always comes first.
        List<ChunkState> members = new ArrayList<>(zone.chunks.values());
        List<ChunkState> serviceable = new ArrayList<>(members.size());
        // floorMod keeps the start in range however far restoreCursor has grown and however many
        // members are loaded now. members is non-empty here because chunks was checked above.
        int offset = Math.floorMod(zone.restoreCursor, members.size());
        for (int i = 0; i < members.size(); i++) {
            ChunkState member = members.get((offset + i) % members.size());
            if (!member.pending.isEmpty()) {
                serviceable.add(member);
            }
        }
        if (serviceable.isEmpty()) {
            return;
        }
        // The allowance is spread evenly, capped per chunk; the first chunks in
        // this tick's order get one extra unit each for the remainder.
        int chunks = serviceable.size();
        // Example: a budget of 2 with 3 seeds gives an allowance of 6. Over 4 chunks with pending
        // work that is a share of 1 with 2 leftovers, so the first two chunks get 2 and the other
        // two get 1, each then cut to chunkCap.
        int share = allowance / chunks;
        int leftovers = allowance % chunks;
        for (int i = 0; i < chunks; i++) {
            int give = Math.min(chunkCap, share + (i < leftovers ? 1 : 0));
            if (give > 0) {
                assign(level, serviceable.get(i), give);
            }
        }
        // Advance past the chunks that got an extra unit (at least one), so the
        // extras rotate across the zone.
        zone.restoreCursor = offset + Math.max(1, leftovers);
    }

    /**
     * Takes up to {@code budget} pending targets and sends a worker to each;
     * targets a player occupies go back to the queue after this pass.
     */
    private static void assign(ServerLevel level, ChunkState state, int budget) {
        int assigned = 0;
        while (assigned < budget && !state.pending.isEmpty()) {
            long target = state.pending.pollFirst();
            // Every polled target uses a unit of budget, including ones skipped for a worker or a
            // player, so the loop draws at most budget targets.
            assigned++;
            // Skip targets that already carry a worker.
            if (workerAssignedTo(state, target)) {
                continue;
            }
            BlockPos blockPos = BlockPos.m_122022_(target);
            if (playerOccupies(level, blockPos)) {
                // Held aside rather than re-queued now, so this loop cannot keep
                // drawing the same occupied target.
                state.deferred.add(target);
                continue;
            }
            state.workers.add(spawnWorker(state, target));
            GreyGooFlightRecorder.terraAssignmentCount();
        }
        if (!state.deferred.isEmpty()) {
            // Deferred targets go to the back of the queue, behind everything not drawn in this
            // pass.
            state.pending.addAll(state.deferred);
            state.deferred.clear();
        }
    }

    private static boolean workerAssignedTo(ChunkState state, long target) {
        for (Worker worker : state.workers) {
            if (worker.target == target) {
                return true;
            }
        }
        return false;
    }

    private static Worker spawnWorker(ChunkState state, long target) {
        // Spawn at the seed closest to the target, so workers walk in from the
        // nearest seed of the zone.
        BlockPos spawn = BlockPos.m_122022_(nearestSeed(state.zone, target));
        // The worker starts 0.9 above the seed's base and heads for the target's centre, 0.5 up.
        return new Worker(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.9, spawn.m_123343_() + 0.5, target);
    }

    private static long nearestSeed(ZoneState zone, long target) {
        if (zone.seeds.isEmpty()) {
            // With no seeds, the worker starts at its own target.
            return target;
        }
        BlockPos targetPos = BlockPos.m_122022_(target);
        long best = zone.seeds.iterator().next();
        double bestDist = Double.MAX_VALUE;
        for (long seed : zone.seeds) {
            double dist = BlockPos.m_122022_(seed).m_123331_(targetPos);
            if (dist < bestDist) {
                bestDist = dist;
                best = seed;
            }
        }
        return best;
    }

    /**
     * Advances every worker in a chunk one tick: walk, dwell, restore, and trail particles.
     */
    private static void tickWorkers(ServerLevel level, ChunkState state) {
        Iterator<Worker> iterator = state.workers.iterator();
        while (iterator.hasNext()) {
            Worker worker = iterator.next();
            BlockPos targetPos = BlockPos.m_122022_(worker.target);
            double tx = targetPos.m_123341_() + 0.5;
            double ty = targetPos.m_123342_() + 0.5;
            double tz = targetPos.m_123343_() + 0.5;
            double dx = tx - worker.x;
            double dy = ty - worker.y;
            double dz = tz - worker.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

            if (dist > ARRIVAL) {
                // The step never exceeds the remaining distance, so a worker does not overshoot.
                // dist is above 0.6 here, so the division never meets zero. Example: a worker 10
                // blocks away needs 12 ticks to come within 0.6.
                double step = Math.min(WORKER_SPEED, dist);
                worker.x += dx / dist * step;
                worker.y += dy / dist * step;
                worker.z += dz / dist * step;
                level.m_8767_(ParticleTypes.f_175827_, worker.x, worker.y, worker.z, 1, 0.03, 0.03, 0.03, 0.0);
                continue;
            }

            // dwell counts 0 to 3 while sparkling, so the restore is applied on the fifth tick
            // after arrival.
            if (worker.dwell++ < DWELL) {
                level.m_8767_(ParticleTypes.f_123748_, targetPos.m_123341_() + 0.5,
                        targetPos.m_123342_() + 0.5, targetPos.m_123343_() + 0.5, 2, 0.25, 0.25, 0.25, 0.01);
                continue;
            }

            applyRestore(level, state, targetPos, worker.target);
            // The worker is removed whether or not the restore succeeded; applyRestore has already
            // re-queued a target that failed.
            iterator.remove();
        }
    }

    /**
     * Writes the snapshot block back at a worker's target. Re-checks occupancy,
     * Redux ownership, extraplanar claims and gateway protection at apply time;
     * counts failures for the stubborn threshold.
     */
    private static void applyRestore(ServerLevel level, ChunkState state,
                                     BlockPos targetPos, long target) {
        if (!level.m_46805_(targetPos)) {
            // An unloaded target goes back to the queue and keeps its failure count.
            state.pending.addLast(target);
            return;
        }
        BlockState snapshot =
                state.snapshot.stateAt(targetPos.m_123341_(), targetPos.m_123342_(), targetPos.m_123343_());
        BlockState current = level.m_8055_(targetPos);
        // A player standing there or Redux owning the block sends the target back
        // to pending: the snapshot may hold a stale pre-Redux block here.
        if (playerOccupies(level, targetPos)
                || TerraGooSafety.isReduxState(current)) {
            state.pending.addLast(target);
            return;
        }
        // Never write over a position an extraplanar portal claims.
        if (ExtraplanarPortalManager.get(level.m_7654_()).claimedPositions(level).contains(target)) {
            // Claimed and protected targets, and those whose snapshot holds a derived fluid, are
            // dropped without a retry or a failure count. The next audit decides whether they are
            // queued again.
            return;
        }
        // Never restore over a protected predator gateway.
        if (PredatorGatewayManager.protects(level, targetPos)) {
            return;
        }
        // A derived fluid is never written back; an audit already accepts air or the same fluid at
        // such a spot.
        if (derivedFluid(snapshot)) {
            return;
        }
        sweepItems(level, targetPos);
        boolean applied = TerraSafeOps.restoreSafely(level, state.snapshot, targetPos, snapshot);
        GreyGooFlightRecorder.terraRestoreCount(applied);
        if (applied) {
            state.failureCounts.remove(target);
            return;
        }
        // Bound the retry ledger; a reset only means a target is retried sooner.
        if (state.failureCounts.size() >= MAX_FAILURE_ENTRIES_PER_CHUNK) {
            // Clearing forgets every count at once, so banked targets return to normal priority at
            // the next audit.
            state.failureCounts.clear();
        }
        // Only a failed write counts. A successful one has already cleared the target's count
        // above.
        state.failureCounts.merge(target, 1, Integer::sum);
        state.pending.addLast(target);
    }

    private static void sweepItems(ServerLevel level, BlockPos pos) {
        AABB box = new AABB(pos);
        for (var item : level.m_45976_(ItemEntity.class, box)) {
            item.m_146870_();
        }
    }

    private static boolean playerOccupies(ServerLevel level, BlockPos pos) {
        AABB box = new AABB(pos);
        for (ServerPlayer player : level.m_6907_()) {
            // Any overlap of a player's box with the block cell counts, not only standing fully
            // inside it.
            if (player.m_20191_().m_82381_(box)) {
                return true;
            }
        }
        return false;
    }

    private static void emitIdleShimmer(ServerLevel level, ZoneState zone) {
        for (long seed : zone.seeds) {
            BlockPos pos = BlockPos.m_122022_(seed);
            if (!level.m_46805_(pos)) {
                continue;
            }
            level.m_8767_(ParticleTypes.f_175827_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5,
                    2, 0.22, 0.22, 0.22, 0.0);
        }
    }

    /**
     * The global audit cadence, from
     * {@code TERRA_AUDIT_SPACING_TICKS}.
     */
    private static int auditSpacing() {
        try {
            // Clamped to at least 1 because tick divides by this value through floorMod.
            return Math.max(1, GooConfig.TERRA_AUDIT_SPACING_TICKS.get());
        } catch (IllegalStateException notLoaded) {
            return DEFAULT_AUDIT_SPACING;  // config not yet loaded
        }
    }

    private static int zoneRadius() {
        try {
            // The value is used unclamped: 0 founds a single-chunk zone, and a negative value also
            // leaves only the centre.
            return GooConfig.TERRA_ZONE_RADIUS_CHUNKS.get();
        } catch (IllegalStateException notLoaded) {
            return DEFAULT_ZONE_RADIUS;  // config not yet loaded
        }
    }

    // ------------------------------------------------------------------
    // Catastrophic purge
    // ------------------------------------------------------------------

    /**
     * Halts Terra regrowth: clears this level's worker and queue state, marks its
     * chunks dirty, and pauses Terra on every level for a few seconds. Blocks
     * already placed stay in place.
     *
     * @return how many worker/queue entries were cleared.
     */
    public static int catastrophicPurge(ServerLevel level) {
        int cleared = 0;
        for (ChunkState state : active(level).values()) {
            cleared += state.workers.size() + state.pending.size();
            state.workers.clear();
            state.pending.clear();
            state.deferred.clear();
            // Chunks are marked dirty so they are audited first once the pause ends, which
            // rebuilds the cleared queues.
            state.dirty = true;
        }
        // The pause covers every level, while the clearing above covers only this one. Failure
        // counts are kept.
        pauseUntilMillis = System.currentTimeMillis() + CATASTROPHIC_PAUSE_MILLIS;
        GreyGooFlightRecorder.catastrophic("terra_pause", cleared);
        return cleared;
    }

    private static LinkedHashMap<Long, ChunkState> active(ServerLevel level) {
        return ACTIVE.computeIfAbsent(level, key -> new LinkedHashMap<>());
    }

    private static LinkedHashMap<Long, ZoneState> zones(ServerLevel level) {
        return ZONES.computeIfAbsent(level, key -> new LinkedHashMap<>());
    }

    /**
     * Runtime state for one zone: its centre, epoch, members, seeds and the
     * member chunks that are loaded.
     */
    private static final class ZoneState {
        final ChunkPos centre;
        final long epoch;
        final Set<Long> members = new LinkedHashSet<>();
        final Set<Long> seeds = new HashSet<>();
        final Map<Long, ChunkState> chunks = new LinkedHashMap<>();
        /**
         * Where restore assignment starts next: the round-robin continues there.
         */
        int restoreCursor;

        ZoneState(ChunkPos centre, long epoch) {
            this.centre = centre;
            this.epoch = epoch;
        }
    }

    /**
     * Per-chunk runtime state. Survives only while the chunk is loaded; the
     * archive is what carries the membership across an unload.
     *
     * <p>The audit fills the pending queue up to
     * {@link #MAX_PENDING_PER_CHUNK} targets. {@link #deferred} holds targets a
     * player occupies during one assignment pass. {@link #failureCounts} tally
     * failed restores per target and drive the stubborn threshold.
     */
    private static final class ChunkState {
        final ChunkPos pos;
        final TerraSnapshot snapshot;
        final ZoneState zone;
        final Deque<Long> pending = new ArrayDeque<>();
        final List<Long> deferred = new ArrayList<>();
        final List<Worker> workers = new ArrayList<>();
        final Map<Long, Integer> failureCounts = new HashMap<>();
        boolean dirty;
        /**
         * nextAuditTick starts at 0, so a newly activated chunk is due for audit at once.
         */
        long nextAuditTick;

        ChunkState(ChunkPos pos, TerraSnapshot snapshot, ZoneState zone) {
            this.pos = pos;
            this.snapshot = snapshot;
            this.zone = zone;
        }
    }

    /**
     * A single in-flight restore: position, assigned target, and dwell counter.
     */
    private static final class Worker {
        double x;
        double y;
        double z;
        final long target;
        /**
         * dwell counts the ticks spent within arrival distance of the target.
         */
        int dwell;

        Worker(double x, double y, double z, long target) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.target = target;
        }
    }
}
