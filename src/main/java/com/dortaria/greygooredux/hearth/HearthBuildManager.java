package com.dortaria.greygooredux.hearth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;
import com.dortaria.greygooredux.goo.ModTags;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.terra.TerraChunkManager;
import com.dortaria.greygooredux.terra.TerraGooSafety;
import com.dortaria.greygooredux.terra.TerraSnapshot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Builds houses from the structure templates listed in {@code hearth/templates.json},
 * starting from a Hearth seed. Cells go in a few at a time per tick, layer by layer
 * from the bottom in a shuffled order, and a build resumes across saves. Once finished,
 * a house can be taken back down through {@link HearthUndo} while its offer lasts.
 *
 * <p>The Goo never overwrites what is not its own: before each block is written,
 * {@link #refused} checks the position again, and anything protected, any Grey Goo
 * Redux block, any block entity or unbreakable block, and any claimed position is
 * left as it is.
 */
public final class HearthBuildManager extends SavedData {

    private static final String DATA_NAME = "greygooredux_hearth_builds";
    private static final ResourceLocation MANIFEST =
            new ResourceLocation("greygooredux", "hearth/templates.json");

    /** A house wider than this refuses to build rather than eat the server. */
    private static final int MAX_HORIZONTAL_EXTENT = 256;
    /** Houses are not towers. */
    private static final int MAX_CELLS = 2_500_000;
    /**
     * Version of how a plan orders and omits cells. A build saved under another
     * version cannot resume safely: cursor N would select a different cell.
     */
    private static final int ORDER_VERSION = 3;
    /**
     * Upper bound on total tracked undo-state weight. Memory is capped by
     * forgetting the oldest undos.
     */
    private static final long MAX_UNDO_CELLS = 40_000_000L;

    /**
     * Consecutive deferrals behind something in the way before the cell is left
     * out of the house, so one cell cannot hold the whole job open.
     */
    private static final int MAX_DEFERRALS = 1200;

    private final Map<Integer, Build> builds = new LinkedHashMap<>();
    /** Built houses still offering a take-down, oldest first. */
    private final java.util.List<HearthUndo> undos = new java.util.ArrayList<>();
    private final Set<ResourceKey<Level>> shapeLogged = new HashSet<>();
    private int nextId = 1;
    private boolean replacingSeed;
    /** Ticks without progress before a build is abandoned. */
    private static final int MAX_STALL_TICKS = 2400;
    /** Ticks without progress before the stall is logged. */
    private static final int PROGRESS_EVERY_TICKS = 300;
    /** Most chunks a single build freezes for its undo. */
    private static final int MAX_SNAPSHOT_CHUNKS = 512;

    public static HearthBuildManager get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                HearthBuildManager::load, HearthBuildManager::new, DATA_NAME);
    }

    /** Starts a build from a seed already placed and lit at {@code seed}, choosing the template by weight. */
    public String beginBuild(ServerPlayer player, ServerLevel level, BlockPos seed) {
        return beginBuild(player, level, seed, null);
    }

    /**
     * Starts a build from a seed already placed and lit at {@code seed}.
     * Returns null on success, or a short player-facing reason it refused.
     *
     * <p>The template is drawn from the installed set by weight, unless
     * {@code chosen} names one the pack still has.
     */
    public String beginBuild(ServerPlayer player, ServerLevel level, BlockPos seed,
                             @Nullable ResourceLocation chosen) {
        // Checked before reading the manifest or resolving a plan, so refusing at the limit costs
        // nothing.
        if (builds.size() >= GooConfig.HEARTH_MAX_CONCURRENT_BUILDS.get()) {
            return "Too many Hearth builds are already under way. Wait for one to finish.";
        }
        var manifest = readManifest(level.m_7654_());
        if (manifest.isEmpty()) {
            return "No Hearth templates are installed. See data/greygooredux/hearth/templates.json.";
        }

        TemplateEntry pick = null;
        if (chosen != null) {
            for (TemplateEntry entry : manifest) {
                if (entry.id().equals(chosen)) { pick = entry; break; }
            }
            if (pick == null) {
                // The seed named something the pack no longer has.
                GreyGooRedux.LOGGER.warn("[hearth] seed named template {}, which the pack no"
                        + " longer has; choosing by weight instead", chosen);
            }
        }
        if (pick == null) {
            // readManifest never keeps a zero-weight entry and the list is not empty, so the
            // weight total is positive.
            pick = pickWeighted(manifest, level.f_46441_);
        }
        reportDimensionShape(level);

        Rotation rotation = GooConfig.HEARTH_FACE_THE_PLAYER.get()
                ? rotationFacing(player.m_6350_()) : Rotation.NONE;
        // Drawn once and saved with the build, so a resumed build reproduces the same per-layer
        // order.
        long shuffleSeed = level.f_46441_.m_188505_();
        Plan plan = resolve(level, pick.id, seed, rotation, shuffleSeed);
        if (plan == null) {
            return "The template " + pick.id + " could not be loaded, or has no blocks in it."
                    + " See the log.";
        }

        Bounds bounds = plan.bounds;
        // Only X and Z are capped here; height is checked against the dimension below.
        if (bounds.sizeX() > MAX_HORIZONTAL_EXTENT || bounds.sizeZ() > MAX_HORIZONTAL_EXTENT) {
            return "The template " + pick.id + " is " + bounds.sizeX() + " by " + bounds.sizeZ()
                    + " across, wider than the " + MAX_HORIZONTAL_EXTENT
                    + " blocks a build may cover.";
        }
        if (plan.size() > MAX_CELLS) {
            return "The template " + pick.id + " has " + plan.size()
                    + " blocks in it, more than the " + MAX_CELLS + " a single build may hold.";
        }
        // The house has to fit between the floor and the usable ceiling.
        if (bounds.sizeY() > usableHeight(level)) {
            return pick.name + " is " + bounds.sizeY() + " blocks tall and " + level.m_46472_().m_135782_()
                    + " only has " + usableHeight(level)
                    + (level.m_6042_().f_63856_() ? " below its ceiling." : ".");
        }

        // Chunks the zone covers that are not loaded. Without the Hearth chunk
        // window the build cannot reach them and is refused.
        var missing = new java.util.ArrayList<ChunkPos>();
        var remembered = new java.util.ArrayList<ChunkPos>();
        // Covers the zone's own chunks only; the Terra test below adds a one-chunk ring.
        for (ChunkPos chunk : bounds.chunks()) {
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) { missing.add(chunk); }
        }
        // Loaded chunks Terra governs, including a one-chunk ring around the zone.
        if (GooConfig.HEARTH_REFUSE_INSIDE_TERRA_ZONE.get()) {
            for (int cx = (bounds.minX >> 4) - 1; cx <= (bounds.maxX >> 4) + 1; cx++) {
                for (int cz = (bounds.minZ >> 4) - 1; cz <= (bounds.maxZ >> 4) + 1; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    if (level.m_7232_(cx, cz) && TerraChunkManager.governs(level, chunk)) {
                        remembered.add(chunk);
                    }
                }
            }
        }
        // Unloaded chunks are refused before Terra ground. With the chunk window on they do not
        // refuse the build.
        if (!missing.isEmpty() && !HearthChunkWindow.enabled()) {
            return "The Hearth Goo cannot see far enough to build " + pick.name
                    + " here yet. Move closer and try again.";
        }
        if (!remembered.isEmpty()) {
            return "Terra remembers this ground and would take the house apart again."
                    + " Build outside its zone.";
        }
        // Blocks the Hearth must not build over refuse the whole build rather
        // than being quietly worked around.
        BlockPos blocker = firstIrreplaceable(level, plan);
        if (blocker != null) {
            return "The Hearth Goo will not build over "
                    + level.m_8055_(blocker).m_60734_().m_49954_().getString()
                    + " at " + blocker.m_123341_() + ", " + blocker.m_123342_() + ", " + blocker.m_123343_() + ".";
        }
        // Builds must be at least two whole chunks apart; see sharesChunksWith.
        for (Build other : builds.values()) {
            if (other.dimension.equals(level.m_46472_()) && other.bounds.sharesChunksWith(bounds)) {
                return "Another Hearth build is already using this ground.";
            }
        }
        // A house still offering an undo, or still coming apart, keeps its ground.
        for (HearthUndo undo : undos) {
            if (undo.dimension.equals(level.m_46472_()) && undo.bounds.sharesChunksWith(bounds)) {
                return undo.started
                        ? "The Hearth Goo is still taking " + undo.name + " apart here."
                        : "The Hearth Goo still remembers " + undo.name + " here."
                          + " Take it down first, or wait for the offer to pass.";
            }
        }

        Build build = new Build(nextId++, level.m_46472_(), pick.id, pick.name, pick.author,
                seed, rotation, shuffleSeed, plan.size(), bounds, player.m_20148_());
        build.plan = plan;
        // The recorder exists only when undo is enabled.
        build.recorder = HearthUndo.windowTicks() > 0 ? new HearthUndo.Recorder(plan.size()) : null;
        build.window = HearthChunkWindow.enabled() ? new HearthChunkWindow(seed) : null;
        // Photograph what is already standing in every cell of the plan before a
        // single block is placed.
        if (build.recorder != null) {
            // Recorder steps are cursor steps, so each record pairs with the cell the build will
            // place at that step. Before and after are the same state because nothing has changed
            // yet.
            for (int step = 0; step < plan.size(); step++) {
                Cell cell = plan.cellAt(step);
                // Only cells already loaded; nothing is force-loaded for this.
                if (level.m_46805_(cell.pos)) {
                    BlockState was = level.m_8055_(cell.pos);
                    build.recorder.record(step, cell.pos, was, was);
                }
            }
        }
        // Registered only after every refusal check has passed; no refusal leaves anything behind.
        builds.put(build.id, build);
        m_77762_();
        GreyGooFlightRecorder.subsystem("hearth", "build_begin", build.id, plan.size());
        GreyGooFlightRecorder.subsystem("hearth", "build_origin", build.id, seed.m_121878_());
        GreyGooRedux.LOGGER.info("[hearth] build {} ({}) begins in {} at seed {}; zone x {}..{}"
                        + " y {}..{} z {}..{}; {} blocks to place, paced at {} a tick",
                build.id, pick.name, level.m_46472_().m_135782_(), seed.m_123344_(),
                bounds.minX, bounds.maxX, bounds.minY, bounds.maxY, bounds.minZ, bounds.maxZ,
                plan.solid, String.format(Locale.ROOT, "%.2f", paceFor(plan.solid)));
        StringBuilder opening = new StringBuilder("The Hearth Goo begins building ")
                .append(pick.name).append('.');
        // Tell the player when the house had to be slid up or down to fit the world.
        int slid = bounds.minY - plan.unslidMinY;
        // Only houses taller than 16 that moved more than 2 blocks are mentioned; smaller nudges
        // go unsaid.
        if (bounds.sizeY() > 16 && Math.abs(slid) > 2) {
            opening.append(slid < 0
                    ? " It is " + (-slid) + " blocks tall below you; it starts underground so its top fits the world."
                    : " It starts " + slid + " blocks above you to fit under the sky.");
        }
        player.m_213846_(Component.m_237113_("[Grey Goo Redux] " + opening));
        return null;
    }

    /** A seed removed mid-flight stops the build; what was built stays built. */
    public void onSeedRemoved(ServerLevel level, BlockPos pos) {
        if (replacingSeed) return;  // it is us finishing the job, not a player taking it back
        var it = builds.values().iterator();
        while (it.hasNext()) {
            Build build = it.next();
            if (build.dimension.equals(level.m_46472_()) && build.seed.equals(pos)) {
                // The force-loaded chunks are released here, because a removed build is never
                // ticked again.
                if (build.window != null) { build.window.releaseAll(level); build.window = null; }
                it.remove();
                m_77762_();
                GreyGooFlightRecorder.subsystem("hearth", "build_cancelled",
                        build.id, build.cursor);
                GreyGooRedux.LOGGER.info("[hearth] build {} ({}) cancelled at {} after {} of {}"
                                + " blocks: the seed was removed",
                        build.id, build.template, pos, build.cursor, build.expectedCount);
                notify(level.m_7654_(), build, "The Hearth Goo stops building " + build.name + ".");
                // Two builds cannot share a seed, since they cannot share chunks, so the first
                // match is the only one.
                return;
            }
        }
    }

    private void reportDimensionShape(ServerLevel level) {
        // Logged once per dimension for the life of this manager.
        if (!shapeLogged.add(level.m_46472_())) return;
        DimensionType type = level.m_6042_();
        GreyGooRedux.LOGGER.info("[hearth] {} builds between y {} and y {} ({} blocks){}",
                level.m_46472_().m_135782_(), level.m_141937_(), usableCeiling(level), usableHeight(level),
                type.f_63856_()
                        ? " -- it has a CEILING, so its logical height of " + type.f_63865_()
                          + " is used rather than its build height of " + type.f_156648_()
                        : "");
    }

    /**
     * The highest block a house may reach in this dimension: the top of the
     * build height, or, in a dimension with a ceiling, the top of its logical
     * height if that is lower.
     */
    private static int usableCeiling(ServerLevel level) {
        DimensionType type = level.m_6042_();
        int top = level.m_151558_() - 1;
        // The top of the logical height. It only matters in a dimension with a ceiling. Example: a
        // build top of 255 and a logical top of 127 give 127.
        int skyline = type.f_156647_() + type.f_63865_() - 1;
        return type.f_63856_() ? Math.min(top, skyline) : top;
    }

    /** Blocks available for a house in this dimension, bottom to the usable top. */
    private static int usableHeight(ServerLevel level) {
        // Example: a floor of 0 and a ceiling of 127 give 128 blocks.
        return usableCeiling(level) - level.m_141937_() + 1;
    }

    /**
     * Blocks a build places per tick, derived from the build duration the
     * config asks for and capped by the configured per-tick maximum. The
     * fraction is carried across ticks by the caller.
     */
    static double paceFor(int blocksToPlace) {
        // At least one second, so a zero in the config never divides by zero.
        double seconds = Math.max(1, GooConfig.HEARTH_BUILD_SECONDS.get());
        // Example: 6000 solid cells over 60 seconds is 6000 / 1200 = 5 blocks a tick.
        double perTick = blocksToPlace / (seconds * 20.0);
        int ceiling = Math.max(1, GooConfig.HEARTH_MAX_BLOCKS_PER_TICK.get());
        // The floor of 0.05 means at least one block every 20 ticks. The ceiling is never below 1.
        return Math.min(ceiling, Math.max(0.05, perTick));
    }

    // ------------------------------------------------------------------
    // Ticking.
    // ------------------------------------------------------------------

    public void tick(MinecraftServer server) {
        // Undos advance even when no build is running.
        tickUndos(server);
        if (builds.isEmpty()) return;
        // Iterates a copy so builds can be removed mid-loop. A build removed earlier in this tick
        // is skipped by the identity check.
        for (Build build : new java.util.ArrayList<>(builds.values())) {
            if (builds.get(build.id) != build) continue;   // cancelled out from under us
            if (tickOneContained(server, build)) {
                builds.remove(build.id);
                m_77762_();
            }
        }
    }

    /**
     * @return {@code true} when the build is finished and should be dropped. A
     *     build whose dimension is gone is finished; its template and seed can
     *     never be reached again.
     */
    private boolean tickOne(MinecraftServer server, Build build) {
        ServerLevel level = server.m_129880_(build.dimension);
        if (level == null) {
            GreyGooRedux.LOGGER.warn("[hearth] build {} dropped: dimension {} is gone",
                    build.id, build.dimension.m_135782_());
            return true;
        }
        // The plan is null only after a load. It is resolved again from the saved template, seed,
        // rotation and shuffle seed.
        if (build.plan == null) {
            build.plan = resolve(level, build.template, build.seed, build.rotation, build.shuffleSeed);
            // A different cell count means cursor N no longer names the same cell.
            if (build.plan == null || build.plan.size() != build.expectedCount) {
                // The cursor indexes a specific plan. If the template has changed
                // underneath a half-built house, every cell N now means something
                // different. Abandon rather than mis-build.
                GreyGooRedux.LOGGER.warn("[hearth] build {} abandoned: template {} now resolves to {}"
                                + " blocks, the build expected {}. The data pack changed under a"
                                + " half-built house.", build.id, build.template,
                        build.plan == null ? "no" : build.plan.size(), build.expectedCount);
                GreyGooFlightRecorder.subsystem("hearth", "build_abandoned",
                        build.id, build.cursor);
                return true;
            }
            // The window is not saved, so a resumed build gets a fresh one.
            if (build.window == null && HearthChunkWindow.enabled()) {
                build.window = new HearthChunkWindow(build.seed);
            }
        }
        // Runs before any placement this tick, so chunks already loaded are frozen before this
        // tick writes in them.
        ensureSnapshots(level, build);

        // Sweep loose item drops out of the zone once a second.
        if (++build.sweeps % 20 == 0) {
            build.dropsSwept += sweepDrops(level, build.bounds);
        }

        // The carry keeps the fraction. At 0.25 a tick, three ticks place nothing and the fourth
        // places one.
        build.carry += paceFor(build.plan.solid);
        int perTick = (int) build.carry;
        build.carry -= perTick;

        // Progress across all phases. A build that stops moving is reported,
        // and after long enough abandoned.
        int progress = build.cursor + build.verifyCursor
                + build.sweepPass * build.plan.size() + build.sweepCursor;
        boolean settling = build.sweepAfterTick > 0L
                && level.m_46467_() < build.sweepAfterTick;
        if (settling) {
            // Waiting for the settle period before the sweep is not a stall.
            build.stalledTicks = 0;
            build.reportedCursor = progress;
        } else if (progress == build.reportedCursor) {
            build.stalledTicks++;
            if (build.stalledTicks == PROGRESS_EVERY_TICKS) {
                // Clamped because the cursor equals size once the build phase is done.
                BlockPos at = build.plan.cellAt(Math.min(build.cursor, build.plan.size() - 1)).pos;
                GreyGooRedux.LOGGER.warn("[hearth] build {} ({}) has not moved for {}s at cell {}"
                                + " of {}, {} -- chunk {} loaded={} window holds {}",
                        build.id, build.name, PROGRESS_EVERY_TICKS / 20, build.cursor,
                        build.plan.size(), at, new ChunkPos(at), level.m_46805_(at),
                        build.window == null ? "(none)" : build.window.heldCount());
            }
            // Too long with no movement: give the build up rather than hold a slot.
            if (build.stalledTicks >= MAX_STALL_TICKS) {
                GreyGooRedux.LOGGER.warn("[hearth] build {} ({}) abandoned after {}s with no"
                                + " progress at cell {} of {}. What it placed stays.",
                        build.id, build.name, MAX_STALL_TICKS / 20,
                        build.cursor, build.plan.size());
                GreyGooFlightRecorder.subsystem("hearth", "build_stalled",
                        build.id, build.cursor);
                notify(server, build, "The Hearth Goo could not reach the rest of "
                        + build.name + ".");
                return true;
            }
        } else {
            // Say so once we are moving again, not just when we stop.
            if (build.reportedCursor >= 0 && build.stalledTicks >= PROGRESS_EVERY_TICKS) {
                GreyGooRedux.LOGGER.info("[hearth] build {} moving again at cell {} of {}",
                        build.id, build.cursor, build.plan.size());
            }
            build.stalledTicks = 0;
            build.reportedCursor = progress;
        }

        // Move along the cursor's order, wherever each permuted cell lands.
        int examineCeiling = Math.max(perTick * 64, 65_536);
        if (build.cursor < build.plan.size()) {
            int placed = 0;
            int examined = 0;
            while (placed < perTick && ++examined <= examineCeiling && build.cursor < build.plan.size()) {
                Outcome outcome = place(level, build, build.cursor, build.plan.cellAt(build.cursor));
                // An unloaded cell ends the tick without advancing the cursor, so it is tried
                // first next tick.
                if (outcome == Outcome.UNLOADED) break;
                // A blocked cell is stepped past. The verification pass and the sweep visit it
                // again.
                build.cursor++;
                // deferrals counts consecutive BLOCKED outcomes across cells. It resets on any
                // other outcome.
                if (outcome != Outcome.BLOCKED) build.deferrals = 0;
                if (outcome == Outcome.PLACED) placed++;
                m_77762_();
            }
            // Verification starts on the next tick even when the cursor has just reached the end.
            return false;
        }

        // Build complete; walk the whole plan again and put back any cell that
        // no longer holds the template's state.
        if (GooConfig.HEARTH_VERIFICATION_PASS.get() && build.verifyCursor < build.plan.size()) {
            int placed = 0;
            int examined = 0;
            // At least one placement a tick, so verification still moves at paces where perTick is
            // 0.
            while (placed < Math.max(1, perTick) && ++examined <= examineCeiling
                    && build.verifyCursor < build.plan.size()) {
                Cell cell = build.plan.cellAt(build.verifyCursor);
                if (!(build.window != null
                        ? build.window.ensure(level, cell.pos)
                        : level.m_46805_(cell.pos))) {
                    // Returns with verifyCursor unchanged, so this cell is examined first next
                    // tick.
                    return false;  // wait for terrain without burning the cursor
                }
                if (!level.m_8055_(cell.pos).equals(cell.state)) {
                    Outcome outcome = place(level, build, build.verifyCursor, cell);
                    if (outcome == Outcome.UNLOADED) return false;
                    if (outcome == Outcome.PLACED) placed++;
                } else {
                    // A cell already matching is still recorded, so the undo knows its state.
                    photograph(build, build.verifyCursor, cell.pos,
                            level.m_8055_(cell.pos), cell.state);
                }
                build.verifyCursor++;
                m_77762_();
            }
            if (build.verifyCursor < build.plan.size()) return false;   // continue next tick
        }

        // Then the final sweep, once the ground has had time to settle.
        if (!sweep(level, build)) return false;

        // Removed before finish runs; finish then adds the undo offer.
        builds.remove(build.id);
        m_77762_();
        finish(level, build);
        return true;
    }

    /**
     * Walks every cell of the plan once more and puts back any that is not the
     * template's state, after a configured settle period.
     *
     * <p>Falling blocks and item drops in the zone are cleared before each pass
     * and in each newly reached chunk. The sweep runs twice: the second pass
     * catches what settled during the first, and counts cells still occupied.
     *
     * @return {@code true} when both passes are done.
     */
    private boolean sweep(ServerLevel level, Build build) {
        long now = level.m_46467_();
        // Zero means the settle period has not been scheduled. Example: a settle of 100 at game
        // time 5000 waits until 5100. max(1, ...) keeps the wait at least one tick.
        if (build.sweepAfterTick == 0) {
            int settle = GooConfig.HEARTH_SETTLE_TICKS.get();
            build.sweepAfterTick = now + Math.max(1, settle);
            m_77762_();
            return false;
        }
        if (now < build.sweepAfterTick) return false;

        if (!build.sweepStarted) {
            // Clear the whole volume once before the pass places anything.
            build.sweepCleared += clearFallingDebris(level, build.bounds);
            build.sweepStarted = true;
            m_77762_();
        }

        int done = 0;
        int writes = 0;
        int budget = GooConfig.HEARTH_SWEEP_CELLS_PER_TICK.get();
        // Cells this tick found holding their template state, handed to the
        // sweep physics.
        var physics = new HearthSweepPhysics();
        try {
        // Two caps per tick: the configured number of cells examined, and 2048 writes.
        while (build.sweepCursor < build.plan.size() && done++ < budget && writes < 2048) {
            int step = build.sweepCursor;
            Cell cell = build.plan.cellAt(step);
            if (!(build.window != null ? build.window.ensure(level, cell.pos) : level.m_46805_(cell.pos))) {
                return false;
            }
            long chunk = new ChunkPos(cell.pos).m_45588_();
            // The first visit to a chunk clears debris in that chunk's slice of the zone. Example:
            // x = 37 gives chunk blocks 32..47, clipped to the zone's edges.
            if (build.sweepChunks.add(chunk)) {
                // First visit to this chunk in this pass: clear debris in the
                // part of the zone it covers.
                build.sweepCleared += clearFallingDebris(level,
                        new Bounds(Math.max(build.bounds.minX, (cell.pos.m_123341_() >> 4) << 4),
                                build.bounds.minY,
                                Math.max(build.bounds.minZ, (cell.pos.m_123343_() >> 4) << 4),
                                Math.min(build.bounds.maxX, ((cell.pos.m_123341_() >> 4) << 4) + 15),
                                build.bounds.maxY,
                                Math.min(build.bounds.maxZ, ((cell.pos.m_123343_() >> 4) << 4) + 15)));
            }

            // Quiet mode: a blocked cell is not deferred, and writes skip neighbour shape updates.
            Outcome outcome = place(level, build, step, cell, true);
            if (outcome == Outcome.UNLOADED) {
                return false;
            }
            build.sweepCursor++;
            if (outcome == Outcome.PLACED) {
                build.swept++;
                writes++;
            } else if (outcome == Outcome.BLOCKED && build.sweepPass == 1) {
                build.sweepOccupied++;
            }

            // Only a cell that really holds the template's own state is handed on.
            BlockState here = level.m_8055_(cell.pos);
            // Compared after the write, since a placement can still leave another state behind.
            if (here.equals(cell.state)) {
                physics.include(level, cell.pos, cell.state);
            }
        }
        } finally {
            // Runs on the early returns too, so nothing is held past this tick.
            physics.clear();
            m_77762_();
        }
        if (build.sweepCursor < build.plan.size()) {
            return false;
        }

        // The whole volume is cleared again at the end of each pass.
        build.sweepCleared += clearFallingDebris(level, build.bounds);

        if (build.sweepPass == 0) {
            // Go round once more to catch what settled during the first pass.
            build.sweepPass = 1;
            build.sweepCursor = 0;
            // Reset so the second pass also clears the whole volume before it writes anything.
            build.sweepStarted = false;
            build.sweepChunks.clear();
            return false;
        }

        GreyGooRedux.LOGGER.info("[hearth] build {} ({}): final sweep put {} stray cell(s)"
                        + " back in place and cleared {} falling block(s) or drop(s); {} cell(s)"
                        + " still occupied",
                build.id, build.name, build.swept, build.sweepCleared, build.sweepOccupied);
        GreyGooFlightRecorder.subsystem("hearth", "swept", build.id, build.swept);
        return true;
    }

    /** Removes the falling blocks and item drops inside {@code bounds}.
     * Returns the number removed. */
    private static int clearFallingDebris(ServerLevel level, Bounds bounds) {
        int cleared = 0;
        // The area is the zone's AABB, whose max corner is exclusive.
        for (Entity entity : level.m_6443_(Entity.class, bounds.aabb(),
                e -> e instanceof FallingBlockEntity || e instanceof ItemEntity)) {
            entity.m_146870_();
            cleared++;
        }

        return cleared;
    }

    // ------------------------------------------------------------------
    // Undo: taking a finished house back down.
    // ------------------------------------------------------------------

    /**
     * Starts the take-down of a finished house whose undo offer is still live
     * and which claims the new seed's position. Returns the message to show,
     * or null when no offer matched.
     */
    @Nullable
    public String tryUndo(ServerPlayer player, ServerLevel level, BlockPos seed) {
        // Newest first, so the most recent house claiming the seed is the one taken down.
        for (int i = undos.size() - 1; i >= 0; i--) {
            HearthUndo undo = undos.get(i);
            // A take-down already running is never started twice.
            if (undo.started || !undo.dimension.equals(level.m_46472_())) continue;
            if (!undo.claims(seed)) continue;

            undo.started = true;
            undo.startedAtTick = level.m_46467_();
            undo.watcher = player.m_20148_();
            m_77762_();
            GreyGooFlightRecorder.subsystem("hearth", "undo_begin", undo.buildId, undo.positions.length);
            GreyGooRedux.LOGGER.info("[hearth] undoing build {} ({}) in {}: a {}x{}x{} zone of {} cells"
                            + " to put back as it was",
                    undo.buildId, undo.name, level.m_46472_().m_135782_(), undo.bounds.sizeX(),
                    undo.bounds.sizeY(), undo.bounds.sizeZ(), undo.positions.length);
            return "The Hearth Goo takes " + undo.name + " back apart.";
        }
        return null;
    }

    /**
     * Drops the oldest undos until the tracked weight fits {@code ceiling}.
     * A running take-down is never dropped, nor the newest offer.
     */
    private void forgetOldestUndosBeyond(long ceiling) {
        long held = 0;
        for (HearthUndo undo : undos) held += undo.weight();
        for (int i = 0; i < undos.size() && held > ceiling; i++) {
            HearthUndo oldest = undos.get(i);
            // A running take-down is skipped, but its weight stays in held, so older ones may
            // still be dropped to make room.
            if (oldest.started) continue;
            // The last entry is always the newest offer.
            if (i == undos.size() - 1) break;   // never forget the one just completed
            long freed = oldest.weight();
            oldest.discardSnapshots();
            held -= freed;
            GreyGooFlightRecorder.subsystem("hearth", "undo_forgotten",
                    oldest.buildId, oldest.positions.length);
            undos.remove(i);
            // Steps back so the entry that slid into slot i is not skipped.
            i--;
        }
    }

    /** Hands back the chunks every pending undo holds. */
    public static void releaseAllUndoChunks(MinecraftServer server) {
        // Returns without acting when no saved data is found.
        HearthBuildManager manager = server.m_129783_().m_8895_().m_164858_(HearthBuildManager::load, DATA_NAME);
        if (manager == null) return;
        for (HearthUndo undo : manager.undos) {
            ServerLevel level = server.m_129880_(undo.dimension);
            if (level != null) undo.releaseChunks(level);
        }
    }

    /** Advances running take-downs, warns before an offer runs out, and ages
     * out offers nobody took. */
    private void tickUndos(MinecraftServer server) {
        if (undos.isEmpty()) return;
        int warning = HearthUndo.warningTicks();
        // Iterates a copy because finished, expired and faulted undos are removed mid-loop.
        for (HearthUndo undo : new java.util.ArrayList<>(undos)) {
            ServerLevel level = server.m_129880_(undo.dimension);
            if (level == null) {
                // The dimension is gone; the undo is dropped, and any chunks it
                // still held are reported.
                if (undo.holdsChunks()) {
                    GreyGooRedux.LOGGER.warn("[hearth] undo of build {} dropped with {} chunk(s)"
                                    + " still held: its dimension {} is gone",
                            undo.buildId, undo.heldChunkCount(), undo.dimension.m_135782_());
                }
                undos.remove(undo);
                continue;
            }
            long now = level.m_46467_();
            if (undo.started) {
                // Paced through the same carry as building.
                undo.carry += paceFor(undo.changed);
                int rate = (int) undo.carry;
                undo.carry -= rate;
                // Contained: an undo that throws must not stop the other undos.
                Boolean finished = tickUndoContained(level, undo, rate);
                if (finished == null) {            // faulted and abandoned
                    undos.remove(undo);
                    continue;
                }
                if (finished) {
                    undo.releaseChunks(level);
                    undo.discardSnapshots();
                    undo.recordFinished(level);
                    tell(server, undo.watcher != null ? undo.watcher : undo.owner,
                            "The Hearth Goo has taken " + undo.name
                                    + " back apart. The ground is as it was." + undo.exceptions());
                    undos.remove(undo);
                }
                continue;
            }
            // Warns once per offer, when the remaining time first falls inside the warning window.
            if (warning > 0 && !undo.warned && now >= undo.expiresAtTick - warning) {
                undo.warned = true;
                tell(server, undo.owner, "Last chance to undo " + undo.name + ": about "
                        + describe(Math.max(1, (int) ((undo.expiresAtTick - now) / 20))) + " left.");
            }
            if (now >= undo.expiresAtTick) {
                GreyGooFlightRecorder.subsystem("hearth", "undo_expired", undo.buildId, undo.positions.length);
                undo.releaseChunks(level);
                undo.discardSnapshots();
                undos.remove(undo);
            }
        }
    }

    /**
     * Runs one undo tick without letting a failure escape into the Hearth
     * ticker. Returns true = finished, false = continue later, null =
     * abandoned after a failure.
     */
    @Nullable
    private Boolean tickUndoContained(ServerLevel level, HearthUndo undo, int rate) {
        try {
            return undo.tick(level, rate);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            // JVM errors and thread death are rethrown, never contained.
            throw fatal;
        } catch (Throwable failure) {
            GreyGooRedux.LOGGER.error("[hearth] undo of build {} ({}) faulted and was"
                            + " abandoned; what it had put back stays", undo.buildId, undo.name,
                    failure);
            GreyGooFlightRecorder.subsystem("hearth", "undo_faulted", undo.buildId, undo.restored);
            try {
                undo.releaseChunks(level);
                undo.discardSnapshots();
            } catch (Exception alreadyFaulted) {
                // Preserve the original fault as the useful diagnostic.
            }
            tell(level.m_7654_(), undo.watcher != null ? undo.watcher : undo.owner,
                    "The Hearth Goo could not finish taking " + undo.name + " apart.");
            return null;
        }
    }

    public static boolean insideActiveZone(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        HearthBuildManager manager = get(server);
        for (Build build : manager.builds.values()) {
            if (build.dimension.equals(level.m_46472_()) && build.bounds.contains(pos)) return true;
        }
        for (HearthUndo undo : manager.undos) {
            if (undo.dimension.equals(level.m_46472_()) && undo.bounds.contains(pos)) return true;
        }
        return false;
    }

    /** A duration in seconds, in words. */
    private static String describe(int seconds) {
        // Examples: 180 reads "3 minutes", 90 reads "90 seconds", 60 reads "a minute".
        if (seconds >= 120 && seconds % 60 == 0) return (seconds / 60) + " minutes";
        if (seconds == 60) return "a minute";
        return seconds + " seconds";
    }

    private static void tell(MinecraftServer server, @Nullable UUID who, String text) {
        if (who == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(who);
        if (player != null) {
            player.m_213846_(Component.m_237113_("[Grey Goo Redux] " + text));
        }
    }

    /**
     * Ticks one build, containing any failure so it cannot take down the
     * other builds. A failed build is abandoned; its chunks are released on
     * every terminal path.
     */
    private boolean tickOneContained(MinecraftServer server, Build build) {
        boolean done;
        try {
            done = tickOne(server, build);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable failure) {
            GreyGooRedux.LOGGER.error("[hearth] build {} ({}) threw and is abandoned; what it"
                    + " had already placed stays", build.id, build.template, failure);
            GreyGooFlightRecorder.subsystem("hearth", "build_faulted", build.id, build.cursor);
            notify(server, build, "The Hearth Goo could not finish " + build.name + ".");
            done = true;
        }
        // Chunks are released on every terminal path: finished, abandoned or faulted.
        if (done) releaseChunks(server, build);
        return done;
    }

    /** Returns every build-force-loaded chunk on every terminal path. */
    private static void releaseChunks(MinecraftServer server, Build build) {
        if (build.window == null) return;
        ServerLevel level = server.m_129880_(build.dimension);
        if (level != null) build.window.releaseAll(level);
        build.window = null;
    }

    private enum Outcome { PLACED, SKIPPED, BLOCKED, UNLOADED }

    /** Records a cell's state before and after for the undo, when it is being recorded. */
    private static void photograph(Build build, int step, BlockPos pos,
                                   BlockState was, BlockState now) {
        if (build.recorder != null) build.recorder.record(step, pos, was, now);
    }

    /**
     * Freezes one chunk of the zone for the undo. Past the per-build limit, or
     * when the capture is refused or fails, the chunk is counted as unsnapshotted
     * and the undo falls back to the build's own record there.
     */
    private static void snapshotChunk(ServerLevel level, Build build, ChunkPos chunk) {
        if (build.recorder == null) return;
        long key = chunk.m_45588_();
        // Each chunk is decided once, as frozen or refused, and never retried.
        if (build.snapshots.containsKey(key) || build.refusedChunks.contains(key)) return;
        // Past 512 frozen chunks, every further chunk counts as unsnapshotted.
        if (build.snapshots.size() >= MAX_SNAPSHOT_CHUNKS) {
            build.refusedChunks.add(key);
            build.unsnapshotted++;
            return;
        }
        try {
            TerraSnapshot frozen = TerraSnapshot.capture(level,
                    level.m_6325_(chunk.f_45578_, chunk.f_45579_), build.seed,
                    Blocks.f_50016_.m_49966_());
            // A capture returning null counts the same as a failure.
            if (frozen == null) {
                build.refusedChunks.add(key);
                build.unsnapshotted++;
            } else {
                build.snapshots.put(key, frozen);
            }
        } catch (Exception e) {
            build.refusedChunks.add(key);
            build.unsnapshotted++;
            GreyGooRedux.LOGGER.warn("[hearth] build {}: could not freeze chunk {} for the undo",
                    build.id, chunk, e);
        }
    }

    /**
     * Freezes every loaded chunk of the zone, plus a one-chunk ring around it,
     * that has not been frozen or refused yet.
     */
    private static void ensureSnapshots(ServerLevel level, Build build) {
        if (build.recorder == null) return;
        Bounds b = build.bounds;
        for (int cx = (b.minX >> 4) - 1; cx <= (b.maxX >> 4) + 1; cx++) {
            for (int cz = (b.minZ >> 4) - 1; cz <= (b.maxZ >> 4) + 1; cz++) {
                long key = ChunkPos.m_45589_(cx, cz);
                if (build.snapshots.containsKey(key) || build.refusedChunks.contains(key)) continue;
                // Only loaded chunks are frozen. An unloaded chunk is not marked refused, so it is
                // tried again next tick.
                if (level.m_7232_(cx, cz)) snapshotChunk(level, build, new ChunkPos(cx, cz));
            }
        }
    }

    /**
     * Places one cell unless the template would be trampling something that is
     * not ours. Ownership is re-checked at the moment of placement, not when
     * the build was queued.
     *
     * <p>The seed's own cell skips the {@link #refused} check, though not the
     * gateway protection.
     */
    private Outcome place(ServerLevel level, Build build, int step, Cell cell) {
        return place(level, build, step, cell, false);
    }

    /**
     * Places one cell.
     *
     * @param quiet the sweep's pass: a cell held by something in the way is
     *     reported as blocked and never counted toward the deferral limit, and
     *     writes go in without neighbour shape updates.
     */
    private Outcome place(ServerLevel level, Build build, int step, Cell cell, boolean quiet) {
        BlockPos pos = cell.pos;
        // With a window the chunk may be brought in. Without one, only an already loaded cell goes
        // ahead.
        if (!(build.window != null ? build.window.ensure(level, pos) : level.m_46805_(pos))) return Outcome.UNLOADED;
        if (level.m_151570_(pos)) return Outcome.SKIPPED;
        BlockState current = level.m_8055_(pos);
        // Records the state found before any change, on every visit, including visits that end
        // refused or blocked.
        photograph(build, step, pos, current, current);
        if (current.equals(cell.state)) {
            // Already what the template wants.
            return Outcome.SKIPPED;
        }
        // The seed's own cell bypasses refused, so the template's cell there can replace the seed
        // block.
        boolean seedCell = pos.equals(build.seed);
        if (PredatorGatewayManager.protects(level, pos)
                || (!seedCell && refused(level, pos, current))) {
            // Refusals are counted once per position, not once per visit.
            if (build.refusedPositions.add(pos.m_121878_())) {
                build.refusedCells++;
                GreyGooFlightRecorder.subsystem("hearth", "cell_refused",
                        build.id, pos.m_121878_());
            }
            return Outcome.SKIPPED;
        }
        // Runs after the refusal checks, so entities are only cleared from cells the build will
        // actually write.
        if (occupied(level, pos, cell.state)) {
            if (quiet) {
                return Outcome.BLOCKED;
            }
            // Deferred: the cell is tried again once whatever is there moves.
            if (++build.deferrals < MAX_DEFERRALS) {
                return Outcome.BLOCKED;
            }
            // Given up on rather than waited on forever.
            build.blockedCells++;
            GreyGooFlightRecorder.subsystem("hearth", "cell_deferred_skipped",
                    build.id, pos.m_121878_());
            return Outcome.SKIPPED;
        }
        // Full updates for an ordinary placement; sweep writes and air go in
        // with clients notified but neighbour shape updates skipped (2 | 16).
        // replacingSeed keeps onSeedRemoved from cancelling the build when the
        // seed's own cell is written.
        replacingSeed = seedCell;
        try {
            // Example: stone placed by the build phase uses 3; air, or any sweep write, uses 18.
            int flags = (!quiet && !cell.state.m_60795_()) ? 3 : 18;
            // The cell counts as refused if the write is rejected, or if the cell holds a
            // different state afterwards.
            if (!level.m_7731_(pos, cell.state, flags)
                    || !level.m_8055_(pos).equals(cell.state)) {
                // The block did not take; count it as refused once.
                if (build.refusedPositions.add(pos.m_121878_())) {
                    build.refusedCells++;
                }
                return Outcome.SKIPPED;
            }
        } finally {
            replacingSeed = false;
        }
        // The second record pairs the original state with the template's state.
        photograph(build, step, pos, current, cell.state);
        if (cell.nbt != null) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                // Works on a copy so the plan's tag is never changed. x, y and z are rewritten to
                // the world position.
                CompoundTag data = cell.nbt.m_6426_();
                data.m_128405_("x", pos.m_123341_());
                data.m_128405_("y", pos.m_123342_());
                data.m_128405_("z", pos.m_123343_());
                // A loot container with a table but no seed gets one from this
                // world's random source, never from the template.
                if (blockEntity instanceof RandomizableContainerBlockEntity
                        && data.m_128441_("LootTable") && !data.m_128441_("LootTableSeed")) {
                    data.m_128356_("LootTableSeed", level.m_213780_().m_188505_());
                }
                try {
                    blockEntity.m_142466_(data);
                    blockEntity.m_6596_();
                } catch (Exception badTag) {
                    // The block stays; its contents are left empty. Logged
                    // once per build, then only counted.
                    build.faultedTags++;
                    if (build.faultedTags == 1) {
                        GreyGooRedux.LOGGER.warn("[hearth] build {} ({}): a {} at {} would not accept"
                                        + " its saved contents and was left empty. Further such"
                                        + " blocks in this house are counted, not logged.",
                                build.id, build.template, blockEntity.m_58903_(), pos, badTag);
                    }
                }
            }
        }
        return Outcome.PLACED;
    }

    /** The first loaded position the template would take that is not ours to take. */
    @Nullable
    private static BlockPos firstIrreplaceable(ServerLevel level, Plan plan) {
        for (int i = 0; i < plan.size(); i++) {
            // Walks slots in array order, not cursor order; the first hit found is the one
            // reported.
            BlockPos pos = BlockPos.m_122022_(plan.positions[i]);
            if (!level.m_46805_(pos)) continue;
            if (PredatorGatewayManager.protects(level, pos)) return pos;
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(ModTags.Blocks.HEARTH_REFUSES)) return pos;
        }
        return null;
    }

    /**
     * Whether the position must be left exactly as it stands: protected,
     * a Grey Goo Redux block, a block entity, unbreakable, or claimed.
     */
    private static boolean refused(ServerLevel level, BlockPos pos, BlockState current) {
        if (PredatorGatewayManager.protects(level, pos)) return true;
        if (TerraGooSafety.isReduxState(current)) return true;
        // Any existing block entity refuses the cell.
        if (level.m_7702_(pos) != null) return true;
        if (current.m_60800_(level, pos) < 0) return true;
        // A position under an extraplanar claim is not ours to build over.
        return ExtraplanarPortalManager.get(level.m_7654_()).isClaimedPosition(level, pos);
    }

    /**
     * How many entities the Goo has removed, server-wide since start, for
     * occupying a cell it was about to build. Not saved.
     */
    static int entitiesCleared;

    /**
     * Whether something the Goo must not remove occupies the cell. A block
     * with no collision shape is never occupied. Other entities in the way are
     * removed.
     */
    static boolean occupied(ServerLevel level, BlockPos pos, BlockState placing) {
        // A block with no collision shape never needs the cell empty.
        if (placing.m_60812_(level, pos).m_83281_()) {
            return false;
        }

        AABB box = new AABB(pos);
        boolean held = false;
        for (Entity e : level.m_45976_(Entity.class, box)) {
            if (!e.m_20191_().m_82381_(box)) continue;
            // These are neither counted as in the way nor removed.
            if (e instanceof PredatorEyeEntity || e instanceof AetherialSwarmEntity) continue;
            if (e instanceof ServerPlayer standing) {
                // A spectator is not in the way.
                if (!standing.m_5833_()) held = true;
                continue;
            }
            // A pet, or anything carrying one, is respected, not deleted.
            if (respected(e)) {
                held = true;
                continue;
            }
            // Everything else overlapping the cell is removed and counted.
            e.m_146870_();
            entitiesCleared++;
        }
        return held;
    }

    /**
     * Whether this entity is kept: a non-spectator player, anything with an
     * owner, or anything carrying such a passenger.
     */
    private static boolean respected(Entity e) {
        if (e instanceof ServerPlayer sp) {
            return !sp.m_5833_();
        }
        if (e instanceof OwnableEntity owned
                && owned.m_21805_() != null) {
            return true;
        }
        // Recurses through the whole passenger stack.
        for (Entity passenger : e.m_20197_()) {
            if (respected(passenger)) return true;
        }
        return false;
    }

    /**
     * Deletes dropped items in and just around the zone, except on protected
     * ground. Returns the number removed.
     */
    private static int sweepDrops(ServerLevel level, Bounds bounds) {
        // Reaches 2 blocks beyond the zone on each side and below it, and 18 above its top. The
        // max corner is exclusive, hence +3 and +19.
        AABB area = new AABB(bounds.minX - 2, bounds.minY - 2, bounds.minZ - 2,
                bounds.maxX + 3, bounds.maxY + 19, bounds.maxZ + 3);
        int swept = 0;
        for (ItemEntity item : level.m_45976_(ItemEntity.class, area)) {
            if (PredatorGatewayManager.protects(level, item.m_20183_())) continue;
            item.m_146870_();
            swept++;
        }
        return swept;
    }

    /**
     * Puts the template's entities back where the template put them, once the
     * house is finished. A decoration that fails to load is counted, never fatal.
     */
    private static void hangDecorations(ServerLevel level, Build build) {
        if (build.plan == null || build.plan.decorations.isEmpty()) return;
        int hung = 0;
        for (CompoundTag saved : build.plan.decorations) {
            try {
                CompoundTag data = saved.m_6426_();
                double x = data.m_128459_("HearthX");
                double y = data.m_128459_("HearthY");
                double z = data.m_128459_("HearthZ");
                // The position keys are removed before the entity is created, so they do not end
                // up in its data.
                data.m_128473_("HearthX");
                data.m_128473_("HearthY");
                data.m_128473_("HearthZ");
                // A decoration in an unloaded chunk is skipped for good.
                if (!level.m_46805_(BlockPos.m_274561_(x, y, z))) continue;

                Entity entity = EntityType.m_20642_(data, level).orElse(null);
                if (entity == null) continue;
                // Turned by the build's rotation so the entity faces the way the rotated house
                // does.
                float yaw = entity.m_7890_(build.rotation);
                entity.m_7678_(x, y, z, yaw, entity.m_146909_());
                if (level.m_7967_(entity)) hung++;
            } catch (Exception badDecoration) {
                build.faultedTags++;
            }
        }

        if (hung > 0) {
            GreyGooRedux.LOGGER.info("[hearth] build {} ({}): hung {} of {} decoration(s)",
                    build.id, build.name, hung, build.plan.decorations.size());
        }
    }

    /**
     * Whether a door opens to the outside: one block above the door's base, in
     * some horizontal direction, a straight run to the edge of the plan's
     * footprint meets no solid cell.
     */
    private static boolean leadsOutside(BlockPos door, Set<Long> solidCells,
                                        int minX, int maxX, int minZ, int maxZ) {
        // Tests one block above the door's base, the door's upper half.
        int y = door.m_123342_() + 1;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            int x = door.m_123341_() + facing.m_122429_();
            int z = door.m_123343_() + facing.m_122431_();
            boolean clear = true;
            // The run stays inside the footprint. Reaching its edge without meeting a solid cell
            // counts as outside.
            while (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                if (solidCells.contains(BlockPos.m_121882_(x, y, z))) {
                    clear = false;
                    break;
                }
                x += facing.m_122429_();
                z += facing.m_122431_();
            }
            if (clear) return true;
        }
        return false;
    }

    /**
     * Wraps up a finished build: clears the seed if it is still standing,
     * hangs decorations, sweeps drops, offers the undo and tells the player.
     */
    private void finish(ServerLevel level, Build build) {
        // If the Hearth Goo seed block is still standing, clear it.
        if (level.m_46805_(build.seed) && !PredatorGatewayManager.protects(level, build.seed)
                && level.m_8055_(build.seed).m_60713_(HearthRegistry.HEARTH_GOO.get())) {
            // Cleared only while the cell still holds the Hearth seed. replacingSeed keeps
            // onSeedRemoved from acting on this write.
            replacingSeed = true;
            try {
                level.m_7731_(build.seed, Blocks.f_50016_.m_49966_(), 18);
            } finally {
                replacingSeed = false;
            }
        }
        if (level.m_46805_(build.seed)) {
            level.m_8767_(ParticleTypes.f_123748_,
                    build.seed.m_123341_() + 0.5, build.seed.m_123342_() + 1.0, build.seed.m_123343_() + 0.5,
                    24, 1.5, 1.0, 1.5, 0.02);
            level.m_5594_(null, build.seed, SoundEvents.f_12504_,
                    SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        GreyGooFlightRecorder.subsystem("hearth", "build_end", build.id, build.expectedCount);
        hangDecorations(level, build);
        build.dropsSwept += sweepDrops(level, build.bounds);

        // entitiesCleared is server-wide, so it may include other builds' clearances.
        if (build.dropsSwept > 0 || entitiesCleared > 0) {
            GreyGooRedux.LOGGER.info("[hearth] build {} ({}): {} dropped item(s) deleted while"
                            + " it went up; {} entities cleared out of the way server-wide"
                            + " since start",
                    build.id, build.name, build.dropsSwept, entitiesCleared);
        }

        StringBuilder text = new StringBuilder("The Hearth Goo has built ").append(build.name).append('.');
        if (build.refusedCells > 0) {
            text.append(' ').append(build.refusedCells)
                    .append(build.refusedCells == 1 ? " block was left as it was" : " blocks were left as they were")
                    .append(": something there was not ours to replace.");
        }
        if (build.swept > 0) {
            text.append(" A final sweep made ").append(build.swept)
                    .append(build.swept == 1 ? " correction." : " corrections.");
        }
        if (build.sweepOccupied > 0) {
            text.append(' ').append(build.sweepOccupied)
                    .append(build.sweepOccupied == 1 ? " cell is" : " cells are")
                    .append(" still unfinished because you or a pet are in the way.");
        }
        if (build.faultedTags > 0) {
            text.append(' ').append(build.faultedTags)
                    .append(build.faultedTags == 1 ? " block was" : " blocks were")
                    .append(" left empty: what they were meant to hold was saved by a newer Minecraft.");
        }
        if (build.blockedCells > 0) {
            text.append(' ').append(build.blockedCells)
                    .append(build.blockedCells == 1 ? " block was" : " blocks were")
                    .append(" left out because somebody was standing there.");
        }
        if (build.author != null && !build.author.isEmpty()) {
            text.append(" The Goo remembers this pattern from the work of ")
                    .append(build.author).append('.');
        }
        // The recorder is null after a reload or when undo is off, so neither case offers an undo.
        HearthUndo undo = build.recorder == null ? null : build.recorder.finish(build.id,
                build.dimension, build.bounds, build.name, build.author, build.placer,
                level.m_46467_());
        build.recorder = null;
        if (undo != null) {
            // Attach everything we froze, and say plainly how many chunks we
            // could not freeze.
            undo.attachSnapshots(build.snapshots, build.unsnapshotted);
            if (build.unsnapshotted > 0) {
                GreyGooRedux.LOGGER.warn("[hearth] build {} ({}): {} chunk(s) of the zone could not"
                                + " be frozen -- a Goo was living in them, or they never loaded while the"
                                + " build ran. An undo will take the house down there from the build's own"
                                + " record, but cannot restore what the build changed indirectly in them.",
                        build.id, build.name, build.unsnapshotted);
                GreyGooFlightRecorder.subsystem("hearth", "undo_partial",
                        build.id, build.unsnapshotted);
            }
            undos.add(undo);
            // Runs after the add, so the newest offer is the one protected.
            forgetOldestUndosBeyond(MAX_UNDO_CELLS);
            GreyGooFlightRecorder.subsystem("hearth", "undo_offered", build.id, undo.positions.length);
            {
                int seconds = HearthUndo.windowSeconds();
                text.append(" Place another seed on it within ").append(describe(seconds))
                        .append(" to take it back down.");
            }
        } else if (build.resumed && HearthUndo.windowTicks() > 0) {
            // A build that lived through a reload has no record of what it
            // replaced, so it offers no undo.
            text.append(" It finished after a reload, so it cannot be taken back down.");
        }
        notify(level.m_7654_(), build, text.toString());
    }

    private static void notify(MinecraftServer server, Build build, String text) {
        if (build.placer == null) {
            return;
        }

        ServerPlayer player = server.m_6846_().m_11259_(build.placer);
        if (player != null) {
            player.m_213846_(Component.m_237113_("[Grey Goo Redux] " + text));
        }
    }

    // ------------------------------------------------------------------
    // The plan: template + seed -> cells in the cursor's order.
    // ------------------------------------------------------------------

    @Nullable
    static Plan resolve(ServerLevel level, ResourceLocation id, BlockPos seed, Rotation rotation,
                        long shuffleSeed) {
        Optional<StructureTemplate> loaded = level.m_215082_().m_230407_(id);
        if (loaded.isEmpty()) {
            GreyGooRedux.LOGGER.warn("[hearth] no structure template at {} (expected"
                    + " data/{}/structures/{}.nbt)", id, id.m_135827_(), id.m_135815_());
            return null;
        }

        // Read the template's saved NBT; only the first palette is used.
        CompoundTag tag = loaded.get().m_74618_(new CompoundTag());
        ListTag paletteTag;
        // Multi-palette templates keep a list of palette lists, and only the first is used.
        // Single-palette templates keep one list of compounds. An empty palettes list yields no
        // plan.
        if (tag.m_128425_("palettes", 9)) {
            ListTag palettes = tag.m_128437_("palettes", 9);
            if (palettes.isEmpty()) {
                return null;
            }
            paletteTag = palettes.m_128744_(0);
        } else {
            paletteTag = tag.m_128437_("palette", 10);
        }

        HolderGetter<Block> blocks = level.m_246945_(Registries.f_256747_);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            // Rotated once per palette entry, so every cell sharing an entry gets the same rotated
            // state.
            BlockState state = NbtUtils.m_247651_(blocks, paletteTag.m_128728_(i))
                    .m_60717_(rotation);

            // Never plant a Grey Goo Redux block from a template.
            if (TerraGooSafety.isReduxState(state)) {
                GreyGooRedux.LOGGER.error("[hearth] template {} contains {}, which is a Grey Goo"
                        + " Redux block. Refusing it.", id, state.m_60734_());
                // One such block refuses the whole template, not just that cell.
                return null;
            }
            palette.add(state);
        }

        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation);
        ListTag blockList = tag.m_128437_("blocks", 10);

        long[] rawPos = new long[blockList.size()];
        short[] rawState = new short[blockList.size()];
        Map<Integer, CompoundTag> rawNbt = new HashMap<>();
        int n = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // The lowest door, when anchoring at a door.
        BlockPos anchor = null;
        // Door positions and solid cells, used to pick a door that opens to the
        // outside. Without a door, the anchor falls back to the bottom of the plan.
        List<BlockPos> doors = new ArrayList<>();
        Set<Long> solidCells = new HashSet<>();
        boolean anchorAtDoor = GooConfig.HEARTH_ANCHOR_AT_DOOR.get();

        boolean clearInterior = GooConfig.HEARTH_CLEAR_INTERIOR.get();
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.m_128728_(i);
            ListTag pos = entry.m_128437_("pos", 3);
            int stateIndex = entry.m_128451_("state");
            // A state index outside the palette drops the cell without a word.
            if (stateIndex < 0 || stateIndex >= palette.size()) {
                continue;
            }
            BlockState state = palette.get(stateIndex);
            // Structure blocks describe the build and do not belong in it. Air is
            // kept only when the interior is to be cleared.
            if (state.m_60713_(Blocks.f_50454_)) {
                continue;
            }
            if (state.m_60795_() && !clearInterior) {
                continue;
            }

            // Rotated about the template origin. The result may be negative; the anchor offset
            // below absorbs that.
            BlockPos rotated = StructureTemplate.m_74563_(settings,
                    new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)));
            rawPos[n] = rotated.m_121878_();
            // Narrowed to short; cellAt reads it back unsigned.
            rawState[n] = (short) stateIndex;
            if (entry.m_128425_("nbt", 10)) {
                rawNbt.put(n, entry.m_128469_("nbt"));
            }
            n++;

            int x = rotated.m_123341_();
            int y = rotated.m_123342_();
            int z = rotated.m_123343_();
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            if (z < minZ) minZ = z;
            if (z > maxZ) maxZ = z;

            // Only non-air cells block a door's run to the outside.
            if (!state.m_60795_()) {
                solidCells.add(rotated.m_121878_());
            }
            if (anchorAtDoor && state.m_204336_(BlockTags.f_13103_)) {
                doors.add(rotated);
                // The lowest door so far wins. Between doors at the same height, the first one
                // read is kept.
                if (anchor == null || y < anchor.m_123342_()) {
                    anchor = rotated;
                }
            }
        }

        if (n == 0) {
            return null;
        }
        // With several doors, prefer the lowest one that leads outside; if none
        // does, keep the lowest door.
        if (anchorAtDoor && doors.size() > 1) {
            BlockPos best = null;
            for (BlockPos door : doors) {
                if (!leadsOutside(door, solidCells, minX, maxX, minZ, maxZ)) continue;
                if (best == null || door.m_123342_() < best.m_123342_()) best = door;
            }
            if (best != null) {
                anchor = best;
            }
        }
        if (anchor == null) {
            // Without a door anchor: under door anchoring, the middle of the minZ edge on the
            // bottom layer; otherwise the bottom centre. floorDiv rounds down for negative sums
            // too, so minX -3 and maxX 4 give 0.
            anchor = anchorAtDoor
                    ? new BlockPos(Math.floorDiv(minX + maxX, 2), minY, minZ)
                    : new BlockPos(Math.floorDiv(minX + maxX, 2), minY,
                                   Math.floorDiv(minZ + maxZ, 2));
        }

        // Chosen so that the anchor cell lands exactly on the seed.
        int originX = seed.m_123341_() - anchor.m_123341_();
        int originY = seed.m_123342_() - anchor.m_123342_();
        int originZ = seed.m_123343_() - anchor.m_123343_();

        // Slide the house down below the usable ceiling, then up above the
        // floor; the floor wins if both apply.
        int ceiling = usableCeiling(level);
        int floor = level.m_141937_();
        // Kept so beginBuild can tell the player how far the house was moved.
        int unslidMinY = minY + originY;
        // Example: ceiling 127 and an anchored top at 135 give an overshoot of 8, so the house
        // moves down 8. The floor check runs second, so a house taller than the world rests on the
        // floor and pokes over the top. beginBuild refuses such a house by height.
        int overshoot = (maxY + originY) - ceiling;
        if (overshoot > 0) {
            originY -= overshoot;
        }
        int undershoot = floor - (minY + originY);
        if (undershoot > 0) {
            originY += undershoot;
        }

        Bounds bounds = new Bounds(minX + originX, minY + originY, minZ + originZ,
                                   maxX + originX, maxY + originY, maxZ + originZ);
        int baseY = minY + originY;
        int layers = maxY - minY + 1;

        // First pass: translate every cell to its final position and count how
        // many land on each layer. The seed's own cell is set aside.
        int[] counts = new int[layers];
        int seedSlot = -1;

        long seedPacked = seed.m_121878_();
        for (int i = 0; i < n; i++) {
            long moved = BlockPos.m_121882_(BlockPos.m_121983_(rawPos[i]) + originX,
                    BlockPos.m_122008_(rawPos[i]) + originY,
                    BlockPos.m_122015_(rawPos[i]) + originZ);
            rawPos[i] = moved;
            // Only the first cell that lands exactly on the seed is set aside. Any later cell at
            // the same position goes into its layer as usual.
            if (moved == seedPacked && seedSlot < 0) {
                seedSlot = i;
            } else {
                // Y minus baseY is the layer index, 0..layers-1. baseY is the slid minimum, so
                // every cell falls inside the range.
                counts[BlockPos.m_122008_(moved) - baseY]++;
            }
        }

        // Prefix sums: layerStart[k] is the first slot of layer k. Counts 3, 0, 2 give 0, 3, 3,
        // with layerStart[layers] = 5.
        int[] layerStart = new int[layers + 1];
        int running = 0;
        for (int k = 0; k < layers; k++) {
            layerStart[k] = running;
            running += counts[k];
        }
        layerStart[layers] = running;

        // Second pass: bucket each cell into its layer in the final arrays.
        long[] positions = new long[seedSlot >= 0 ? running + 1 : running];
        short[] states = new short[positions.length];
        Map<Integer, CompoundTag> nbt = new HashMap<>();
        // A per-layer write head, cloned so that layerStart stays intact for slotAt. Cells keep
        // template order inside their layer; the shuffle is applied only when a step is read.
        int[] fill = layerStart.clone();
        for (int i = 0; i < n; i++) {
            if (i == seedSlot) {
                continue;
            }

            int slot = fill[BlockPos.m_122008_(rawPos[i]) - baseY]++;
            positions[slot] = rawPos[i];
            states[slot] = rawState[i];
            CompoundTag carried = rawNbt.get(i);
            if (carried != null) {
                // NBT is keyed by final slot, which is the key cellAt looks up.
                nbt.put(slot, carried);
            }
        }
        // The seed's cell goes after all the layered cells, so it is placed last.
        if (seedSlot >= 0) {
            int last = positions.length - 1;
            positions[last] = rawPos[seedSlot];
            states[last] = rawState[seedSlot];
            CompoundTag carried = rawNbt.get(seedSlot);
            if (carried != null) {
                nbt.put(last, carried);
            }
        }

        // Counts non-air cells. Pacing and the start log use this count rather than size(), so air
        // kept for a cleared interior does not slow the build's pace.
        int solid = 0;
        for (int i = 0; i < states.length; i++) {
            if (!palette.get(states[i]).m_60795_()) {
                solid++;
            }
        }
        Plan plan = new Plan(positions, states, palette.toArray(new BlockState[0]), nbt,
                layerStart, shuffleSeed, bounds, solid, unslidMinY, seedSlot >= 0);

        // The template's entities, rotated and shifted into world coordinates,
        // hung once the house is finished.
        ListTag decorations = tag.m_128437_("entities", 10);
        for (int i = 0; i < decorations.size(); i++) {
            CompoundTag entry = decorations.m_128728_(i);
            if (!entry.m_128425_("nbt", 10)) {
                continue;
            }
            // Entity positions are three doubles; any other length skips the entity.
            ListTag where = entry.m_128437_("pos", 6);
            if (where.size() != 3) continue;

            // Turned about the same template origin as the blocks and shifted by the same origin,
            // so decorations line up with the rotated blocks.
            Vec3 local = StructureTemplate.m_74578_(
                    new Vec3(where.m_128772_(0), where.m_128772_(1), where.m_128772_(2)),
                    Mirror.NONE, rotation, BlockPos.f_121853_);

            CompoundTag carried = entry.m_128469_("nbt").m_6426_();
            // Drop the saved UUID so each hung entity gets a fresh one.
            carried.m_128473_("UUID");
            carried.m_128347_("HearthX", local.f_82479_ + originX);
            carried.m_128347_("HearthY", local.f_82480_ + originY);
            carried.m_128347_("HearthZ", local.f_82481_ + originZ);
            // Added after the Plan is built; the list is only filled here.
            plan.decorations.add(carried);
        }

        return plan;
    }

    /** The rotation that turns the template's north toward the player, for a horizontal facing. */
    static Rotation rotationFacing(Direction facing) {
        // Horizontal facings are reversed; anything else keeps north.
        Direction want = facing.m_122434_().m_122479_() ? facing.m_122424_() : Direction.NORTH;
        for (Rotation rotation : Rotation.values()) {
            if (rotation.m_55954_(Direction.NORTH) == want) {
                return rotation;
            }
        }

        return Rotation.NONE;
    }

    // ------------------------------------------------------------------
    // Template manifest.
    // ------------------------------------------------------------------

    /**
     * One installed template: where to find it, what to call it, and how often
     * the Goo picks it.
     *
     * @param author who made the build; null when the manifest names nobody
     */
    record TemplateEntry(ResourceLocation id, String name, int weight,
                         @Nullable String author) {
    }

    /** The installed templates, for callers outside the build machinery. */
    static List<TemplateEntry> templates(MinecraftServer server) {
        return readManifest(server);
    }

    private static List<TemplateEntry> readManifest(MinecraftServer server) {
        List<TemplateEntry> entries = new ArrayList<>();
        Optional<Resource> resource = server.m_177941_().m_213713_(MANIFEST);
        if (resource.isEmpty()) {
            GreyGooRedux.LOGGER.warn("[hearth] no manifest at data/{}/{}", MANIFEST.m_135827_(),
                    MANIFEST.m_135815_());
            return entries;
        }
        try (InputStream in = resource.get().m_215507_()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonArray list = root.getAsJsonArray("templates");
            if (list == null) {
                return entries;
            }
            for (var element : list) {
                JsonObject entry = element.getAsJsonObject();
                ResourceLocation id = new ResourceLocation(entry.get("id").getAsString());
                String name = entry.has("name") ? entry.get("name").getAsString() : id.m_135815_();
                // A negative weight becomes 0, and zero-weight entries are left out.
                int weight = entry.has("weight") ? Math.max(0, entry.get("weight").getAsInt()) : 1;
                // Optional: a template with no author is credited to nobody.
                String author = entry.has("author") ? entry.get("author").getAsString().trim() : "";
                if (weight > 0) {
                    entries.add(new TemplateEntry(id, name, weight, author.isEmpty() ? null : author));
                }
            }
        } catch (Exception e) {
            GreyGooRedux.LOGGER.error("[hearth] the manifest could not be read", e);
            // One malformed entry discards the whole list, so beginBuild reports no templates
            // installed.
            entries.clear();
        }
        return entries;
    }

    private static TemplateEntry pickWeighted(List<TemplateEntry> entries, RandomSource random) {
        int total = 0;
        for (TemplateEntry entry : entries) {
            total += entry.weight;
        }
        // Example: weights 3 and 1 give a roll of 0..3. Rolls 0 to 2 pick the first entry and 3
        // picks the second.
        int roll = random.m_188503_(total);
        for (TemplateEntry entry : entries) {
            roll -= entry.weight;
            if (roll < 0) {
                return entry;
            }
        }

        // The loop returns before this whenever total is the true sum of the weights.
        return entries.get(entries.size() - 1);
    }

    public static HearthBuildManager load(CompoundTag tag) {
        HearthBuildManager manager = new HearthBuildManager();
        // A missing NextId reads as 0 and becomes 1.
        manager.nextId = Math.max(1, tag.m_128451_("NextId"));
        ListTag list = tag.m_128437_("Builds", 10);
        for (int i = 0; i < list.size(); i++) {
            Build build = Build.load(list.m_128728_(i));
            if (build != null) {
                manager.builds.put(build.id, build);
            }
        }
        return manager;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("NextId", nextId);
        ListTag list = new ListTag();
        for (Build build : builds.values()) {
            list.add(build.save());
        }
        tag.m_128365_("Builds", list);
        return tag;
    }

    // ------------------------------------------------------------------

    /**
     * A minimal axis-aligned block region, inclusive on both ends: the volume
     * a build owns.
     */
    static final class Bounds {
        final int minX;
        final int minY;
        final int minZ;
        final int maxX;
        final int maxY;
        final int maxZ;

        Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        int sizeX() {
            return maxX - minX + 1;
        }

        int sizeY() {
            return maxY - minY + 1;
        }

        int sizeZ() {
            return maxZ - minZ + 1;
        }

        boolean contains(BlockPos pos) {
            return pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                    && pos.m_123342_() >= minY && pos.m_123342_() <= maxY
                    && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
        }

        boolean intersects(Bounds o) {
            return minX <= o.maxX && maxX >= o.minX
                    && minY <= o.maxY && maxY >= o.minY
                    && minZ <= o.maxZ && maxZ >= o.minZ;
        }

        /** Whether the two volumes' horizontal chunk ranges, each widened by
         * one chunk, overlap: this is how builds are kept apart. */
        boolean sharesChunksWith(Bounds o) {
            int ring = 1;
            // Each side is widened by a chunk. Example: A ending in chunk 5 and B starting in
            // chunk 7 give 6 >= 6, so they share. With B starting in chunk 8 they do not.
            return (minX >> 4) - ring <= (o.maxX >> 4) + ring
                    && (maxX >> 4) + ring >= (o.minX >> 4) - ring
                    && (minZ >> 4) - ring <= (o.maxZ >> 4) + ring
                    && (maxZ >> 4) + ring >= (o.minZ >> 4) - ring;
        }

        /** Every chunk the volume touches. */
        List<ChunkPos> chunks() {
            List<ChunkPos> out = new ArrayList<>();
            for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
                for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                    out.add(new ChunkPos(cx, cz));
                }
            }
            return out;
        }

        /** The volume as an AABB (max is exclusive). */
        AABB aabb() {
            // Adds 1 to each max because an AABB's max is exclusive while Bounds is inclusive.
            return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        }

        int[] toArray() {
            return new int[]{minX, minY, minZ, maxX, maxY, maxZ};
        }

        static Bounds fromArray(int[] a) {
            // A wrong length gives max below min: a volume that contains nothing and has sizes of
            // 0.
            return a.length == 6
                    ? new Bounds(a[0], a[1], a[2], a[3], a[4], a[5])
                    : new Bounds(0, 0, 0, -1, -1, -1);
        }
    }

    record Cell(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    /**
     * The template resolved against one seed: a rotated plan whose cells are
     * grouped by layer from the bottom up, with the seed's own cell last.
     */
    static final class Plan {
        final long[] positions;
        final short[] paletteIndex;
        final BlockState[] palette;
        final Map<Integer, CompoundTag> nbt;
        /** {@code layerStart[y - bounds.minY]} is the first slot whose final Y
         * is that value; {@code layerStart[sizeY]} is the exclusive end. */
        final int[] layerStart;
        /** Seeds the per-layer scramble. Saved, so a resumed build continues the
         * exact order it started. */
        final long shuffleSeed;
        final boolean hasSeedCell;
        final Bounds bounds;
        /** How many cells are not air. */
        final int solid;
        /** The plan's lowest Y before it was slid to fit the world. */
        final int unslidMinY;
        /**
         * The template's entities, positions already rotated and shifted into
         * world coordinates.
         */
        final List<CompoundTag> decorations = new ArrayList<>();

        Plan(long[] positions, short[] paletteIndex, BlockState[] palette,
             Map<Integer, CompoundTag> nbt, int[] layerStart, long shuffleSeed,
             Bounds bounds, int solid, int unslidMinY, boolean hasSeedCell) {
            this.positions = positions;
            this.paletteIndex = paletteIndex;
            this.palette = palette;
            this.nbt = nbt;
            this.solid = solid;
            this.unslidMinY = unslidMinY;
            this.layerStart = layerStart;
            this.shuffleSeed = shuffleSeed;
            this.hasSeedCell = hasSeedCell;
            this.bounds = bounds;
        }

        int size() {
            return positions.length;
        }

        /** The array slot delivered at one cursor step. The final step belongs
         * to the seed when it exists; all earlier steps live in exactly one
         * layer, and the cursor indexes within that layer's shuffled order. */
        int slotAt(int step) {
            // The seed's cell, when there is one, is always the last slot and the last step,
            // outside every layer.
            int layered = positions.length - (hasSeedCell ? 1 : 0);
            if (hasSeedCell && step >= layered) {
                return positions.length - 1;
            }
            // Binary search for the last layer whose start is at or below step. An empty layer
            // shares its start with the next layer, so the search passes over it. Example: counts
            // 3, 0, 2 give layerStart 0, 3, 3, 5; step 4 lands in layer 2, with start 3 and span
            // 2.
            int lo = 0;
            int hi = layerStart.length - 2;
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (layerStart[mid] <= step) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            int start = layerStart[lo];
            int span = layerStart[lo + 1] - start;
            // Each layer is shuffled with its own key. The order inside a layer is scattered, but
            // every cell of a lower layer still comes before any cell of a higher one.
            return start + permute(step - start, span,
                    shuffleSeed + lo * 0x9E3779B97F4A7C15L);
        }

        Cell cellAt(int step) {
            int slot = slotAt(step);
            // The & 0xFFFF reads the stored short back as unsigned, so palette indexes up to 65535
            // survive the narrowing done in resolve.
            return new Cell(BlockPos.m_122022_(positions[slot]),
                    palette[paletteIndex[slot] & 0xFFFF], nbt.get(slot));
        }
    }

    /**
     * The {@code index}-th element of a permutation of {@code 0..n-1},
     * computed on the spot by cycle-walking a four-round Feistel network over
     * the enclosing even power of two.
     */
    static int permute(int index, int n, long key) {
        // Maps each index in 0..n-1 to a distinct slot in 0..n-1 without storing the order. A
        // cursor saved as a plain int therefore picks the same cell after a reload, as long as n
        // and key are unchanged. An n of 0 or 1 has only one possible answer.
        if (n <= 1) {
            return 0;
        }
        // Rounds the domain up to an even number of bits so it splits into two equal halves. For n
        // = 5, n-1 = 4 needs 3 bits, which is raised to 4. The network then works on 0..15, with
        // 2-bit halves and a mask of 3.
        int bits = 32 - Integer.numberOfLeadingZeros(n - 1);
        if ((bits & 1) == 1) {
            bits++;
        }
        int half = bits >>> 1;
        int mask = (1 << half) - 1;
        int x = index;
        // Each four-round pass is a bijection on the whole power-of-two domain. Walking again from
        // an out-of-range value therefore always reaches one below n, and no two indexes end on
        // the same result.
        do {
            int l = (x >>> half) & mask;
            int r = x & mask;
            for (int round = 0; round < 4; round++) {
                // Each round swaps the halves and xors one half with a keyed mix of the other.
                // That can be undone round by round, so the pass is a permutation whatever
                // scramble returns.
                int next = (l ^ (int) (scramble(r, round, key) & mask)) & mask;
                l = r;
                r = next;
            }
            x = (l << half) | r;
        } while (x >= n);
        return x;
    }

    /**
     * A deterministic mix of value, round and key; only the bits under the mask are used. Any
     * change here reorders every plan, so saved builds would resume on different cells unless
     * ORDER_VERSION changes with it.
     */
    private static long scramble(int value, int round, long key) {
        long z = key + round * 0x9E3779B97F4A7C15L + (value & 0xFFFFFFFFL) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * One build in progress. Only what is needed to resume is saved; the plan
     * is resolved again from the template on the first tick after a load.
     */
    static final class Build {
        final int id;
        final ResourceKey<Level> dimension;
        final ResourceLocation template;
        final String name;
        @Nullable
        final String author;
        final BlockPos seed;
        final Rotation rotation;
        final long shuffleSeed;
        final int expectedCount;
        final Bounds bounds;
        @Nullable
        final UUID placer;

        /** Next position in the build order (build phase only). */
        int cursor;
        /** Scan position of the post-build verification pass. */
        int verifyCursor;
        /**
         * Consecutive placements deferred behind something in the way; reset by
         * any outcome other than a deferral. Not saved.
         */
        int deferrals;
        /** Fractional blocks carried over to the next tick; see {@link #paceFor}. */
        double carry;
        /** Chunks of the zone frozen for the undo, keyed by chunk. */
        final Map<Long, TerraSnapshot> snapshots = new LinkedHashMap<>();
        final Set<Long> refusedChunks = new HashSet<>();
        /** Chunks we could not freeze. An undo over them is partial, and says so. */
        int unsnapshotted;
        /** Block entities and decorations that would not load from their saved form. */
        int faultedTags;
        /** Cells of the finished house we did not place, for something there
         * could not be replaced. */
        int refusedCells;
        /** Cells left out after too many deferrals behind something in the way. */
        int blockedCells;
        /**
         * Distinct positions refused, so {@link #refusedCells} increments once
         * per position rather than once per visit.
         */
        final Set<Long> refusedPositions = new HashSet<>();
        /** The build was loaded from a save rather than started in this session. */
        boolean resumed;
        /** Position and pass (0 or 1) of the final sweep. */
        int sweepCursor;
        int sweepPass;
        /** Whether the current pass cleared its volume before placing. */
        boolean sweepStarted;
        /** Chunks whose falling entities have already been cleared in the current sweep pass. */
        final Set<Long> sweepChunks = new HashSet<>();
        /** Game time the sweep waits for; 0 until the settle period is set. */
        long sweepAfterTick;
        int swept;
        int sweepCleared;
        int sweepOccupied;
        /** Resolved once, on the first tick after a load. */
        @Nullable
        Plan plan;
        /**
         * What the build found at every position it touched, for the undo.
         * NOT saved: a build that lived through a reload offers no undo.
         */
        @Nullable
        HearthUndo.Recorder recorder;
        /**
         * The chunk window that force-loads what the build needs. Null when
         * {@link HearthChunkWindow#enabled} is false. Not saved.
         */
        @Nullable
        HearthChunkWindow window;
        /** Ticks without progress, counted only by {@link #tickOne}. Not saved. */
        int stalledTicks;
        /** The progress the watchdog last saw. */
        int reportedCursor = -1;
        /** Ticks since the build was taken up, for pacing the drop sweep. */
        int sweeps;
        /** Items the Goo deleted to keep them out of the way while it built.
         * Only logged, never saved. */
        int dropsSwept;

        Build(int id, ResourceKey<Level> dimension, ResourceLocation template, String name,
              @Nullable String author, BlockPos seed, Rotation rotation, long shuffleSeed,
              int expectedCount, Bounds bounds, @Nullable UUID placer) {
            this.id = id;
            this.dimension = dimension;
            this.template = template;
            this.name = name;
            this.author = author;
            this.seed = seed;
            this.rotation = rotation;
            this.shuffleSeed = shuffleSeed;
            this.expectedCount = expectedCount;
            this.bounds = bounds;
            this.placer = placer;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Id", id);
            tag.m_128359_("Dimension", dimension.m_135782_().toString());
            tag.m_128359_("Template", template.toString());
            tag.m_128359_("Name", name);
            // Lets load() abandon builds whose cell numbers now mean different places.
            tag.m_128405_("Order", ORDER_VERSION);
            if (author != null) {
                tag.m_128359_("Author", author);
            }
            tag.m_128356_("Seed", seed.m_121878_());
            tag.m_128405_("Rotation", rotation.ordinal());
            tag.m_128356_("ShuffleSeed", shuffleSeed);
            tag.m_128405_("Expected", expectedCount);
            tag.m_128385_("Bounds", bounds.toArray());
            if (placer != null) {
                tag.m_128362_("Placer", placer);
            }
            tag.m_128405_("Cursor", cursor);
            tag.m_128405_("VerifyCursor", verifyCursor);
            tag.m_128405_("SweepCursor", sweepCursor);
            tag.m_128405_("SweepPass", sweepPass);
            tag.m_128379_("SweepStarted", sweepStarted);
            tag.m_128356_("SweepAfter", sweepAfterTick);
            tag.m_128405_("Swept", swept);
            tag.m_128405_("SweepCleared", sweepCleared);
            tag.m_128405_("SweepOccupied", sweepOccupied);
            tag.m_128405_("Refused", refusedCells);
            // Refused positions are saved so that refusedCells does not count the same position
            // twice after a reload.
            tag.m_128388_("RefusedPositions",
                    refusedPositions.stream().mapToLong(Long::longValue).toArray());
            tag.m_128405_("Blocked", blockedCells);
            return tag;
        }

        @Nullable
        static Build load(CompoundTag tag) {
            ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            ResourceLocation template = ResourceLocation.m_135820_(tag.m_128461_("Template"));
            if (dim == null || template == null) {
                return null;
            }
            // Builds saved with an order other than v2 or the current one cannot
            // resume: their cursor would select different cells. The part already
            // built is left untouched.
            int order = tag.m_128451_("Order");
            // A tag with no Order reads as 0 and is abandoned.
            if (order != 2 && order != ORDER_VERSION) {
                GreyGooRedux.LOGGER.warn("[hearth] build {} was saved with cell order v{},"
                                + " this is v{}; abandoning it. The part already built stays.",
                        tag.m_128451_("Id"), order, ORDER_VERSION);
                return null;
            }
            int rotationIndex = tag.m_128451_("Rotation");
            Rotation[] rotations = Rotation.values();
            // An out-of-range index falls back to NONE.
            Rotation rotation = rotationIndex >= 0 && rotationIndex < rotations.length
                    ? rotations[rotationIndex] : Rotation.NONE;

            Build build = new Build(tag.m_128451_("Id"),
                    ResourceKey.m_135785_(Registries.f_256858_, dim), template,
                    tag.m_128461_("Name"), tag.m_128461_("Author").isEmpty() ? null : tag.m_128461_("Author"),
                    BlockPos.m_122022_(tag.m_128454_("Seed")), rotation, tag.m_128454_("ShuffleSeed"),
                    tag.m_128451_("Expected"), Bounds.fromArray(tag.m_128465_("Bounds")),
                    tag.m_128403_("Placer") ? tag.m_128342_("Placer") : null);
            // Cursors are clamped to 0..expectedCount. A size mismatch is caught later, when the
            // plan is resolved.
            build.cursor = Math.max(0, Math.min(build.expectedCount, tag.m_128451_("Cursor")));
            build.verifyCursor = Math.max(0, Math.min(build.expectedCount, tag.m_128451_("VerifyCursor")));
            build.sweepCursor = Math.max(0, Math.min(build.expectedCount, tag.m_128451_("SweepCursor")));
            build.sweepPass = Math.max(0, Math.min(1, tag.m_128451_("SweepPass")));
            build.sweepStarted = tag.m_128471_("SweepStarted");
            build.sweepAfterTick = tag.m_128454_("SweepAfter");
            if (order == 2) {
                // A v2 build keeps its cursors but reruns the final sweep from
                // its beginning.
                build.sweepCursor = 0;
                build.sweepPass = 0;
                build.sweepStarted = false;
            }
            build.swept = tag.m_128451_("Swept");
            build.sweepCleared = tag.m_128451_("SweepCleared");
            build.sweepOccupied = tag.m_128451_("SweepOccupied");
            build.refusedCells = tag.m_128451_("Refused");
            for (long refused : tag.m_128467_("RefusedPositions")) {
                build.refusedPositions.add(refused);
            }
            build.blockedCells = tag.m_128451_("Blocked");
            // Marks the build as resumed, so finish explains why no undo is offered.
            build.resumed = true;
            return build;
        }
    }
}
