package com.dortaria.greygooredux.goo;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.aetherial.AetherialSwarmManager;
import com.dortaria.greygooredux.block.PrismaticGooBlock;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.predator.PredatorEyeManager;
import com.dortaria.greygooredux.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Per-level index of the goo cells that are loaded, by {@link GooType}.
 *
 * <p>The index lives in memory only. A cell registers itself when placed and again on every
 * scheduled tick, so after a reload the index refills as the cells wake up; chunk unloads drop
 * their cells and a level unload drops the whole index. Counts can therefore lag an unload or a
 * reload for a moment, as the manual warns.
 *
 * <p>Besides counting, it serves Prismatic Goo: the no-prey grace each cell counts from, the
 * nearest prey a cell hunts, the population-cap report and the sweep that ends every Prismatic
 * cell once nothing is left to hunt.
 */
public final class GooWorldState {
    /** The goo kinds Prismatic Goo hunts; swarms and eyes are looked up separately. */
    private static final GooType[] PREY_TYPES = { GooType.GREY, GooType.VOID, GooType.WATER, GooType.LAVA };
    /** One tick's budget at 20 TPS; a slower tick with goo loaded is noted in the flight recorder. */
    private static final long SLOW_TICK_NANOS = 50_000_000L;
    /** Slow-tick notes per level are at most this often, so a long stall does not flood the recorder. */
    private static final long SLOW_TICK_REPORT_SPACING = 20L;
    /**
     * Saturation counts as over once no placement has been refused for this long. Refusals come in
     * bursts during a hunt, so a short gap does not end the episode.
     */
    private static final long SATURATION_QUIET_TICKS = 100L;

    /**
     * Weak keys so an unloaded level and its index can be collected even if the unload event was
     * missed. Synchronized because instances are created lazily from static calls.
     */
    private static final Map<ServerLevel, GooWorldState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Per type: chunk key -> packed positions of the tracked cells in that chunk. */
    private final EnumMap<GooType, Long2ObjectOpenHashMap<LongOpenHashSet>> cells = new EnumMap<>(GooType.class);
    /** Per type cell totals, kept alongside the buckets so counting is constant time. */
    private final int[] counts = new int[GooType.values().length];
    /** Prismatic cell -> the game time its no-prey lifetime counts from. */
    private final Long2LongOpenHashMap prismaticGrace = new Long2LongOpenHashMap();
    /** Prismatic cell -> its last prey answer, reused until the refresh interval has passed. */
    private final Long2ObjectOpenHashMap<PreyAnswer> preyAnswers = new Long2ObjectOpenHashMap<>();
    /**
     * Chunks a purge could not reach because they were unloaded: chunk key -> (packed position ->
     * type). They are cleared when the chunk loads again.
     */
    private final Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<GooType>> markedChunks = new Long2ObjectOpenHashMap<>();

    /** Game time of the latest refused Prismatic placement, or -1 when none is pending. */
    private long lastSaturatedTick = -1L;
    /** Game time the current saturation episode began, or -1 when Prismatic is below its cap. */
    private long saturatedSinceTick = -1L;
    /** Placements refused during the current episode. */
    private int saturationRefusals;
    /** One spacing before tick 0, so the first slow tick is reported and the subtraction cannot overflow. */
    private long lastSlowTickReport = -SLOW_TICK_REPORT_SPACING;

    private GooWorldState() {
        for (GooType type : GooType.values()) {
            cells.put(type, new Long2ObjectOpenHashMap<>());
        }
    }

    public static GooWorldState get(ServerLevel level) {
        return STATES.computeIfAbsent(level, ignored -> new GooWorldState());
    }

    public static void remove(ServerLevel level) {
        STATES.remove(level);
    }

    // ----- Registration -----

