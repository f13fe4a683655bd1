/*
 * Persists, per server, which owner holds which Sanctuary assignment index, the doorway geometry
 * tied to that home, and any intervention journey with its one-way return doorway. get reads the
 * record once through PredatorVaultIO, caches it and, unless locked, hands it to m_164855_. load
 * validates every field and throws on anything inconsistent. reindex then derives the active list
 * and a dimension-and-chunk index of every doorway footprint from homes, so it has to run again
 * whenever homes or gates change. Gate.load moves in-flight phases back to a checked phase, so
 * work resumes from verification or restoration rather than mid-build.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.gateway.GatewayConvergence;
import com.dortaria.greygooredux.predator.vault.GatewayFootprint;
import com.dortaria.greygooredux.predator.vault.GatewayRestorationReceipt;
import com.dortaria.greygooredux.predator.vault.PredatorVaultIO;
import com.dortaria.greygooredux.util.BlockStateCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Record of which Sanctuary home a player owns, the persisted home-doorway
 * geometry, the paired pocket endpoint, and any intervention journey and
 * its one-way return doorway.
 */
public final class SanctuaryGatewayData extends SavedData {
    /**
     * The same name is used for the direct PredatorVaultIO read and write and for the m_164855_
     * registration.
     */
    private static final String FILE = "greygooredux_aetherial_gateways";
    /**
     * One record per server object; weak keys let a discarded server drop its entry, and stop
     * removes it explicitly.
     */
    private static final Map<MinecraftServer, SanctuaryGatewayData> CACHE =
        new WeakHashMap<>();
    /**
     * Caps both the number of saved homes and the index range, which is 0 inclusive to LIMIT
     * exclusive; a saved NextIndex is also clamped to it.
     */
    static final int LIMIT = 1000000;

    /**
     * Keyed by owner, and iterated in insertion order, so the serializer writes homes in a stable
     * order.
     */
    final Map<UUID, Home> homes = new LinkedHashMap<>();
    /**
     * Derived by reindex and never saved: every root or return Home that currently has a gate.
     */
    final List<Home> active = new ArrayList<>();
    /**
     * Derived by reindex: dimension, then packed chunk key, then each endpoint with at least one
     * footprint cell in that chunk.
     */
    final Map<ResourceKey<Level>, Map<Long, List<Endpoint>>> claims =
        new HashMap<>();
    /**
     * load keeps this above every stored index.
     */
    int nextIndex;
    /**
     * Set only when reading failed; it blocks checkpoint and m_77757_ and skips registration, so
     * this empty instance is not written over the unreadable file by either write path here.
     */
    boolean locked;

    public static SanctuaryGatewayData get(MinecraftServer server) {
        SanctuaryGatewayData data = CACHE.get(server);
        if (data != null) return data;
        try {
            // A null tag means no file exists and yields an empty record; any exception from
            // reading or validating, including an overlap found by load's own reindex, falls
            // through to the catch.
            CompoundTag tag = PredatorVaultIO.read(PredatorVaultIO.file(
                server.m_129783_(), FILE));
            data = tag == null ? new SanctuaryGatewayData() : load(tag);
            data.m_77760_(false);
        } catch (Exception e) {
            data = new SanctuaryGatewayData();
            data.locked = true;
            GreyGooRedux.LOGGER.error("[aetherial] Doorway records are unreadable; originals preserved and doorway work locked", e);
        }
        CACHE.put(server, data);
        if (!data.locked) {
            server.m_129783_().m_8895_().m_164855_(FILE, data);
        }
        // Rebuilds active and claims from homes; saved overlaps have already failed inside load,
        // so for a locked or empty record this indexes nothing.
        data.reindex();
        return data;
    }

    /**
     * Dropping the cache entry makes the next get read the file again.
     */
    public static void stop(MinecraftServer server) { CACHE.remove(server); }