    /** Records a cell; registering a cell that is already tracked changes nothing. */
    public void register(ServerLevel level, GooType type, BlockPos pos) {
        long packed = pos.m_121878_();
        LongOpenHashSet bucket = cells.get(type).computeIfAbsent(chunkKey(pos), ignored -> new LongOpenHashSet());
        if (bucket.add(packed)) {
            counts[type.ordinal()]++;
        }
    }

    public void unregister(ServerLevel level, GooType type, BlockPos pos) {
        long packed = pos.m_121878_();
        long chunk = chunkKey(pos);
        Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = cells.get(type);
        LongOpenHashSet bucket = byChunk.get(chunk);
        if (bucket != null && bucket.remove(packed)) {
            counts[type.ordinal()]--;
            if (bucket.isEmpty()) {
                byChunk.remove(chunk);
            }
        }
        if (type == GooType.PRISMATIC) {
            forgetPrismatic(packed);
        }
    }

    public int trackedCount(GooType type) {
        return counts[type.ordinal()];
    }

    private int totalTracked() {
        int total = 0;
        for (int count : counts) {
            total += count;
        }
        return total;
    }

    // ----- Purges -----

    /** Removes every loaded tracked cell of one type and returns how many were removed. */
    public int purgeType(ServerLevel level, GooType type) {
        int removed = purge(level, type);
        if (type == GooType.PRISMATIC) {
            endSaturation(level);
        }
        return removed;
    }

    /** Removes every loaded tracked cell of every type and returns how many were removed. */
    public int catastrophicPurge(ServerLevel level) {
        int removed = 0;
        for (GooType type : GooType.values()) {
            removed += purge(level, type);
        }
        endSaturation(level);
        return removed;
    }

    private int purge(ServerLevel level, GooType type) {
        Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = cells.get(type);
        if (byChunk.isEmpty()) {
            return 0;
        }
        // Work on a copy: removing a block unregisters it from the live buckets.
        Long2ObjectOpenHashMap<long[]> snapshot = new Long2ObjectOpenHashMap<>(byChunk.size());
        for (Long2ObjectMap.Entry<LongOpenHashSet> entry : byChunk.long2ObjectEntrySet()) {
            snapshot.put(entry.getLongKey(), entry.getValue().toLongArray());
        }
        Block block = blockFor(type);
        int removed = 0;
        int marked = 0;
        for (Long2ObjectMap.Entry<long[]> entry : snapshot.long2ObjectEntrySet()) {
            for (long packed : entry.getValue()) {
                BlockPos pos = BlockPos.m_122022_(packed);
                if (!level.m_46805_(pos)) {
                    // The chunk unloaded without telling us; its cells are cleared when it loads.
                    markedChunks.computeIfAbsent(entry.getLongKey(), ignored -> new Long2ObjectOpenHashMap<>())
                            .put(packed, type);
                    marked++;
                    continue;
                }
                // A stale entry (the block changed without a removal callback) is only dropped.
                if (level.m_8055_(pos).m_60713_(block)) {
                    removeCell(level, type, pos);
                    removed++;
                }
            }
        }
        // Whatever is still listed is stale or unreachable; the type starts over empty.
        byChunk.clear();
        counts[type.ordinal()] = 0;
        if (type == GooType.PRISMATIC) {
            prismaticGrace.clear();
            preyAnswers.clear();
        }
        if (marked > 0) {
            GreyGooRedux.LOGGER.info("[goo] {} tracked {} cells in {} were unloaded during a purge; they are cleared when their chunks load.",
                    marked, type, level.m_46472_().m_135782_());
        }
        return removed;
    }

    /** Clears a cell: Prismatic puts back the water or lava it displaced, the rest leave air. */
    private static void removeCell(ServerLevel level, GooType type, BlockPos pos) {
        if (type == GooType.PRISMATIC) {
            PrismaticGooBlock.clearRestoringFluid(level, pos);
        } else {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private static Block blockFor(GooType type) {
        return switch (type) {
            case GREY -> ModBlocks.GREY_GOO.get();
            case VOID -> ModBlocks.VOID_GOO.get();
            case PRISMATIC -> ModBlocks.PRISMATIC_GOO.get();
            case WATER -> ModBlocks.WATER_GOO.get();
            case LAVA -> ModBlocks.LAVA_GOO.get();
        };
    }

    /** True when any tracked cell of any type sits in a loaded chunk (the failsafe's gate). */
    public boolean hasAnyLoadedGoo(ServerLevel level) {
        for (GooType type : GooType.values()) {
            if (anyLoaded(level, type)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyLoaded(ServerLevel level, GooType type) {
        for (long chunk : cells.get(type).keySet()) {
            ChunkPos pos = new ChunkPos(chunk);
            if (level.m_7232_(pos.f_45578_, pos.f_45579_)) {
                return true;
            }
        }
        return false;
    }

    // ----- Chunks -----

    /** Forgets the cells of an unloading chunk; their ticks re-register them when it loads. */
    public void unloadChunk(ChunkPos pos) {
        long chunk = pos.m_45588_();
        for (GooType type : GooType.values()) {
            LongOpenHashSet bucket = cells.get(type).remove(chunk);
            if (bucket == null) {
                continue;
            }
            counts[type.ordinal()] -= bucket.size();
            if (type == GooType.PRISMATIC) {
                for (long packed : bucket.toLongArray()) {
                    forgetPrismatic(packed);
                }
            }
        }
    }

    /** Clears goo a purge found in this chunk while it was unloaded, now that it has loaded. */
    public void sterilizeMarkedChunk(ServerLevel level, ChunkPos pos) {
        Long2ObjectOpenHashMap<GooType> marked = markedChunks.remove(pos.m_45588_());
        if (marked == null) {
            return;
        }
        int removed = 0;
        for (Long2ObjectMap.Entry<GooType> entry : marked.long2ObjectEntrySet()) {
            BlockPos cell = BlockPos.m_122022_(entry.getLongKey());
            if (!level.m_46805_(cell)) {
                // Loaded only partly; keep the rest for the next load of this chunk.
                markedChunks.computeIfAbsent(pos.m_45588_(), ignored -> new Long2ObjectOpenHashMap<>())
                        .put(entry.getLongKey(), entry.getValue());
                continue;
            }
            if (level.m_8055_(cell).m_60713_(blockFor(entry.getValue()))) {
                removeCell(level, entry.getValue(), cell);
                removed++;
            }
        }
        if (removed > 0) {
            GreyGooRedux.LOGGER.info("[goo] cleared {} purged cells from chunk {},{} in {} as it loaded.",
                    removed, pos.f_45578_, pos.f_45579_, level.m_46472_().m_135782_());
            GreyGooFlightRecorder.subsystem("goo", "sterilized", pos.m_45588_(), removed);
        }
    }

    // ----- Prismatic -----

    /**
     * Ends every Prismatic cell once nothing is left to hunt in this level and the cell's no-prey
     * lifetime has run out, all in one sweep rather than cell by cell as their ticks come round.
     */
    public void enforcePrismaticExtinction(ServerLevel level) {
        if (counts[GooType.PRISMATIC.ordinal()] == 0 || hasPreyLeft(level)) {
            return;
        }
        long now = level.m_46467_();
        long lifetime = GooConfig.PRISMATIC_NO_PREY_LIFETIME.get();
        Block prismatic = ModBlocks.PRISMATIC_GOO.get();
        // Collected first: clearing a cell unregisters it and may drop its bucket.
        LongArrayList tracked = new LongArrayList(counts[GooType.PRISMATIC.ordinal()]);
        for (LongOpenHashSet bucket : cells.get(GooType.PRISMATIC).values()) {
            tracked.addAll(bucket);
        }
        int ended = 0;
        for (long packed : tracked.toLongArray()) {
            BlockPos pos = BlockPos.m_122022_(packed);
            if (!level.m_46805_(pos) || now - effectivePrismaticGraceStart(level, pos) < lifetime) {
                continue;
            }
            if (level.m_8055_(pos).m_60713_(prismatic)) {
                PrismaticGooBlock.clearRestoringFluid(level, pos);
                ended++;
            } else {
                unregister(level, GooType.PRISMATIC, pos);
            }
        }
        if (ended > 0) {
            GreyGooFlightRecorder.subsystem("prismatic", "extinct", ended, counts[GooType.PRISMATIC.ordinal()]);
        }
    }

    /** Any tracked prey cell loaded, any swarm or any eye in this level. */
    private boolean hasPreyLeft(ServerLevel level) {
        for (GooType type : PREY_TYPES) {
            if (anyLoaded(level, type)) {
                return true;
            }
        }
        return !AetherialSwarmManager.activePositions(level, 1).isEmpty()
                || PredatorEyeManager.hasActiveInLevel(level);
    }

    /**
     * The game time this cell's no-prey lifetime counts from. A cell nobody recorded counts from
     * now, and that time is kept so it does not move on later calls.
     */
    public long effectivePrismaticGraceStart(ServerLevel level, BlockPos pos) {
        long packed = pos.m_121878_();
        if (prismaticGrace.containsKey(packed)) {
            return prismaticGrace.get(packed);
        }
        long now = level.m_46467_();
        prismaticGrace.put(packed, now);
        return now;
    }

    /** Tracks a Prismatic cell with the grace start of the action that made or reached it. */
    public void registerPrismaticWithGrace(ServerLevel level, BlockPos pos, long graceStart) {
        register(level, GooType.PRISMATIC, pos);
        prismaticGrace.put(pos.m_121878_(), graceStart);
    }

    /** Records that a Prismatic placement was refused at the population cap. */
    public void notePrismaticSaturated(ServerLevel level) {
        lastSaturatedTick = level.m_46467_();
        saturationRefusals++;
    }

    private void forgetPrismatic(long packed) {
        prismaticGrace.remove(packed);
        preyAnswers.remove(packed);
    }

    /**
     * The nearest prey for a Prismatic cell: a tracked Grey, Void, Water or Lava cell, a swarm
     * (the open spot next to it Prismatic can reach) or an eye. Each cell's answer is reused for
     * {@code refreshTicks} unless the goo cell it named is gone, since the swarm search is costly.
     */
    public Optional<BlockPos> nearestKnownPrey(ServerLevel level, BlockPos pos, int refreshTicks) {
        long now = level.m_46467_();
        long packed = pos.m_121878_();
        PreyAnswer answer = preyAnswers.get(packed);
        if (answer != null && now - answer.computedAt < Math.max(1, refreshTicks)
                && (answer.target == null || !answer.trackedCell || isTrackedPrey(answer.target))) {
            return Optional.ofNullable(answer.target);
        }
        answer = computeNearestPrey(level, pos, now);
        preyAnswers.put(packed, answer);
        return Optional.ofNullable(answer.target);
    }

    private PreyAnswer computeNearestPrey(ServerLevel level, BlockPos origin, long now) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (GooType type : PREY_TYPES) {
            for (Long2ObjectMap.Entry<LongOpenHashSet> entry : cells.get(type).long2ObjectEntrySet()) {
                ChunkPos chunk = new ChunkPos(entry.getLongKey());
                if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                    continue;
                }
                // Skip chunks whose nearest column is already farther than the best cell.
                double dx = gap(origin.m_123341_(), chunk.f_45578_ << 4);
                double dz = gap(origin.m_123343_(), chunk.f_45579_ << 4);
                if (dx * dx + dz * dz >= bestSq) {
                    continue;
                }
                for (long packed : entry.getValue()) {
                    BlockPos cell = BlockPos.m_122022_(packed);
                    double distanceSq = origin.m_123331_(cell);
                    if (distanceSq < bestSq) {
                        bestSq = distanceSq;
                        best = cell;
                    }
                }
            }
        }
        boolean trackedCell = best != null;
        // Only a swarm closer than the best cell is returned.
        Optional<BlockPos> swarm = AetherialSwarmManager.nearestActivePosition(level, origin, bestSq);
        if (swarm.isPresent()) {
            best = swarm.get();
            bestSq = origin.m_123331_(best);
            trackedCell = false;
        }
        if (PredatorEyeManager.hasActiveInLevel(level)) {
            BlockPos eye = PredatorEyeManager.nearestEye(level, origin, Math.sqrt(bestSq));
            if (eye != null && origin.m_123331_(eye) < bestSq) {
                best = eye;
                trackedCell = false;
            }
        }
        return new PreyAnswer(best, trackedCell, now);
    }

    /** Distance from a coordinate to the 16-wide chunk span starting at {@code min}. */
    private static double gap(int coordinate, int min) {
        if (coordinate < min) {
            return min - coordinate;
        }
        return Math.max(0, coordinate - (min + 15));
    }

    private boolean isTrackedPrey(BlockPos pos) {
        long chunk = chunkKey(pos);
        long packed = pos.m_121878_();
        for (GooType type : PREY_TYPES) {
            LongOpenHashSet bucket = cells.get(type).get(chunk);
            if (bucket != null && bucket.contains(packed)) {
                return true;
            }
        }
        return false;
    }

    // ----- Watchdogs -----

    /**
     * Runs every server tick with the previous tick's cost. Reports Prismatic saturation episodes
     * (start and end, in the log and the flight recorder) and notes slow ticks with this level's
     * goo population in the flight recorder, so a catastrophic dump shows what was loaded where.
     */
    public void evaluateWatchdogs(ServerLevel level, long tickNanos) {
        long now = level.m_46467_();
        if (lastSaturatedTick >= 0L) {
            if (saturatedSinceTick < 0L) {
                saturatedSinceTick = lastSaturatedTick;
                GreyGooRedux.LOGGER.warn("[goo] Prismatic Goo reached its population cap ({} cells) in {}; new Prismatic cells are refused until some clear.",
                        counts[GooType.PRISMATIC.ordinal()], level.m_46472_().m_135782_());
                GreyGooFlightRecorder.subsystem("prismatic", "saturated", counts[GooType.PRISMATIC.ordinal()], 0L);
            } else if (now - lastSaturatedTick >= SATURATION_QUIET_TICKS) {
                endSaturation(level);
            }
        }
        int total = totalTracked();
        if (tickNanos >= SLOW_TICK_NANOS && total > 0 && now - lastSlowTickReport >= SLOW_TICK_REPORT_SPACING) {
            lastSlowTickReport = now;
            GreyGooFlightRecorder.subsystem("goo", "slow_tick " + level.m_46472_().m_135782_(),
                    tickNanos / 1_000_000L, total);
        }
    }

    private void endSaturation(ServerLevel level) {
        if (saturatedSinceTick >= 0L) {
            long lasted = Math.max(0L, level.m_46467_() - saturatedSinceTick);
            GreyGooRedux.LOGGER.info("[goo] Prismatic Goo in {} is below its population cap again after {} ticks ({} placements refused).",
                    level.m_46472_().m_135782_(), lasted, saturationRefusals);
            GreyGooFlightRecorder.subsystem("prismatic", "saturation_end", lasted, saturationRefusals);
        }
        lastSaturatedTick = -1L;
        saturatedSinceTick = -1L;
        saturationRefusals = 0;
    }

    private static long chunkKey(BlockPos pos) {
        return ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** A Prismatic cell's last prey answer; {@code target} null means nothing was found. */
    private static final class PreyAnswer {
        final BlockPos target;
        /** The target is a tracked goo cell, so its removal can be seen before the refresh. */
        final boolean trackedCell;
        final long computedAt;

        PreyAnswer(BlockPos target, boolean trackedCell, long computedAt) {
            this.target = target;
            this.trackedCell = trackedCell;
            this.computedAt = computedAt;
        }
    }
}