    /** Writes the records immediately; fails while they are locked. */
    public void checkpoint(MinecraftServer server) throws IOException {
        // Throwing rather than returning quietly lets callers tell that nothing was written.
        if (locked) throw new IOException("Sanctuary doorway records are locked");
        PredatorVaultIO.write(PredatorVaultIO.file(server.m_129783_(), FILE),
            m_7176_(new CompoundTag()));
        m_77760_(false);
    }

    @Override public void m_77757_(File destination) {
        if (locked || !m_77764_()) return;
        try {
            PredatorVaultIO.write(destination.toPath(), m_7176_(new CompoundTag()));
            m_77760_(false);
        } catch (Exception e) {
            // The write is not treated as done: m_77762_ is called and the error is logged.
            m_77762_();
            GreyGooRedux.LOGGER.error("[aetherial] Doorway checkpoint failed; dirty state retained", e);
        }
    }

    static SanctuaryGatewayData load(CompoundTag tag) {
        // Only Version 1 is accepted, and Homes must be present as a list.
        if (tag.m_128451_("Version") != 1 || !tag.m_128425_("Homes", 9)) {
            throw new IllegalArgumentException("Unsupported sanctuary doorway data");
        }
        SanctuaryGatewayData data = new SanctuaryGatewayData();
        ListTag entries = tag.m_128437_("Homes", 10);
        // The size is checked before any entry is parsed.
        if (entries.size() > LIMIT) {
            throw new IllegalArgumentException("Too many sanctuary homes");
        }
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag item = entries.m_128728_(i);
            // Index is checked for presence and type before it is read, rather than being accepted
            // by default.
            if (!item.m_128425_("Index", 3)) {
                throw new IllegalArgumentException("Missing sanctuary assignment index");
            }
            UUID owner = item.m_128342_("Owner");
            int index = item.m_128451_("Index");
            // Rejects an index outside 0 to LIMIT, a reused index, or a repeated owner; for
            // example, a second entry with index 7 fails seen.add.
            if (index < 0 || index >= LIMIT || !seen.add(index)
                || data.homes.containsKey(owner)) {
                throw new IllegalArgumentException("Duplicate or invalid sanctuary assignment");
            }
            Home home = new Home(owner, index);
            if (item.m_128425_("HavenBase", 4)) {
                home.havenBase = BlockPos.m_122022_(item.m_128454_("HavenBase"));
            }
            if (item.m_128425_("Gate", 10)) {
                home.gate = Gate.load(item.m_128469_("Gate"));
            }
            if (home.havenBase != null && !validPosition(home.havenBase)) {
                throw new IllegalArgumentException(
                    "Invalid saved sanctuary home");
            }
            // When the gate has a haven, its base must equal havenBase, including when havenBase
            // is null; a gate without a haven passes with any havenBase.
            if (home.gate != null && home.gate.haven != null
                && !home.gate.haven.base.equals(home.havenBase)) {
                throw new IllegalArgumentException(
                    "Sanctuary home and doorway disagree");
            }
            if (item.m_128425_("Intervention", 10)) {
                home.intervention = DivineJourney.load(
                    item.m_128469_("Intervention"));
            }
            // The return doorway is a separate Home sharing the owner and index and marked oneWay.
            // Its source must be in Level.f_46428_, and it needs a haven whose base becomes its
            // havenBase, since no separate base is saved for it.
            if (item.m_128425_("ReturnGate", 10)) {
                Home returnHome = new Home(owner, index);
                returnHome.oneWay = true;
                returnHome.gate = Gate.load(item.m_128469_("ReturnGate"));
                if (!returnHome.gate.source.dimension.equals(Level.f_46428_)
                    || returnHome.gate.haven == null) {
                    throw new IllegalArgumentException(
                        "Invalid intervention return doorway");
                }
                returnHome.havenBase = returnHome.gate.haven.base;
                home.returnDoorway = returnHome;
            }
            data.homes.put(owner, home);
            data.nextIndex = Math.max(data.nextIndex, index + 1);
        }
        // For example, stored indices 0 and 4 give 5. A saved NextIndex of 9 raises this to 9, a
        // negative one clamps to 0 and leaves 5, and anything above LIMIT clamps to LIMIT.
        data.nextIndex = Math.max(data.nextIndex, Math.min(LIMIT,
            Math.max(0, tag.m_128451_("NextIndex"))));
        data.reindex();
        return data;
    }

    /**
     * Writes exactly the keys load reads back; the return doorway's havenBase and oneWay are not
     * stored, because load rebuilds them from ReturnGate.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", 1);
        tag.m_128405_("NextIndex", nextIndex);
        ListTag entries = new ListTag();
        for (Home home : homes.values()) {
            CompoundTag item = new CompoundTag();
            item.m_128362_("Owner", home.owner);
            item.m_128405_("Index", home.index);
            if (home.havenBase != null) {
                item.m_128356_("HavenBase", home.havenBase.m_121878_());
            }
            if (home.gate != null) item.m_128365_("Gate", home.gate.save());
            if (home.intervention != null) {
                item.m_128365_("Intervention", home.intervention.save());
            }
            // A return doorway without a gate is not written, so it does not survive a reload.
            if (home.returnDoorway != null && home.returnDoorway.gate != null) {
                item.m_128365_("ReturnGate", home.returnDoorway.gate.save());
            }
            entries.add(item);
        }
        tag.m_128365_("Homes", entries);
        return tag;
    }

    /**
     * Both derived collections are cleared first, so the result reflects only the current homes;
     * an overlap throws from index.
     */
    void reindex() {
        active.clear();
        claims.clear();
        for (Home root : homes.values()) {
            // Visits each root and then its return doorway, skipping a missing return and any home
            // without a gate.
            for (Home home : new Home[] { root, root.returnDoorway }) {
                if (home == null || home.gate == null) continue;
                active.add(home);
                index(home.gate.source);
                if (home.gate.haven != null) {
                    index(home.gate.haven);
                }
            }
        }
    }

    /**
     * Files the endpoint under each chunk its footprint touches, and throws if another endpoint's
     * footprint already contains one of its cells.
     */
    private void index(Endpoint endpoint) {
        Map<Long, List<Endpoint>> dimension = claims.computeIfAbsent(
            endpoint.dimension, key -> new HashMap<>());
        for (int i = 0; i < endpoint.footprint.size(); i++) {
            BlockPos pos = endpoint.footprint.cell(i).pos();
            // Arithmetic shift floors negative coordinates: x of -1 gives chunk -1 and x of 17
            // gives chunk 1.
            long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4,
                pos.m_123343_() >> 4);
            List<Endpoint> endpoints = dimension.computeIfAbsent(chunk,
                key -> new ArrayList<>());
            for (Endpoint other : endpoints) {
                // The identity test lets an endpoint with several cells in one chunk meet itself
                // without conflict.
                if (other != endpoint && other.footprint.contains(pos)) {
                    throw new IllegalArgumentException("Overlapping sanctuary doorway claims");
                }
            }
            // Each endpoint is added once per chunk, however many of its cells fall there.
            if (!endpoints.contains(endpoint)) endpoints.add(endpoint);
        }
    }

    /**
     * Only the bucket for pos's own chunk is searched, which is enough because index files every
     * cell under its own chunk.
     */
    boolean claims(ResourceKey<Level> dimension, BlockPos pos) {
        Map<Long, List<Endpoint>> chunks = claims.get(dimension);
        if (chunks == null) return false;
        List<Endpoint> endpoints = chunks.get(ChunkPos.m_45589_(
            pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return endpoints != null && endpoints.stream().anyMatch(
            endpoint -> endpoint.footprint.contains(pos));
    }

    static boolean validPosition(BlockPos pos) {
        // The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE. Horizontal bounds
        // are strict, and y must lie strictly between -2032 and 2016, so y 2015 passes and 2016
        // fails.
        return Math.abs((long) pos.m_123341_()) < 29_999_980L
            && Math.abs((long) pos.m_123343_()) < 29_999_980L
            && pos.m_123342_() > -2032 && pos.m_123342_() < 2016;
    }

    /**
     * One owner's assignment; a return doorway reuses this type with oneWay set and no nested
     * return or journey.
     */
    static final class Home {
        final UUID owner;
        final int index;
        BlockPos havenBase;
        Gate gate;
        Home returnDoorway;
        DivineJourney intervention;
        boolean oneWay;

        Home(UUID owner, int index) {
            this.owner = owner;
            this.index = index;
        }
    }

    /**
     * Gate.load keeps PREPARING and GATHERING, maps BUILDING, VERIFYING and ACTIVE to VERIFYING,
     * and maps RESTORING and FINISHING to RESTORING.
     */
    enum Phase {
        PREPARING, GATHERING, BUILDING, VERIFYING, ACTIVE, RESTORING, FINISHING
    }

    /**
     * One side of a doorway: where it stands, which way it faces, and the block cells it claims.
     */
    static final class Endpoint {
        final ResourceKey<Level> dimension;
        final BlockPos base;
        final Direction facing;
        final GatewayFootprint footprint;

        Endpoint(ResourceKey<Level> dimension, BlockPos base, Direction facing,
                 GatewayFootprint footprint) {
            // Rejects a facing whose axis passes m_122478_ and a base outside validPosition; the
            // same checks apply when loading.
            if (facing.m_122434_().m_122478_()
                || !validPosition(base)) {
                throw new IllegalArgumentException("Invalid doorway geometry");
            }
            this.dimension = dimension;
            this.base = base.m_7949_();
            this.facing = facing;
            this.footprint = footprint;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Dimension", dimension.m_135782_().toString());
            tag.m_128356_("Base", base.m_121878_());
            tag.m_128359_("Facing", facing.m_122433_());
            tag.m_128365_("Footprint", footprint.save());
            return tag;
        }

        static Endpoint load(CompoundTag tag) {
            ResourceLocation dimension = ResourceLocation.m_135820_(
                tag.m_128461_("Dimension"));
            Direction facing = Direction.m_122402_(tag.m_128461_("Facing"));
            // A dimension or facing string that does not parse, a rejected facing axis, or a Base
            // missing or of the wrong type all fail here before any geometry is built.
            if (dimension == null || facing == null
                || facing.m_122434_().m_122478_()
                || !tag.m_128425_("Base", 4)) {
                throw new IllegalArgumentException("Invalid sanctuary endpoint");
            }
            Endpoint endpoint = new Endpoint(ResourceKey.m_135785_(
                Registries.f_256858_, dimension), BlockPos.m_122022_(
                tag.m_128454_("Base")), facing, GatewayFootprint.load(
                tag.m_128469_("Footprint")));
            Map<BlockPos, BlockState> expected = SanctuaryGatewayManager
                .plan(endpoint.base, endpoint.facing);
            // The saved footprint must have the same cell count as SanctuaryGatewayManager.plan
            // gives for this base and facing; a 12-cell plan rejects an 11-cell footprint.
            if (expected.size() != endpoint.footprint.size()) {
                throw new IllegalArgumentException("Incomplete sanctuary footprint");
            }
            for (int i = 0; i < endpoint.footprint.size(); i++) {
                GatewayFootprint.Cell cell = endpoint.footprint.cell(i);
                // Each cell must sit on a planned position and record as its after-state the
                // BlockStateCodec encoding of the planned state.
                if (!expected.containsKey(cell.pos())
                    || !BlockStateCodec.write(expected.get(cell.pos())).equals(cell.after())) {
                    throw new IllegalArgumentException("Sanctuary footprint leaves its doorway geometry");
                }
            }
            return endpoint;
        }
    }

    /**
     * Progress of one doorway; save keeps only the source and haven, DestinationOrigin, Phase,
     * Cursor, Search and Closing.
     */
    static final class Gate {
        final Endpoint source;
        Endpoint haven;
        BlockPos destinationOrigin;
        Phase phase = Phase.PREPARING;
        /**
         * None of the fields marked transient, nor nextAction or cooldownUntil, is written by
         * save, so after a load they start at their defaults.
         */
        transient GatewayConvergence convergence;
        int cursor;
        int search;
        boolean closing;
        long nextAction;
        transient int loaded;
        transient BlockPos searchAnchor;
        transient int receiptEnd;
        transient GatewayRestorationReceipt receipt;
        long cooldownUntil;

        Gate(Endpoint source) {
            // A doorway may not start inside a dimension that PocketRealmPolicy protects.
            if (PocketRealmPolicy.protectedDimension(source.dimension)) {
                throw new IllegalArgumentException("Nested pocket doorway");
            }
            this.source = source;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("Source", source.save());
            if (haven != null) tag.m_128365_("Haven", haven.save());
            if (destinationOrigin != null) {
                tag.m_128356_("DestinationOrigin", destinationOrigin.m_121878_());
            }
            tag.m_128359_("Phase", phase.name());
            tag.m_128405_("Cursor", cursor);
            tag.m_128405_("Search", search);
            tag.m_128379_("Closing", closing);
            return tag;
        }

        static Gate load(CompoundTag tag) {
            Gate gate = new Gate(Endpoint.load(tag.m_128469_("Source")));
            if (tag.m_128425_("Haven", 10)) {
                gate.haven = Endpoint.load(tag.m_128469_("Haven"));
                // A saved haven must be in PocketRealmPolicy.SANCTUARY.
                if (!gate.haven.dimension.equals(PocketRealmPolicy.SANCTUARY)) {
                    throw new IllegalArgumentException("Invalid sanctuary destination");
                }
            }
            // A DestinationOrigin key of the wrong type is rejected rather than ignored.
            if (tag.m_128441_("DestinationOrigin")) {
                if (!tag.m_128425_("DestinationOrigin", 4)) {
                    throw new IllegalArgumentException("Invalid mapped doorway origin");
                }
                gate.destinationOrigin = BlockPos.m_122022_(
                    tag.m_128454_("DestinationOrigin"));
                if (!SanctuaryGatewayData.validPosition(
                    gate.destinationOrigin)) {
                    throw new IllegalArgumentException("Mapped doorway origin outside world bounds");
                }
            }
            // valueOf throws IllegalArgumentException for an unknown name, matching the other
            // validation failures.
            gate.phase = Phase.valueOf(tag.m_128461_("Phase"));
            // A GATHERING gate must not yet have a haven or a nonzero saved Cursor.
            if (gate.phase == Phase.GATHERING
                && (gate.haven != null || tag.m_128451_("Cursor") != 0)) {
                throw new IllegalArgumentException("Gathering doorway already has construction progress");
            }
            gate.closing = tag.m_128471_("Closing");
            // Search is clamped to 0 through 16384, so 20000 loads as 16384 and -5 as 0.
            gate.search = Math.min(16384, Math.max(0,
                tag.m_128451_("Search")));
            // Every phase past GATHERING needs a haven, which also guarantees the haven is present
            // in the restoring branch below.
            if (gate.phase != Phase.PREPARING
                && gate.phase != Phase.GATHERING && gate.haven == null) {
                throw new IllegalArgumentException("Missing paired sanctuary endpoint");
            }
            // Cursor is set past both footprints, for example 12 source plus 12 haven cells gives
            // 24. Otherwise cursor stays 0, because the saved Cursor is read only for the
            // GATHERING check.
            if (gate.phase == Phase.FINISHING || gate.phase == Phase.RESTORING) {
                gate.phase = Phase.RESTORING;
                gate.cursor = gate.source.footprint.size()
                    + gate.haven.footprint.size();
            } else if (gate.phase != Phase.PREPARING
                && gate.phase != Phase.GATHERING) {
                gate.phase = Phase.VERIFYING;
            }
            return gate;
        }
    }
}
