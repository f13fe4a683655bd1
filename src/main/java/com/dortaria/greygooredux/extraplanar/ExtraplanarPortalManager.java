/*
 * Keeps a world-saved registry of player-made two-sided portal rings and drives each one through a
 * tick-based life cycle. Placing a seed picks a clear site near it, a random destination dimension
 * and a far-off column there. The source ring is then built one block per step: landing apron,
 * then frame. Next the far side is sited and built in one go, and the source interior opens. While
 * active, only the owner passes through, with cooldowns and arrival protection. Every replaced
 * block is recorded, so a resumable teardown can put originals back in reverse order.
 */
package com.dortaria.greygooredux.extraplanar;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.block.ExtraplanarPortalBlock;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.goo.ModTags;
import com.dortaria.greygooredux.hearth.HearthBuildManager;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.util.BlockStateCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * One instance per server, kept in the overworld's data storage; pairs in every dimension share
 * it, and each change goes through m_77762_ so it is saved and the claim cache is refreshed.
 */
public final class ExtraplanarPortalManager extends SavedData
{
    /**
     * Storage key for the single instance; load only finds records written under this same name.
     */
    private static final String DATA_NAME = "greygooredux_extraplanar_portals";

    // Build interval fallbacks, used while the config is not loaded.
    private static final int DEFAULT_FRAME_INTERVAL_TICKS = 4;
    private static final int DEFAULT_INTERIOR_INTERVAL_TICKS = 3;
    private static final int DEFAULT_APRON_INTERVAL_TICKS = 2;

    // Carving sends client updates without neighbour or shape updates;
    // restoring uses full neighbour and client updates.
    private static final int CARVE_FLAGS = 18;
    private static final int RESTORE_FLAGS = 3;
    /**
     * Used both for the entity invulnerability timer and the length of the amplifier-4 effect
     * granted on arrival; at 20 ticks per second this is 2.5 seconds.
     */
    private static final int ARRIVAL_INVULNERABLE_TICKS = 50;
    /**
     * Set after every travel attempt, failed ones included, so a player standing in a portal that
     * cannot send them is not retried every tick.
     */
    private static final int PORTAL_COOLDOWN_TICKS = 60;
    /**
     * Gap between repeated dismount messages for one player; these quiet-until times live only in
     * memory and are never saved.
     */
    private static final int REFUSAL_MESSAGE_QUIET_TICKS = 20;
    /**
     * Grace before a ring touched by a seed loses its first block; it replaces the one-tick delay
     * set by startDeconstruction.
     */
    private static final int RETURN_TEARDOWN_GRACE_TICKS = 80;
    /**
     * Siting tries one column per tick for up to 28 columns. Attempt 0 is the exact target; later
     * ones are jittered up to 64 blocks each way, and then a fallback site is tried.
     */
    private static final int SITE_ATTEMPTS_PER_TICK = 1;
    private static final int SITE_ATTEMPT_LIMIT = 28;
    /**
     * The downward scan steps two blocks at a time, so one column checks at most 25 heights
     * between the clamped surface and this depth below it.
     */
    private static final int SITE_SCAN_DEPTH = 48;
    /**
     * Blocks kept free below the world ceiling when choosing a center, leaving room for the ring,
     * which is 8 blocks tall above its center.
     */
    private static final int CEILING_MARGIN = 16;
    private static final int MIN_DIMENSION_HEIGHT = 32;
    /**
     * Target distance is uniform over 1024 to 8192 inclusive, measured from the source center
     * before clamping to the target border.
     */
    private static final int RANDOM_MIN_DISTANCE = 1024;
    private static final int RANDOM_MAX_DISTANCE = 8192;
    /**
     * The platform is 7 cells wide (u from -3 to 3) at y -1, with normal offsets from -2 to 2.
     */
    private static final int APRON_HALF_WIDTH = 3;
    private static final int APRON_DEPTH = 2;
    /**
     * Porch cells are 3 wide and 2 high, on both sides at depths 1 and 2: 2 depths × 2 sides × 2
     * heights × 3 widths = 24, which matches PORCH_CELLS.
     */
    private static final int PORCH_HALF_WIDTH = 1;
    private static final int PORCH_HEIGHT = 2;
    private static final int PORCH_CELLS = 24;
    // Mixed into the endpoint seed so the apron order differs from the interior order.
    private static final long APRON_ORDER_SALT = 0x9E3779B97F4A7C15L;
    /**
     * Returned by deconstructEndpoint and stored in deconstructCursor when an endpoint is
     * finished. The cursor value -2 instead means the support walk has not started yet.
     */
    private static final int DONE = -1;
    // Consecutive teardown steps stalled on an unloaded chunk before the
    // endpoint's chunks are loaded and the rest is cleared at once.
    private static final int TEARDOWN_STALL_LIMIT = 100;

    /**
     * Both guards keep static state outside this saved data, so creating or loading a manager does
     * not reset it; this clears them explicitly.
     */
    public static void clearGuards()
    {
        ExtraplanarArrivalGuard.clearAll();
        ExtraplanarEffectGuard.clearAll();
    }

    /**
     * Returns the overworld-stored instance: load runs when saved data exists, and the no-argument
     * constructor runs when it does not.
     */
    public static ExtraplanarPortalManager get(MinecraftServer server)
    {
        return server.m_129783_().m_8895_().m_164861_(
                ExtraplanarPortalManager::load,
                ExtraplanarPortalManager::new,
                DATA_NAME
        );
    }

    /**
     * Does not mark the data dirty itself; every caller here follows it with m_77762_ so the saved
     * cooldown is written.
     */
    void holdTravel(ServerPlayer player, long now)
    {
        travelCooldownUntil.put(player.m_20148_(), now + PORTAL_COOLDOWN_TICKS);
    }

    /**
     * Frame blocks as (u, y) offsets in the ring's plane, where u runs along the ring's axis and y
     * upward from the center. The list order is the build order, and teardown walks it backwards.
     * It has 27 entries.
     */
    private static final int[][] FRAME_UY = new int[][]
            {
                    {-2, -1}, {2, -1},                         // footing
                    {-4, 0}, {-3, 0}, {3, 0}, {4, 0},          // turn from pad to jambs
                    {-5, 1}, {5, 1},
                    {-5, 2}, {5, 2},
                    {-6, 2}, {-5, 3}, {5, 3},                  // reduced shoulders
                    {-5, 4}, {5, 4},
                    {-6, 4}, {-4, 5}, {4, 5},                  // upper turn
                    {-4, 6}, {4, 6}, {5, 6},
                    {-3, 7}, {3, 7},
                    {-2, 8}, {-1, 8}, {1, 8}, {2, 8}
            };

    /**
     * 61 interior cells: rows of 5, 9, 9, 9, 9, 7, 7, 5 and 1 going up from the center row.
     */
    private static final int[][] PORTAL_UY = buildPortalSurface();
    /**
     * Highest openness score, with every interior and porch cell open: 61 + 24 = 85. With the
     * slack of 4, a scan stops at a score of 81 or more.
     */
    private static final int FULLY_OPEN = PORTAL_UY.length + PORCH_CELLS;
    // A site this close to fully open ends the downward scan early.
    private static final int OPEN_ENOUGH_SLACK = 4;

    /**
     * Every ring by id, in any state; a pair leaves this map only in tick, after its teardown
     * reports both endpoints finished.
     */
    private final Map<UUID, PortalPair> pairs = new HashMap<>();
    /**
     * The current ring of each owner. Removals use remove(key, value), so dropping an old pair
     * never clears a mapping that already points at a newer one.
     */
    private final Map<UUID, UUID> activeByOwner = new HashMap<>();
    /**
     * Game time until which a player may not travel; saved with the data and pruned in tick once
     * it has passed.
     */
    private final Map<UUID, Long> travelCooldownUntil = new HashMap<>();
    private final Map<UUID, Long> refusalQuietUntil = new HashMap<>();
    // Bumped on every setDirty; cached claim sets are reused until it changes.
    private int claimVersion;

    /**
     * Snapshot of claimed packed positions, valid only while its version equals claimVersion.
     */
    private record ClaimCache(int version, Set<Long> positions) { }

    /**
     * One cached claim set per dimension key, filled lazily by claimedPositions.
     */
    private final Map<ResourceKey<Level>, ClaimCache> claimCache = new HashMap<>();

    /**
     * Pairs are read before the owner index so that owner entries pointing at a missing or
     * unreadable pair are dropped. List type 10 selects compound entries, and refusal times start
     * empty.
     */
    public static ExtraplanarPortalManager load(CompoundTag tag)
    {
        ExtraplanarPortalManager manager = new ExtraplanarPortalManager();
        ListTag cooldowns = tag.m_128437_("TravelCooldowns", 10);
        for (int i = 0; i < cooldowns.size(); ++i)
        {
            CompoundTag e = cooldowns.m_128728_(i);
            // Cooldown entries without a Player UUID are skipped instead of failing the load.
            if (e.m_128403_("Player"))
            {
                manager.travelCooldownUntil.put(e.m_128342_("Player"), e.m_128454_("Until"));
            }
        }
        ListTag pairs = tag.m_128437_("Pairs", 10);
        for (int i = 0; i < pairs.size(); ++i)
        {
            // PortalPair.load returns null for records lacking an id, owner or source, or with an
            // unparsable dimension; such pairs are discarded.
            PortalPair pair = PortalPair.load(pairs.m_128728_(i));
            if (pair != null)
            {
                manager.pairs.put(pair.id, pair);
            }
        }
        ListTag owners = tag.m_128437_("ActiveOwners", 10);
        for (int i = 0; i < owners.size(); ++i)
        {
            CompoundTag entry = owners.m_128728_(i);
            if (!entry.m_128403_("Owner") || !entry.m_128403_("Pair"))
            {
                continue;
            }
            UUID owner = entry.m_128342_("Owner");
            UUID pair = entry.m_128342_("Pair");
            if (manager.pairs.containsKey(pair))
            {
                manager.activeByOwner.put(owner, pair);
            }
        }
        return manager;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        ListTag pairs = new ListTag();
        for (PortalPair pair : this.pairs.values())
        {
            pairs.add(pair.save());
        }
        tag.m_128365_("Pairs", pairs);
        ListTag cooldowns = new ListTag();
        for (Map.Entry<UUID, Long> entry : travelCooldownUntil.entrySet())
        {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Player", entry.getKey());
            e.m_128356_("Until", entry.getValue());
            cooldowns.add(e);
        }
        tag.m_128365_("TravelCooldowns", cooldowns);
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, UUID> entry : activeByOwner.entrySet())
        {
            CompoundTag owner = new CompoundTag();
            owner.m_128362_("Owner", entry.getKey());
            owner.m_128362_("Pair", entry.getValue());
            owners.add(owner);
        }
        tag.m_128365_("ActiveOwners", owners);
        return tag;
    }

    /**
     * Reading a spec value before its config has loaded throws IllegalStateException; that is
     * turned into the compiled-in fallback.
     */
    private static int intCfg(ForgeConfigSpec.IntValue value, int fallback)
    {
        try
        {
            return value.get();
        }
        catch (IllegalStateException notLoaded)
        {
            // Config not loaded yet; use the default.
            return fallback;
        }
    }

    /**
     * The landing platform counts as enabled until the config can be read.
     */
    private static boolean landingPlatformEnabled()
    {
        try
        {
            return GooConfig.EXTRAPLANAR_LANDING_PLATFORM.get();
        }
        catch (IllegalStateException notLoaded)
        {
            return true;
        }
    }

    private static int frameInterval()
    {
        return intCfg(GooConfig.EXTRAPLANAR_FRAME_INTERVAL_TICKS, DEFAULT_FRAME_INTERVAL_TICKS);
    }

    private static int interiorInterval()
    {
        return intCfg(GooConfig.EXTRAPLANAR_INTERIOR_INTERVAL_TICKS, DEFAULT_INTERIOR_INTERVAL_TICKS);
    }

    private static int apronInterval()
    {
        return intCfg(GooConfig.EXTRAPLANAR_PLATFORM_INTERVAL_TICKS, DEFAULT_APRON_INTERVAL_TICKS);
    }

    /**
     * Teardown intervals fall back to the same defaults as the build intervals, so out of the box
     * a ring comes down at the pace it went up.
     */
    private static int teardownFrameInterval()
    {
        return intCfg(GooConfig.EXTRAPLANAR_TEARDOWN_FRAME_INTERVAL_TICKS, DEFAULT_FRAME_INTERVAL_TICKS);
    }

    private static int teardownInteriorInterval()
    {
        return intCfg(GooConfig.EXTRAPLANAR_TEARDOWN_INTERIOR_INTERVAL_TICKS, DEFAULT_INTERIOR_INTERVAL_TICKS);
    }

    private static int teardownApronInterval()
    {
        return intCfg(GooConfig.EXTRAPLANAR_TEARDOWN_PLATFORM_INTERVAL_TICKS, DEFAULT_APRON_INTERVAL_TICKS);
    }

    /**
     * Handles a seed placed at seedPos. Returns true when a new ring starts building, or when an
     * existing ring starts coming down. Returns false when refused: in the vault dimension, in a
     * protected area, on someone else's ring, with no room nearby, or with no usable destination.
     */
    public boolean beginPortal(ServerPlayer owner, ServerLevel level, BlockPos seedPos)
    {
        // Rings are never started inside the Predator vault dimension or in cells a Predator
        // gateway protects.
        if (level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                || PredatorGatewayManager.protects(level, seedPos))
        {
            return false;
        }
        // A seed on or next to an existing ring that is not already coming down is a request to
        // take that ring down, not to build a new one.
        PortalMatch touched = touchedPair(level, seedPos);
        if (touched != null)
        {
            // Only the owner, or a player with permission level 2, may dismantle someone else's
            // ring.
            if (!touched.pair.owner.equals(owner.m_20148_()) && !owner.m_20310_(2))
            {
                owner.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] This ring is not yours to take down."));
                return false;
            }
            // The seed block is removed before teardown starts, so it does not stay behind on the
            // ring.
            level.m_7731_(seedPos, Blocks.f_50016_.m_49966_(), CARVE_FLAGS);
            startDeconstruction(level.m_7654_(), touched.pair);
            // Pushes the first teardown step 80 ticks out, overriding the one-tick delay
            // startDeconstruction just set, on the same overworld clock that tick uses.
            touched.pair.nextActionTick = level.m_7654_().m_129783_().m_46467_() + RETURN_TEARDOWN_GRACE_TICKS;
            m_77762_();
            owner.m_213846_(Component.m_237113_(
                    "[Grey Goo Redux] The Extraplanar ring is coming down."));
            GreyGooFlightRecorder.subsystem("extraplanar", "ring_disassembled", touched.pair.source.center.m_121878_(), 0L);
            GreyGooRedux.LOGGER.info("[extraplanar] {} placed a seed on a ring at {} in {}; it is coming down",
                    owner.m_36316_().getName(), touched.pair.source.center.m_123344_(),
                    touched.pair.source.dimension.m_135782_());
            return true;
        }

        // The ring's plane runs across the player's view, and its front faces back toward the
        // player. Example: a player facing north (Z axis) gets a ring along X that faces south.
        Direction playerFacing = owner.m_6350_();
        Direction.Axis axis = playerFacing.m_122434_() == Direction.Axis.Z
                ? Direction.Axis.X : Direction.Axis.Z;
        Direction facing = playerFacing.m_122424_();
        // The seed is passed as the allowed cell, so its own position does not fail the carveable
        // test; it is cleared to air below anyway.
        BlockPos center = findBuildCenter(level, seedPos, axis, facing, seedPos);
        if (center == null)
        {
            owner.m_213846_(Component.m_237113_(
                    "[Grey Goo Redux] The Extraplanar ring could not find room here that avoids "
                            + "Goo, Terra seeds, block entities, or bedrock. Try a step away."));
            return false;
        }
        // Any dimension with enough height except the vault can be chosen, the source dimension
        // included, each with equal chance.
        List<ResourceKey<Level>> dimensions = candidateDimensions(level.m_7654_());
        if (dimensions.isEmpty())
        {
            return false;
        }
        ResourceKey<Level> destinationDimension = dimensions.get(level.f_46441_.m_188503_(dimensions.size()));
        ServerLevel targetLevel = level.m_7654_().m_129880_(destinationDimension);
        if (targetLevel == null)
        {
            return false;
        }
        // The old ring is torn down only after the new site and target are valid, so a refused
        // seed leaves the previous ring standing.
        UUID oldId = activeByOwner.get(owner.m_20148_());
        if (oldId != null)
        {
            PortalPair old = pairs.get(oldId);
            if (old != null)
            {
                startDeconstruction(level.m_7654_(), old);
            }
        }
        // The offset is measured from the source center but clamped against the destination
        // level's world border.
        int[] targetXZ = chooseRandomTargetXZ(level.f_46441_, targetLevel, center);
        // The random long seeds the interior and apron shuffles; it is saved, so the same build
        // order is rebuilt after a reload.
        Endpoint source = new Endpoint(level.m_46472_(), center, axis, facing, level.f_46441_.m_188505_());
        level.m_7731_(seedPos, Blocks.f_50016_.m_49966_(), CARVE_FLAGS);
        // Records the originals of all frame and interior cells before any block changes, so
        // teardown can restore them even if construction stops early.
        captureFootprint(level, source);
        PortalPair pair = new PortalPair(UUID.randomUUID(), owner.m_20148_(), source,
                destinationDimension, targetXZ[0], targetXZ[1]);
        // Construction starts on the next tick.
        pair.nextActionTick = level.m_46467_() + 1L;
        pairs.put(pair.id, pair);
        activeByOwner.put(owner.m_20148_(), pair.id);
        m_77762_();

        owner.m_213846_(Component.m_237113_(
                "[Grey Goo Redux] Extraplanar Goo is assembling a dimensional ring."));
        GreyGooFlightRecorder.subsystem("extraplanar", "ring_begin", source.center.m_121878_(), 0L);
        GreyGooRedux.LOGGER.info("[extraplanar] ring assembling in {} at {} facing {}, bound for {} near {}, {}",
                source.dimension.m_135782_(), source.center.m_123344_(), source.facing,
                destinationDimension.m_135782_(), targetXZ[0], targetXZ[1]);
        return true;
    }

    /**
     * Advances every pair once per server tick, using overworld game time as the one clock.
     * Finished pairs are removed only after the loop, together with their owner entry, and the
     * data is then marked dirty once.
     */
    public void tick(MinecraftServer server)
    {
        long now = server.m_129783_().m_46467_();
        ExtraplanarEffectGuard.tick(server, now);
        ExtraplanarArrivalGuard.tick(server, now);
        // A cooldown that ends exactly now is dropped, which agrees with handlePortalContact
        // treating until > now as still blocked.
        travelCooldownUntil.values().removeIf(until -> until <= now);
        List<UUID> finished = new ArrayList<>();
        for (PortalPair pair : new ArrayList<>(pairs.values()))
        {
            switch (pair.state)
            {
                case CONSTRUCTING -> tickConstruction(server, pair, now);
                case SITING -> tickSiting(server, pair, now);
                case OPENING -> tickOpening(server, pair, now);
                // DECONSTRUCTING waits for nextActionTick between steps. DESTROYING passes
                // immediate = true: it skips the wait and clears each endpoint in one go once all
                // its chunks are loaded.
                case DECONSTRUCTING -> { if (tickDeconstruction(server, pair, now, false)) finished.add(pair.id); }
                case DESTROYING -> { if (tickDeconstruction(server, pair, now, true)) finished.add(pair.id); }
                // ACTIVE needs no per-tick work; its nextActionTick is Long.MAX_VALUE.
                default ->
                {
                }
            }
        }
        for (UUID id : finished)
        {
            PortalPair removed = pairs.remove(id);
            if (removed != null)
            {
                activeByOwner.remove(removed.owner, id);
            }
        }
        if (!finished.isEmpty())
        {
            m_77762_();
        }
    }

    /**
     * Places one block per due call: apron cells first when the platform is enabled, then the 27
     * frame cells, then moves on to SITING. An unloaded chunk returns without changing the delay,
     * so the same cell is retried every tick. A frame cell that can no longer be carved tears the
     * whole ring down.
     */
    private void tickConstruction(MinecraftServer server, PortalPair pair, long now)
    {
        if (now < pair.nextActionTick)
        {
            return;
        }
        ServerLevel level = server.m_129880_(pair.source.dimension);
        if (level == null)
        {
            return;
        }
        Endpoint endpoint = pair.source;
        // If the platform is switched off partway, the rest of the apron is skipped;
        // placedApronCount stays as it was, so teardown still restores the cells already placed.
        if (landingPlatformEnabled())
        {
            List<ApronCell> apron = apronCells(endpoint);
            if (endpoint.placedApronCount < apron.size())
            {
                ApronCell cell = apron.get(endpoint.placedApronCount);
                if (!level.m_46805_(cell.pos()))
                {
                    return;  // wait until the chunk is loaded
                }
                // placeApronCell may skip a cell (porch air, or not carveable); the count still
                // advances so each cell is tried only once.
                placeApronCell(level, endpoint, cell);
                endpoint.placedApronCount++;
                pair.nextActionTick = now + apronInterval();
                m_77762_();
                return;
            }
        }
        List<BlockPos> frame = framePositions(endpoint);
        if (endpoint.placedFrameCount < frame.size())
        {
            BlockPos next = frame.get(endpoint.placedFrameCount);
            if (!level.m_46805_(next))
            {
                return;
            }
            // Carveability is checked again here because the world may have changed since the site
            // was chosen.
            if (!canConstructionReplace(level, next))
            {
                obstructed(server, pair);
                return;
            }
            level.m_7731_(next, ModBlocks.EXTRAPLANAR_GOO.get().m_49966_(),
                    CARVE_FLAGS);
            endpoint.placedFrameCount++;
            pair.nextActionTick = now + frameInterval();
            m_77762_();
            return;
        }
        // siteAttempt restarts at 0, so the search begins again at the exact target column.
        pair.state = PairState.SITING;
        pair.siteAttempt = 0;
        pair.nextActionTick = now + 1L;
        m_77762_();
    }

    /**
     * The owner is told only if online; teardown starts either way.
     */
    private void obstructed(MinecraftServer server, PortalPair pair)
    {
        ServerPlayer owner = server.m_6846_().m_11259_(pair.owner);
        if (owner != null)
        {
            owner.m_213846_(Component.m_237113_(
                    "[Grey Goo Redux] The Extraplanar ring was obstructed and is dismantling."));
        }
        startDeconstruction(server, pair);
    }

    /**
     * Searches the destination dimension for one candidate site per tick and builds the first one
     * that works. If that dimension is not loaded, it goes straight to opening with no
     * destination; the far side is then built on first travel by ensureDestinationBuilt.
     */
    private void tickSiting(MinecraftServer server, PortalPair pair, long now)
    {
        if (now < pair.nextActionTick)
        {
            return;
        }
        ServerLevel target = server.m_129880_(pair.destinationDimension);
        if (target == null)
        {
            beginOpening(pair, now);
            return;
        }
        for (int i = 0; i < SITE_ATTEMPTS_PER_TICK && pair.siteAttempt < SITE_ATTEMPT_LIMIT; ++i)
        {
            // siteAttempt is post-incremented and saved, so a reload resumes the search at the
            // next attempt number instead of repeating earlier columns.
            Endpoint candidate = tryDestinationSite(target, pair.targetX, pair.targetZ,
                    pair.source.axis, pair.source.facing, pair.siteAttempt++);
            if (candidate != null && placeFullEndpoint(target, candidate))
            {
                pair.destination = candidate;
                beginOpening(pair, now);
                return;
            }
        }
        // After 28 failed columns the fallback is tried, and opening begins whether or not it is
        // placed; a missing far side is dealt with at first travel.
        if (pair.siteAttempt >= SITE_ATTEMPT_LIMIT)
        {
            Endpoint fallback = buildFallbackDestination(target, pair.targetX, pair.targetZ,
                    pair.source.axis, pair.source.facing);
            if (fallback != null && placeFullEndpoint(target, fallback))
            {
                pair.destination = fallback;
            }
            beginOpening(pair, now);
            return;
        }
        // Not done yet: try the next column on the next tick.
        pair.nextActionTick = now + 1L;
        m_77762_();
    }

    private void beginOpening(PortalPair pair, long now)
    {
        pair.state = PairState.OPENING;
        pair.nextActionTick = now + 1L;
        m_77762_();
    }

    /**
     * Fills the source interior one cell per due call, in the endpoint's shuffled order, placing
     * portal blocks directly. Then finishSurface makes the portal live, the pair becomes ACTIVE,
     * and the owner is told.
     */
    private void tickOpening(MinecraftServer server, PortalPair pair, long now)
    {
        if (now < pair.nextActionTick)
        {
            return;
        }
        ServerLevel level = server.m_129880_(pair.source.dimension);
        if (level == null)
        {
            return;
        }
        Endpoint endpoint = pair.source;
        if (endpoint.placedInteriorCount < PORTAL_UY.length)
        {
            BlockPos next = interiorPosition(endpoint, endpoint.placedInteriorCount);
            if (!level.m_46805_(next))
            {
                return;  // wait for its chunk
            }
            if (!canConstructionReplace(level, next))
            {
                obstructed(server, pair);
                return;
            }
            level.m_7731_(next, portalState(endpoint), CARVE_FLAGS);
            endpoint.placedInteriorCount++;
            pair.nextActionTick = now + interiorInterval();
            m_77762_();
            return;
        }
        // finishSurface fails while any interior cell is unloaded or protected; the last delay has
        // already passed, so it is retried every tick.
        if (!finishSurface(level, endpoint))
        {
            return;
        }
        pair.state = PairState.ACTIVE;
        // Keeps the time check false for good.
        pair.nextActionTick = Long.MAX_VALUE;
        ServerPlayer owner = server.m_6846_().m_11259_(pair.owner);
        if (owner != null)
        {
            owner.m_213846_(Component.m_237113_(
                    "[Grey Goo Redux] The Extraplanar portal is open. Its destination is unknown."));
        }
        // Logged only with a destination; a ring opened without one still reaches ACTIVE.
        if (pair.destination != null)
        {
            GreyGooFlightRecorder.subsystem("extraplanar", "portal_open", pair.source.center.m_121878_(), pair.destination.center.m_121878_());
            GreyGooRedux.LOGGER.info("[extraplanar] portal open: {} {} <-> {} {}",
                    pair.source.dimension.m_135782_(), pair.source.center.m_123344_(),
                    pair.destination.dimension.m_135782_(), pair.destination.center.m_123344_());
        }
        m_77762_();
    }

    /**
     * Entry point when a player touches a portal block. Only the owner of an ACTIVE pair travels,
     * and only off cooldown and not riding anything. The source side sends them to the
     * destination, building or rebuilding it first if needed; the destination side sends them back
     * to the source. Each attempt sets the cooldown before the teleport.
     */
    public void handlePortalContact(ServerLevel level, BlockPos pos, ServerPlayer player)
    {
        long now = level.m_7654_().m_129783_().m_46467_();
        // No entry defaults to Long.MIN_VALUE, which means no cooldown.
        if (travelCooldownUntil.getOrDefault(player.m_20148_(), Long.MIN_VALUE) > now)
        {
            return;
        }
        PortalMatch match = findPortalAt(level, pos);
        // findPortalAt matches only endpoints with portalActive set, so a destination marked
        // inactive is not a way back until it is rebuilt.
        if (match == null || match.pair.state != PairState.ACTIVE)
        {
            return;
        }
        PortalPair pair = match.pair;
        // Anyone other than the owner is ignored without a message.
        if (!pair.owner.equals(player.m_20148_()))
        {
            return;
        }
        // A player who is riding something is refused; the message is limited to once per 20 ticks
        // per player.
        if (player.m_20159_())
        {
            Long quiet = refusalQuietUntil.get(player.m_20148_());
            if (quiet == null || now >= quiet)
            {
                refusalQuietUntil.put(player.m_20148_(), now + REFUSAL_MESSAGE_QUIET_TICKS);
                player.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] The ring will not take what you are riding. "
                                + "Dismount first."));
            }
            return;
        }
        if (match.sourceSide)
        {
            // A failure here has already rerolled the target column, so the next contact after the
            // cooldown tries a new site.
            if (!ensureDestinationBuilt(level.m_7654_(), pair))
            {
                holdTravel(player, now);
                m_77762_();
                player.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] The far side could not be opened. The ring will try a new site."));
                return;
            }
            ServerLevel destinationLevel = level.m_7654_().m_129880_(pair.destination.dimension);
            if (destinationLevel == null)
            {
                holdTravel(player, now);
                m_77762_();
                player.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] The destination dimension is no longer loaded."));
                return;
            }
            holdTravel(player, now);
            m_77762_();
            if (!teleportIntoEndpoint(player, destinationLevel, pair.destination, now, null))
            {
                player.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] The far side has nowhere safe to stand. The ring will try a new site."));
                // Marking the far side inactive makes the next source contact take the rebuild
                // path in ensureDestinationBuilt, which clears the old endpoint and sites a new
                // one.
                pair.destination.portalActive = false;
                m_77762_();
            }
        }
        else
        {
            ServerLevel sourceLevel = level.m_7654_().m_129880_(pair.source.dimension);
            if (sourceLevel == null)
            {
                holdTravel(player, now);
                m_77762_();
                player.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] The dimension this ring came from no longer exists. "
                                + "It cannot take you back."));
                return;
            }
            holdTravel(player, now);
            m_77762_();
            // A failed return trip changes no state; the ring stays as it is and only the message
            // is sent.
            if (!teleportIntoEndpoint(player, sourceLevel, pair.source, now, null))
            {
                player.m_213846_(Component.m_237113_(
                        "[Grey Goo Redux] Something has blocked the far side of this ring. "
                                + "It cannot put you down safely."));
            }
        }
    }

    /**
     * Checks pos first, then its six neighbours, and the first match wins. Rings already being
     * torn down return null, so a seed next to them builds a new ring instead.
     */
    private PortalMatch touchedPair(ServerLevel level, BlockPos pos)
    {
        PortalMatch match = findManagedMaterialAt(level, pos);
        for (Direction side : Direction.values())
        {
            if (match != null)
            {
                break;
            }
            match = findManagedMaterialAt(level, pos.m_121945_(side));
        }
        if (match == null)
        {
            return null;
        }
        PairState state = match.pair.state;
        return state == PairState.DECONSTRUCTING || state == PairState.DESTROYING
                ? null : match;
    }

    /**
     * Returns true only with a destination that exists and still has every portal block. Otherwise
     * it clears whatever of the old destination is loaded and picks a new dimension if the saved
     * one is gone. It then searches synchronously (28 columns, then the fallback) and places the
     * result at once. On failure the target column is rerolled so the next try differs.
     */
    private boolean ensureDestinationBuilt(MinecraftServer server, PortalPair pair)
    {
        if (pair.destination != null && pair.destination.portalActive)
        {
            if (destinationStillStanding(server, pair.destination))
            {
                return true;
            }
            GreyGooRedux.LOGGER.info("[extraplanar] destination portal at {} is gone; re-siting",
                    pair.destination.center);
            pair.destination.portalActive = false;
            m_77762_();
        }
        if (pair.destination != null)
        {
            ServerLevel staleLevel = server.m_129880_(pair.destination.dimension);
            if (staleLevel != null)
            {
                // The old endpoint's chunks are loaded first, so the whole of it is cleared, not
                // just the parts that were already in memory.
                loadEndpointChunks(staleLevel, pair.destination);
                clearLoadedEndpointParts(staleLevel, pair.destination);
            }
            pair.destination = null;
            m_77762_();
        }
        ServerLevel targetLevel = server.m_129880_(pair.destinationDimension);
        if (targetLevel == null)
        {
            List<ResourceKey<Level>> dimensions = candidateDimensions(server);
            if (dimensions.isEmpty())
            {
                return false;
            }
            pair.destinationDimension = dimensions.get(
                    server.m_129783_().f_46441_.m_188503_(dimensions.size()));
            targetLevel = server.m_129880_(pair.destinationDimension);
            if (targetLevel == null)
            {
                return false;
            }
            int[] rerolled = chooseRandomTargetXZ(server.m_129783_().f_46441_, targetLevel,
                    pair.source.center);
            pair.targetX = rerolled[0];
            pair.targetZ = rerolled[1];
        }
        // Loads the target column's chunk before any heightmap read there.
        targetLevel.m_6325_(pair.targetX >> 4, pair.targetZ >> 4);
        Endpoint destination = findNaturalDestination(targetLevel, pair.targetX, pair.targetZ,
                pair.source.axis, pair.source.facing);
        if (destination == null)
        {
            destination = buildFallbackDestination(targetLevel, pair.targetX, pair.targetZ,
                    pair.source.axis, pair.source.facing);
        }
        if (destination != null && placeFullEndpoint(targetLevel, destination))
        {
            pair.destination = destination;
            m_77762_();
            return true;
        }
        // The reroll is clamped to the border of the level actually being searched, which may be a
        // newly chosen one.
        int[] rerolled = chooseRandomTargetXZ(server.m_129783_().f_46441_, targetLevel,
                pair.source.center);
        pair.targetX = rerolled[0];
        pair.targetZ = rerolled[1];
        m_77762_();
        return false;
    }

    /**
     * Loads the endpoint's chunks, then requires all 61 interior cells to still hold the portal
     * block; one broken cell counts as gone.
     */
    private boolean destinationStillStanding(MinecraftServer server, Endpoint endpoint)
    {
        ServerLevel level = server.m_129880_(endpoint.dimension);
        if (level == null)
        {
            return false;
        }
        loadEndpointChunks(level, endpoint);
        for (BlockPos pos : portalPositions(endpoint))
        {
            if (!level.m_46805_(pos))
            {
                return false;
            }
            if (!level.m_8055_(pos).m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Prepares and checks the front exit, then the back exit, returning the first one a player can
     * stand in. Returns null when neither works, for example when both are blocked by cells that
     * may not be carved.
     */
    private BlockPos safeArrival(ServerLevel level, Endpoint endpoint)
    {
        // Load the endpoint's chunks before reading them.
        loadEndpointChunks(level, endpoint);
        // Try the front exit first, then the back one.
        BlockPos center = endpoint.center;
        BlockPos front = center.m_121945_(endpoint.facing);
        BlockPos back = center.m_121945_(endpoint.facing.m_122424_());
        ensureStandable(level, endpoint, front);
        if (isStandable(level, front))
        {
            return front;
        }
        ensureStandable(level, endpoint, back);
        if (isStandable(level, back))
        {
            return back;
        }
        GreyGooRedux.LOGGER.warn("[extraplanar] no safe arrival at {} in {}: both exits are blocked by something the ring may not carve",
                endpoint.center, endpoint.dimension.m_135782_());
        return null;
    }

    /**
     * If the cell under pos lacks a sturdy top, lays a Goo pad over the whole 7×5 area at y -1
     * around the center, not just under the exit. The exit cell and the one above it are then
     * carved to air. Every change goes through record, so teardown puts it back. An exit one step
     * off the center has its floor at depth ±1, inside that pad.
     */
    private void ensureStandable(ServerLevel level, Endpoint endpoint, BlockPos pos)
    {
        boolean changed = false;
        // Without a sturdy floor under the exit, raise a Goo pad under the endpoint.
        BlockPos floor = pos.m_7495_();
        boolean floorOk = level.m_46805_(floor) && !level.m_8055_(floor).m_60795_()
                && level.m_8055_(floor).m_60783_(level, floor, Direction.UP);
        if (!floorOk)
        {
            for (int u = -APRON_HALF_WIDTH; u <= APRON_HALF_WIDTH; ++u)
            {
                for (int n = -APRON_DEPTH; n <= APRON_DEPTH; ++n)
                {
                    BlockPos pad = local(endpoint.center, endpoint.axis, u, -1, n);
                    if (!level.m_46805_(pad))
                    {
                        continue;
                    }
                    BlockState current = level.m_8055_(pad);
                    // Only air or cells without a sturdy top are filled; solid ground already
                    // there is kept.
                    if ((current.m_60795_() || !current.m_60783_(level, pad, Direction.UP))
                            && isCarveable(level, pad))
                    {
                        changed |= record(level, endpoint, pad,
                                ModBlocks.EXTRAPLANAR_GOO.get().m_49966_());
                    }
                }
            }
        }
        for (BlockPos clear : new BlockPos[]{pos, pos.m_7494_()})
        {
            if (!level.m_46805_(clear))
            {
                continue;
            }
            BlockState current = level.m_8055_(clear);
            if (!current.m_60795_() && isCarveable(level, clear))
            {
                changed |= record(level, endpoint, clear, Blocks.f_50016_.m_49966_());
            }
        }
        if (changed)
        {
            m_77762_();
        }
    }

    /**
     * Keeps the first original seen at pos, adds pos once to the ordered support list that
     * teardown walks in reverse, then sets the replacement. Returns false, and changes nothing, on
     * gateway-protected cells.
     */
    private boolean record(ServerLevel level, Endpoint endpoint, BlockPos pos,
                           BlockState replacement)
    {
        if (PredatorGatewayManager.protects(level, pos))
        {
            return false;
        }
        long packed = pos.m_121878_();
        endpoint.replacedStates.putIfAbsent(packed, BlockStateCodec.write(level.m_8055_(pos)));
        if (!endpoint.supportPositions.contains(packed))
        {
            endpoint.supportPositions.add(packed);
        }
        level.m_7731_(pos, replacement, CARVE_FLAGS);
        return true;
    }

    /**
     * Standable means a non-air floor with a sturdy top face, plus two clear cells for the body.
     */
    private static boolean isStandable(ServerLevel level, BlockPos pos)
    {
        BlockPos floor = pos.m_7495_();
        if (!level.m_46805_(floor))
        {
            return false;
        }
        BlockState floorState = level.m_8055_(floor);
        if (floorState.m_60795_() || !floorState.m_60783_(level, floor, Direction.UP))
        {
            return false;
        }
        return isClearCell(level, pos) && isClearCell(level, pos.m_7494_());
    }

    /**
     * Grants the arrival effect at amplifier 4 for 50 ticks. It does nothing when the player
     * already has amplifier 4 or more that is infinite or lasts at least that long. Otherwise the
     * new effect keeps the ambient, particle and icon flags of any weaker instance present, and
     * the effect guard is told about the grant.
     */
    private static void grantArrivalGrace(ServerPlayer player)
    {
        MobEffectInstance present = player.m_21124_(MobEffects.f_19606_);
        if (present != null && present.m_19564_() >= 4
                && (present.m_267577_() || present.m_19557_() >= ARRIVAL_INVULNERABLE_TICKS))
        {
            return;
        }
        boolean ambient = present != null && present.m_19571_();
        boolean visible = present != null && present.m_19572_();
        boolean icon = present != null && present.m_19575_();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                ARRIVAL_INVULNERABLE_TICKS, 4, ambient, visible, icon));
        ExtraplanarEffectGuard.noteGranted(player, ARRIVAL_INVULNERABLE_TICKS);
    }

    /**
     * Clear means an empty collision shape and no fluid, so passable plants count as clear but
     * water does not.
     */
    private static boolean isClearCell(ServerLevel level, BlockPos pos)
    {
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    /** @return false when the destination could not be made safe. */
    private boolean teleportIntoEndpoint(ServerPlayer player, ServerLevel level, Endpoint endpoint,
                                         long now, Runnable onConfirmed)
    {
        BlockPos arrival = safeArrival(level, endpoint);
        if (arrival == null)
        {
            return false;
        }
        if (player.m_9236_() != level)
        {
            // Must run before the teleport, while the player is still in the departure level.
            ExtraplanarEffectGuard.capture(player, level);
        }
        boolean crossedDimension = player.m_9236_() != level;
        ResourceKey<Level> departedFrom = player.m_9236_().m_46472_();
        double fromX = player.m_20185_();
        double fromY = player.m_20186_();
        double fromZ = player.m_20189_();
        // Lands on the center of the block, slightly above the floor.
        double x = arrival.m_123341_() + 0.5D;
        double y = arrival.m_123342_() + 0.05D;
        double z = arrival.m_123343_() + 0.5D;
        player.m_8999_(level, x, y, z, player.m_146908_(), player.m_146909_());
        if (crossedDimension)
        {
            ExtraplanarEffectGuard.resync(player);
        }
        settleArrival(player);
        // Passes the departure point and the landing point to the arrival guard; this class always
        // passes null for onConfirmed.
        ExtraplanarArrivalGuard.expect(player, level, departedFrom, fromX, fromY, fromZ, x, y, z, now,
                onConfirmed);
        return true;
    }

    /** Arrivals land at rest: fall distance and velocity are cleared and a
     *  short invulnerability and resistance grace is granted. */
    static void settleArrival(ServerPlayer player)
    {
        // Clears fall distance and motion and flags the zeroed motion for sending to the client,
        // so no fall damage or leftover velocity carries through the portal.
        player.f_19789_ = 0.0F;
        player.m_20334_(0.0D, 0.0D, 0.0D);
        player.f_19864_ = true;
        // Only raises the invulnerability timer and never shortens a longer one.
        if (player.f_19802_ < ARRIVAL_INVULNERABLE_TICKS)
        {
            player.f_19802_ = ARRIVAL_INVULNERABLE_TICKS;
        }
        grantArrivalGrace(player);
    }

    /**
     * Scans every pair's managed cells; this path does not use the claim cache.
     */
    public boolean isClaimedPosition(ServerLevel level, BlockPos pos)
    {
        return findManagedMaterialAt(level, pos) != null;
    }

    /**
     * Returns the cached set when its version matches claimVersion; otherwise rebuilds it from all
     * endpoints in this dimension. Callers get the cached set itself; the empty case is
     * Collections.emptySet(), which rejects changes.
     */
    public Set<Long> claimedPositions(ServerLevel level)
    {
        ClaimCache cached = claimCache.get(level.m_46472_());
        if (cached != null && cached.version == claimVersion)
        {
            return cached.positions;
        }
        Set<Long> out = new HashSet<>();
        for (PortalPair pair : pairs.values())
        {
            collectClaims(pair.source, level, out);
            if (pair.destination != null)
            {
                collectClaims(pair.destination, level, out);
            }
        }
        Set<Long> frozen = out.isEmpty() ? Collections.emptySet() : out;
        claimCache.put(level.m_46472_(), new ClaimCache(claimVersion, frozen));
        return frozen;
    }

    /**
     * Only endpoints in the given level's dimension contribute; positions are stored packed as
     * longs.
     */
    private static void collectClaims(Endpoint endpoint, ServerLevel level, Set<Long> out)
    {
        if (!endpoint.dimension.equals(level.m_46472_()))
        {
            return;
        }
        for (BlockPos pos : activeManagedPositions(endpoint))
        {
            out.add(pos.m_121878_());
        }
    }

    @Override
    public void m_77762_()
    {
        super.m_77762_();
        claimVersion++;
    }

    /**
     * A DESTROYING pair is not downgraded. Both portals stop working at once because portalActive
     * is cleared. The owner entry is dropped now so a new ring can start immediately. Cursor -2
     * tells deconstructEndpoint to start the support walk once the apron is gone.
     */
    private void startDeconstruction(MinecraftServer server, PortalPair pair)
    {
        if (pair.state == PairState.DESTROYING)
        {
            return;
        }
        pair.state = PairState.DECONSTRUCTING;
        activeByOwner.remove(pair.owner, pair.id);
        pair.source.portalActive = false;
        pair.source.deconstructCursor = -2;
        if (pair.destination != null)
        {
            pair.destination.portalActive = false;
            pair.destination.deconstructCursor = -2;
        }
        pair.nextActionTick = server.m_129783_().m_46467_() + 1L;
        m_77762_();
    }

    /**
     * Advances both endpoints by one step and returns true once both report DONE. The next step
     * comes after the shorter of the two waits, at least one tick. Example: source returns 3
     * (interior) and destination 4 (frame), so both step again in 3 ticks.
     */
    private boolean tickDeconstruction(MinecraftServer server, PortalPair pair, long now,
                                       boolean immediate)
    {
        if (!immediate && now < pair.nextActionTick)
        {
            return false;
        }
        // Counts and cursor are saved, so a half-dismantled ring resumes
        // where it stopped after a reload.
        int sourceWait = deconstructEndpoint(server, pair.source, immediate);
        // A pair without a destination counts that side as finished.
        int destinationWait = pair.destination == null
                ? DONE : deconstructEndpoint(server, pair.destination, immediate);
        if (sourceWait == DONE && destinationWait == DONE)
        {
            return true;
        }
        int wait = Integer.MAX_VALUE;
        if (sourceWait != DONE)
        {
            wait = Math.min(wait, sourceWait);
        }
        if (destinationWait != DONE)
        {
            wait = Math.min(wait, destinationWait);
        }
        pair.nextActionTick = now + (immediate ? 1L : Math.max(1, wait));
        m_77762_();
        return false;
    }

    /**
     * Removes one managed cell and returns the ticks until the next step, or DONE. Once finished,
     * all counts are 0 and the cursor is DONE, so later calls return DONE without touching the
     * world. A missing dimension retires the endpoint at once.
     */
    private int deconstructEndpoint(MinecraftServer server, Endpoint endpoint, boolean immediate)
    {
        ServerLevel level = server.m_129880_(endpoint.dimension);
        if (level == null)
        {
            // The dimension is gone, so nothing can be restored; retire the record.
            if (endpoint.deconstructCursor != DONE)
            {
                GreyGooRedux.LOGGER.warn("Extraplanar endpoint in {} cannot be dismantled: that dimension no longer exists. Retiring the record; no blocks remain reachable to restore.",
                        endpoint.dimension.m_135782_());
            }
            endpoint.deconstructCursor = DONE;
            endpoint.portalActive = false;
            return DONE;
        }
        if (immediate)
        {
            if (!endpointFullyLoaded(level, endpoint))
            {
                return 1;  // retry next tick
            }
            clearEndpointImmediately(level, endpoint);
            return DONE;
        }
        // Dismantle in reverse construction order: interior, frame, apron,
        // then support cells, one step at a time.
        if (endpoint.placedInteriorCount > 0)
        {
            // The min guards against counts larger than the array. Example: placedInteriorCount 61
            // restores step 60, the last cell filled in the shuffled order.
            int index = Math.min(endpoint.placedInteriorCount, PORTAL_UY.length) - 1;
            BlockPos pos = interiorPosition(endpoint, index);
            Blocker blocker = canRestoreNow(level, endpoint, pos);
            if (blocker != Blocker.NONE)
            {
                return stalled(level, endpoint, teardownInteriorInterval(), blocker);
            }
            removeManagedSolid(level, endpoint, pos);
            endpoint.placedInteriorCount = index;
            return teardownInteriorInterval();
        }
        if (endpoint.placedFrameCount > 0)
        {
            List<BlockPos> frame = framePositions(endpoint);
            int index = Math.min(endpoint.placedFrameCount, frame.size()) - 1;
            BlockPos pos = frame.get(index);
            Blocker blocker = canRestoreNow(level, endpoint, pos);
            if (blocker != Blocker.NONE)
            {
                return stalled(level, endpoint, teardownFrameInterval(), blocker);
            }
            removeManagedSolid(level, endpoint, pos);
            endpoint.placedFrameCount = index;
            return teardownFrameInterval();
        }
        if (endpoint.placedApronCount > 0)
        {
            List<ApronCell> apron = apronCells(endpoint);
            int index = Math.min(endpoint.placedApronCount, apron.size()) - 1;
            BlockPos pos = apron.get(index).pos();
            Blocker blocker = canRestoreNow(level, endpoint, pos);
            if (blocker != Blocker.NONE)
            {
                return stalled(level, endpoint, teardownApronInterval(), blocker);
            }
            removeManagedSolid(level, endpoint, pos);
            endpoint.placedApronCount = index;
            return teardownApronInterval();
        }
        // The first visit here starts the cursor at the last support entry. With no support cells
        // it becomes -1, which equals DONE, and the endpoint finishes below.
        if (endpoint.deconstructCursor == -2)
        {
            endpoint.deconstructCursor = endpoint.supportPositions.size() - 1;
        }
        if (endpoint.deconstructCursor >= 0)
        {
            BlockPos pos = BlockPos.m_122022_(endpoint.supportPositions.get(endpoint.deconstructCursor));
            Blocker blocker = canRestoreNow(level, endpoint, pos);
            if (blocker != Blocker.NONE)
            {
                return stalled(level, endpoint, teardownApronInterval(), blocker);
            }
            removeManagedSolid(level, endpoint, pos);
            endpoint.deconstructCursor--;
            // After the last support cell the method falls through and finishes in the same call.
            if (endpoint.deconstructCursor >= 0)
            {
                return teardownApronInterval();
            }
        }
        endpoint.deconstructCursor = DONE;
        endpoint.portalActive = false;
        return DONE;
    }

    /**
     * A teardown step that could not proceed. Occupied cells simply retry on
     * the normal cadence. Steps blocked by an unloaded chunk are counted; once
     * TEARDOWN_STALL_LIMIT of them happen without progress in between, the
     * endpoint's chunks are loaded and the rest is cleared at once.
     */
    private int stalled(ServerLevel level, Endpoint endpoint, int interval, Blocker blocker)
    {
        if (blocker != Blocker.CHUNK_UNLOADED)
        {
            return interval;  // obstruction, not absence: never forced
        }
        // The count goes up only on consecutive unloaded-chunk stalls; removeManagedSolid resets
        // it on any progress. It is not saved, so a reload starts the count again. Example: the
        // 100th stall in a row forces the clear.
        if (++endpoint.teardownStalls < TEARDOWN_STALL_LIMIT)
        {
            return interval;
        }
        GreyGooRedux.LOGGER.info("[extraplanar] teardown at {} in {} was blocked for {} steps; loading its chunks once to finish it",
                endpoint.center, endpoint.dimension.m_135782_(), endpoint.teardownStalls);
        loadEndpointChunks(level, endpoint);
        clearEndpointImmediately(level, endpoint);
        return DONE;
    }

    /**
     * Result of canRestoreNow: NONE allows the step, CHUNK_UNLOADED counts toward a forced clear,
     * and OCCUPIED just waits.
     */
    private enum Blocker { NONE, CHUNK_UNLOADED, OCCUPIED }

    // Holds a restore back while it would affect an entity: removing a Goo
    // or portal block from under someone, or putting a solid original back
    // where someone stands.
    private static Blocker canRestoreNow(ServerLevel level, Endpoint endpoint, BlockPos pos)
    {
        if (!level.m_46805_(pos))
        {
            return Blocker.CHUNK_UNLOADED;
        }
        CompoundTag original = endpoint.replacedStates.get(pos.m_121878_());
        if (original == null)
        {
            return Blocker.NONE;
        }
        BlockState restored = BlockStateCodec.read(original);
        if (restored.m_60795_())
        {
            BlockState current = level.m_8055_(pos);
            boolean loadBearing = current.m_60713_(ModBlocks.EXTRAPLANAR_GOO.get())
                    || current.m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get());
            return loadBearing && !unoccupied(level, pos.m_7494_())
                    ? Blocker.OCCUPIED : Blocker.NONE;
        }
        return unoccupied(level, pos) ? Blocker.NONE : Blocker.OCCUPIED;
    }

    /** True when no living entity other than a spectator is inside the block. */
    private static boolean unoccupied(ServerLevel level, BlockPos pos)
    {
        return level.m_6443_(LivingEntity.class, new AABB(pos),
                entity -> !(entity instanceof Player player && player.m_5833_())).isEmpty();
    }

    /** Removes this endpoint's managed blocks that lie in loaded chunks. */
    private void clearLoadedEndpointParts(ServerLevel level, Endpoint endpoint)
    {
        for (BlockPos pos : activeManagedPositions(endpoint))
        {
            if (level.m_46805_(pos))
            {
                removeManagedSolid(level, endpoint, pos);
            }
        }
    }

    /** Removes every managed block of the endpoint at once, in reverse construction order. */
    private void clearEndpointImmediately(ServerLevel level, Endpoint endpoint)
    {
        for (BlockPos pos : activeManagedPositions(endpoint))
        {
            if (PredatorGatewayManager.protects(level, pos))
            {
                continue;
            }
            if (canRestoreNow(level, endpoint, pos) == Blocker.OCCUPIED)
            {
                // Something is in the way of restoring the original: drop
                // the record and clear the cell to air instead.
                GreyGooRedux.LOGGER.info("[extraplanar] left {} as it is: something is standing in it and its original is solid",
                        pos);
                endpoint.replacedStates.remove(pos.m_121878_());
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), CARVE_FLAGS);
                continue;
            }
            removeManagedSolid(level, endpoint, pos);
        }
        endpoint.placedInteriorCount = 0;
        endpoint.placedFrameCount = 0;
        endpoint.placedApronCount = 0;
        endpoint.deconstructCursor = DONE;
        endpoint.portalActive = false;
    }

    /**
     * Puts back the recorded original at pos if the ring's block (or air) is
     * still there; without a record, clears leftover Goo or portal blocks.
     */
    private void removeManagedSolid(ServerLevel level, Endpoint endpoint, BlockPos pos)
    {
        // Cells protected by a Predator gateway are left alone.
        if (PredatorGatewayManager.protects(level, pos))
        {
            return;
        }
        // Placed before the block checks so that reaching a cell, even one left unchanged, counts
        // as progress.
        endpoint.teardownStalls = 0;  // progress resets the stall count
        CompoundTag original = endpoint.replacedStates.get(pos.m_121878_());
        BlockState current = level.m_8055_(pos);
        if (original != null)
        {
            // Restores only over a ring block or air, so a block placed there after the ring was
            // built is kept.
            if (current.m_60713_(ModBlocks.EXTRAPLANAR_GOO.get())
                    || current.m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get())
                    || current.m_60795_())
            {
                BlockState restored = BlockStateCodec.read(original);
                // Carve-immune originals come back as air.
                if (restored.m_204336_(ModTags.Blocks.CARVE_IMMUNE))
                {
                    restored = Blocks.f_50016_.m_49966_();
                }
                level.m_7731_(pos, restored, RESTORE_FLAGS);
            }
        }
        else if (current.m_60713_(ModBlocks.EXTRAPLANAR_GOO.get())
                || current.m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get()))
        {
            // Without a record, only ring blocks are removed; any other block is left.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), RESTORE_FLAGS);
        }
    }

    /**
     * True only when every managed cell of the endpoint is in a loaded chunk, so an immediate
     * clear never restores half an endpoint.
     */
    private boolean endpointFullyLoaded(ServerLevel level, Endpoint endpoint)
    {
        for (BlockPos pos : activeManagedPositions(endpoint))
        {
            if (!level.m_46805_(pos))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every interior cell first and changes nothing unless all are loaded and unprotected.
     * Goo left in the interior then becomes portal, the count is set to all 61 so teardown covers
     * every interior cell, and the endpoint goes live.
     */
    private boolean finishSurface(ServerLevel level, Endpoint endpoint)
    {
        List<BlockPos> cells = portalPositions(endpoint);
        for (BlockPos pos : cells)
        {
            if (!level.m_46805_(pos) || PredatorGatewayManager.protects(level, pos))
            {
                return false;
            }
        }
        BlockState portal = portalState(endpoint);
        for (BlockPos pos : cells)
        {
            // Only Goo cells become portal; anything else is left as it is.
            if (level.m_8055_(pos).m_60713_(ModBlocks.EXTRAPLANAR_GOO.get()))
            {
                level.m_7731_(pos, portal, CARVE_FLAGS);
            }
        }
        endpoint.placedInteriorCount = cells.size();
        endpoint.portalActive = true;
        return true;
    }

    /**
     * The portal block's axis property follows the ring's axis, so it lines up with the frame.
     */
    private static BlockState portalState(Endpoint endpoint)
    {
        return ModBlocks.EXTRAPLANAR_PORTAL.get().m_49966_()
                .m_61124_(ExtraplanarPortalBlock.AXIS, endpoint.axis);
    }

    /** Builds a complete endpoint at once, without animation.
     *  @return false if the site is protected or its interior is not loaded. */
    private boolean placeFullEndpoint(ServerLevel level, Endpoint endpoint)
    {
        // Protection is checked for frame and interior before anything is changed.
        for (BlockPos pos : framePositions(endpoint))
        {
            if (PredatorGatewayManager.protects(level, pos))
            {
                return false;
            }
        }
        for (BlockPos pos : portalPositions(endpoint))
        {
            if (PredatorGatewayManager.protects(level, pos))
            {
                return false;
            }
        }
        captureFootprint(level, endpoint);
        BlockState goo = ModBlocks.EXTRAPLANAR_GOO.get().m_49966_();
        // A new endpoint has support cells only when it came from buildFallbackDestination, whose
        // floor pad they are; each is filled with Goo where it is loaded and carveable.
        for (long packed : endpoint.supportPositions)
        {
            BlockPos pos = BlockPos.m_122022_(packed);
            if (!level.m_46805_(pos) || !isCarveable(level, pos))
            {
                continue;
            }
            endpoint.replacedStates.putIfAbsent(packed, BlockStateCodec.write(level.m_8055_(pos)));
            level.m_7731_(pos, goo, CARVE_FLAGS);
        }
        if (landingPlatformEnabled())
        {
            List<ApronCell> apron = apronCells(endpoint);
            for (ApronCell cell : apron)
            {
                if (level.m_46805_(cell.pos()))
                {
                    placeApronCell(level, endpoint, cell);
                }
            }
            // The count is set to the full apron even where cells were skipped, so teardown visits
            // each one; skipped cells have no record or hold no ring block, so nothing is changed
            // there.
            endpoint.placedApronCount = apron.size();
        }
        // Frame cells are set without a carve check here; the siting code has already passed them
        // through siteIsClear.
        for (BlockPos pos : framePositions(endpoint))
        {
            level.m_7731_(pos, goo, CARVE_FLAGS);
        }
        endpoint.placedFrameCount = FRAME_UY.length;
        List<BlockPos> interior = portalPositions(endpoint);
        boolean loaded = true;
        for (BlockPos pos : interior)
        {
            if (!level.m_46805_(pos))
            {
                loaded = false;
                break;
            }
        }
        // Checked only after frame and apron are placed, which is why it must clear them again
        // before failing.
        if (!loaded)
        {
            // Leave no Goo behind for a portal that cannot be filled.
            clearEndpointImmediately(level, endpoint);
            return false;
        }
        BlockState portal = portalState(endpoint);
        for (BlockPos pos : interior)
        {
            level.m_7731_(pos, portal, CARVE_FLAGS);
        }
        endpoint.placedInteriorCount = interior.size();
        endpoint.portalActive = true;
        return true;
    }

    /**
     * Porch cells that are already air are left alone and get no record. Platform cells become Goo
     * even over air. Cells that may not be carved are skipped without a record, so teardown has
     * nothing to put back there.
     */
    private void placeApronCell(ServerLevel level, Endpoint endpoint, ApronCell cell)
    {
        BlockPos pos = cell.pos();
        BlockState current = level.m_8055_(pos);
        if (!cell.platform() && current.m_60795_())
        {
            return;
        }
        if (!isCarveable(level, pos))
        {
            return;
        }
        endpoint.replacedStates.putIfAbsent(pos.m_121878_(), BlockStateCodec.write(current));
        BlockState replacement = cell.platform()
                ? ModBlocks.EXTRAPLANAR_GOO.get().m_49966_()
                : Blocks.f_50016_.m_49966_();
        level.m_7731_(pos, replacement, CARVE_FLAGS);
    }

    private boolean isCarveable(ServerLevel level, BlockPos pos)
    {
        return !PredatorGatewayManager.protects(level, pos) && isTerrainCarveable(level, pos);
    }

    /** Terrain rules for a Predator gateway: any carveable cell not held by a ring. */
    public boolean mayCarveForGateway(ServerLevel level, BlockPos pos)
    {
        return !isClaimedPosition(level, pos) && isTerrainCarveable(level, pos);
    }

    /**
     * Checks run in this order: active hearth zones refuse, air is always allowed, carve-immune
     * tagged blocks and cells with a block entity refuse. Anything left must have a non-negative
     * destroy speed, which keeps unbreakable blocks such as bedrock.
     */
    private boolean isTerrainCarveable(ServerLevel level, BlockPos pos)
    {
        if (HearthBuildManager.insideActiveZone(level, pos))
        {
            return false;  // see HearthBuildManager#insideActiveZone
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_())
        {
            return true;
        }
        if (state.m_204336_(ModTags.Blocks.CARVE_IMMUNE))
        {
            return false;
        }
        if (level.m_7702_(pos) != null)
        {
            return false;
        }
        return state.m_60800_(level, pos) >= 0.0F;
    }

    /**
     * putIfAbsent means a later capture never overwrites an earlier reading.
     */
    private static void captureFootprint(ServerLevel level, Endpoint endpoint)
    {
        for (BlockPos pos : framePositions(endpoint))
        {
            endpoint.replacedStates.putIfAbsent(pos.m_121878_(), BlockStateCodec.write(level.m_8055_(pos)));
        }
        for (BlockPos pos : portalPositions(endpoint))
        {
            endpoint.replacedStates.putIfAbsent(pos.m_121878_(), BlockStateCodec.write(level.m_8055_(pos)));
        }
    }

    /**
     * Runs the same site search as tickSiting within one call, with the same attempt numbering,
     * and returns the first site found without placing it.
     */
    private Endpoint findNaturalDestination(ServerLevel level, int targetX, int targetZ,
                                            Direction.Axis axis, Direction facing)
    {
        for (int attempt = 0; attempt < SITE_ATTEMPT_LIMIT; ++attempt)
        {
            Endpoint endpoint = tryDestinationSite(level, targetX, targetZ, axis, facing, attempt);
            if (endpoint != null)
            {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Picks a column: the exact target on attempt 0, otherwise jittered by nextInt(129) - 64, that
     * is -64 to 64 blocks, then clamped to the border. It then scans downward for the clear site
     * whose footprint is most open.
     */
    private Endpoint tryDestinationSite(ServerLevel level, int targetX, int targetZ,
                                        Direction.Axis axis, Direction facing, int attempt)
    {
        RandomSource random = level.f_46441_;
        int x = targetX + (attempt == 0 ? 0 : random.m_188503_(129) - 64);
        int z = targetZ + (attempt == 0 ? 0 : random.m_188503_(129) - 64);
        int[] clamped = clampToBorder(level.m_6857_(), x, z);
        x = clamped[0];
        z = clamped[1];
        level.m_6325_(x >> 4, z >> 4);
        // Example: surface height 70 gives top 70 and floor 22, scanning 70, 68, … down to 22,
        // unless the top is clamped by the bottom or ceiling margins.
        int top = Mth.m_14045_(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                level.m_141937_() + 2, level.m_151558_() - CEILING_MARGIN);
        int floor = Math.max(level.m_141937_() + 2, top - SITE_SCAN_DEPTH);
        // Scan downward from the surface, keeping the most open clear site.
        BlockPos best = null;
        int bestOpenness = -1;
        for (int y = top; y >= floor; y -= 2)
        {
            BlockPos center = new BlockPos(x, y, z);
            loadFootprintChunks(level, center, axis);
            if (!siteIsClear(level, center, axis, facing, null))
            {
                continue;
            }
            int openness = openness(level, level.m_46472_(), center, axis);
            if (openness < 0)
            {
                continue;  // no floor under the apron
            }
            // Strictly greater keeps the higher site on ties, because the scan goes downward.
            if (openness > bestOpenness)
            {
                best = center;
                bestOpenness = openness;
            }
            if (openness >= FULLY_OPEN - OPEN_ENOUGH_SLACK)
            {
                break;     // open enough: stop scanning
            }
        }
        if (best == null)
        {
            return null;
        }
        // The chosen site's originals are captured now; placeFullEndpoint's later capture keeps
        // these readings because it uses putIfAbsent.
        Endpoint endpoint = new Endpoint(level.m_46472_(), best, axis, facing, level.f_46441_.m_188505_());
        captureFootprint(level, endpoint);
        return endpoint;
    }

    /**
     * Counts the open porch cells and portal interior cells at this position,
     * or -1 when no apron platform cell has a floor.
     */
    private static int openness(BlockGetter level, ResourceKey<Level> dimension,
                                BlockPos center, Direction.Axis axis)
    {
        Endpoint scratch = new Endpoint(dimension, center, axis, Direction.NORTH, 0L);
        boolean floor = false;
        int open = 0;
        for (ApronCell cell : apronCells(scratch))
        {
            BlockState state = level.m_8055_(cell.pos());
            if (cell.platform())
            {
                // A platform cell counts as floor when it is not air and either cannot be replaced
                // or holds a fluid, so a water cell counts.
                if (!state.m_60795_()
                        && (!state.m_247087_()
                        || !state.m_60819_().m_76178_()))
                {
                    floor = true;
                }
                continue;
            }
            if (isOpen(state))
            {
                open++;
            }
        }
        if (!floor)
        {
            return -1;
        }
        // Example: with a floor found, 20 open porch cells plus 61 open interior cells score 81,
        // enough to stop the scan.
        for (BlockPos pos : portalPositions(scratch))
        {
            if (isOpen(level.m_8055_(pos)))
            {
                open++;
            }
        }
        return open;
    }

    private static boolean isOpen(BlockState state)
    {
        // Air, or a replaceable block holding no fluid.
        return state.m_60795_()
                || (state.m_247087_()
                && state.m_60819_().m_76178_());
    }

    /**
     * Tries only the clamped target column. The height is 4 above the surface, or, when the column
     * has nothing above its bottom two layers, max(sea level + 16, 80); the result is clamped to
     * the build range. Example: surface 64 gives center y 68. The 7×5 floor below must be
     * carveable and is recorded as support cells for placeFullEndpoint to fill with Goo.
     */
    private Endpoint buildFallbackDestination(ServerLevel level, int targetX, int targetZ,
                                              Direction.Axis axis, Direction facing)
    {
        int[] clamped = clampToBorder(level.m_6857_(), targetX, targetZ);
        int x = clamped[0];
        int z = clamped[1];
        level.m_6325_(x >> 4, z >> 4);
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int preferred = surface <= level.m_141937_() + 2
                ? Math.max(level.m_5736_() + 16, 80)
                : surface + 4;
        int y = Mth.m_14045_(preferred, level.m_141937_() + 4, level.m_151558_() - CEILING_MARGIN);
        BlockPos center = new BlockPos(x, y, z);
        loadFootprintChunks(level, center, axis);
        if (!siteIsClear(level, center, axis, facing, null))
        {
            return null;
        }
        Endpoint endpoint = new Endpoint(level.m_46472_(), center, axis, facing, level.f_46441_.m_188505_());
        for (int u = -APRON_HALF_WIDTH; u <= APRON_HALF_WIDTH; ++u)
        {
            for (int n = -APRON_DEPTH; n <= APRON_DEPTH; ++n)
            {
                BlockPos floor = local(center, axis, u, -1, n);
                if (!isCarveable(level, floor))
                {
                    return null;
                }
                endpoint.replacedStates.put(floor.m_121878_(), BlockStateCodec.write(level.m_8055_(floor)));
                endpoint.supportPositions.add(floor.m_121878_());
            }
        }
        return endpoint;
    }

    /**
     * Neither the facing nor the zero seed change which chunks the footprint covers, so a
     * throwaway endpoint is enough.
     */
    private static void loadFootprintChunks(ServerLevel level, BlockPos center, Direction.Axis axis)
    {
        loadEndpointChunks(level, new Endpoint(level.m_46472_(), center, axis,
                Direction.NORTH, 0L));
    }

    /** Loads every chunk touched by the endpoint's frame, interior, apron and support cells. */
    private static void loadEndpointChunks(ServerLevel level, Endpoint endpoint)
    {
        Set<Long> chunks = new HashSet<>();
        for (BlockPos pos : framePositions(endpoint))
        {
            chunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        }
        for (BlockPos pos : portalPositions(endpoint))
        {
            chunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        }
        for (ApronCell cell : apronCells(endpoint))
        {
            chunks.add(ChunkPos.m_45589_(cell.pos().m_123341_() >> 4, cell.pos().m_123343_() >> 4));
        }
        for (long packed : endpoint.supportPositions)
        {
            BlockPos pos = BlockPos.m_122022_(packed);
            chunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        }
        for (long chunk : chunks)
        {
            level.m_6325_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk));
        }
    }

    /**
     * Tries the seed column, then 12 nearby offsets within two blocks, all at the seed's height;
     * the first clear site wins.
     */
    private BlockPos findBuildCenter(ServerLevel level, BlockPos seed, Direction.Axis axis,
                                     Direction facing, BlockPos allowedSeed)
    {
        int[][] offsets = new int[][]
                {
                        {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                        {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
                };
        for (int[] offset : offsets)
        {
            BlockPos candidate = seed.m_7918_(offset[0], 0, offset[1]);
            if (siteIsClear(level, candidate, axis, facing, allowedSeed))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Requires all 27 frame cells, all 61 interior cells and both two-cell exits to be in loaded
     * chunks, inside build height and carveable. The allowed seed cell is the only exception.
     * Apron cells are not checked here; placement skips any that may not be carved.
     */
    private boolean siteIsClear(ServerLevel level, BlockPos center, Direction.Axis axis,
                                Direction facing, BlockPos allowedSeed)
    {
        Endpoint scratch = new Endpoint(level.m_46472_(), center, axis, facing, 0L);
        // Every footprint cell must be loaded, inside build height and carveable.
        for (BlockPos pos : framePositions(scratch))
        {
            if (level.m_151570_(pos) || !level.m_46805_(pos))
            {
                return false;
            }
            if (allowedSeed != null && pos.equals(allowedSeed))
            {
                continue;
            }
            if (!isCarveable(level, pos))
            {
                return false;
            }
        }
        for (BlockPos pos : portalPositions(scratch))
        {
            if (level.m_151570_(pos) || !level.m_46805_(pos))
            {
                return false;
            }
            if (allowedSeed != null && pos.equals(allowedSeed))
            {
                continue;
            }
            if (!isCarveable(level, pos))
            {
                return false;
            }
        }
        // Both exits need two carveable cells to stand in.
        for (Direction side : new Direction[]{facing, facing.m_122424_()})
        {
            BlockPos exit = center.m_121945_(side);
            for (BlockPos pos : new BlockPos[]{exit, exit.m_7494_()})
            {
                if (level.m_151570_(pos) || !level.m_46805_(pos))
                {
                    return false;
                }
                if (allowedSeed != null && pos.equals(allowedSeed))
                {
                    continue;
                }
                if (!isCarveable(level, pos))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean canConstructionReplace(ServerLevel level, BlockPos pos)
    {
        return isCarveable(level, pos);
    }

    /**
     * Every loaded dimension other than the vault with at least MIN_DIMENSION_HEIGHT blocks of
     * height, in the server's own key order.
     */
    private static List<ResourceKey<Level>> candidateDimensions(MinecraftServer server)
    {
        List<ResourceKey<Level>> out = new ArrayList<>();
        for (ResourceKey<Level> key : server.m_129784_())
        {
            if (key.equals(PredatorVaultRegistry.DIMENSION))
            {
                continue;
            }
            ServerLevel level = server.m_129880_(key);
            if (level != null && level.m_141928_() >= MIN_DIMENSION_HEIGHT)
            {
                out.add(key);
            }
        }
        return out;
    }

    /**
     * Direction and distance are drawn independently, each uniformly. Example: source (0, 0),
     * angle π/2 and distance 2000 give about (0, 2000) after flooring, then border clamping.
     */
    private static int[] chooseRandomTargetXZ(RandomSource random, ServerLevel targetLevel,
                                              BlockPos source)
    {
        double angle = random.m_188500_() * Math.PI * 2.0D;
        int distance = RANDOM_MIN_DISTANCE + random.m_188503_(
                RANDOM_MAX_DISTANCE - RANDOM_MIN_DISTANCE + 1);
        int x = source.m_123341_() + Mth.m_14107_(Math.cos(angle) * distance);
        int z = source.m_123343_() + Mth.m_14107_(Math.sin(angle) * distance);
        return clampToBorder(targetLevel.m_6857_(), x, z);
    }

    /**
     * Keeps targets 32 blocks inside the border, with a half width never below 0. Example: a
     * border of size 1000 centered at (0, 0) gives half 468, so both x and z are clamped to
     * -468..468.
     */
    private static int[] clampToBorder(WorldBorder border, int x, int z)
    {
        double half = Math.max(0.0D, border.m_61959_() * 0.5D - 32.0D);
        int minX = Mth.m_14107_(border.m_6347_() - half);
        int maxX = Mth.m_14107_(border.m_6347_() + half);
        int minZ = Mth.m_14107_(border.m_6345_() - half);
        int maxZ = Mth.m_14107_(border.m_6345_() + half);
        return new int[]{Mth.m_14045_(x, minX, maxX), Mth.m_14045_(z, minZ, maxZ)};
    }

    /**
     * Linear search over all pairs, checking the source before the destination of each; only
     * endpoints with a live portal match.
     */
    private PortalMatch findPortalAt(ServerLevel level, BlockPos pos)
    {
        for (PortalPair pair : pairs.values())
        {
            if (pair.source.dimension.equals(level.m_46472_()) && pair.source.portalActive
                    && portalPositions(pair.source).contains(pos))
            {
                return new PortalMatch(pair, true);
            }
            if (pair.destination != null && pair.destination.dimension.equals(level.m_46472_())
                    && pair.destination.portalActive && portalPositions(pair.destination).contains(pos))
            {
                return new PortalMatch(pair, false);
            }
        }
        return null;
    }

    /**
     * Matches any cell the ring manages, whatever the pair's state, including frame, apron and
     * support cells as well as the interior.
     */
    private PortalMatch findManagedMaterialAt(ServerLevel level, BlockPos pos)
    {
        for (PortalPair pair : pairs.values())
        {
            if (endpointContainsManagedPosition(pair.source, level, pos))
            {
                return new PortalMatch(pair, true);
            }
            if (pair.destination != null
                    && endpointContainsManagedPosition(pair.destination, level, pos))
            {
                return new PortalMatch(pair, false);
            }
        }
        return null;
    }

    private boolean endpointContainsManagedPosition(Endpoint endpoint, ServerLevel level, BlockPos pos)
    {
        if (!endpoint.dimension.equals(level.m_46472_()))
        {
            return false;
        }
        return activeManagedPositions(endpoint).contains(pos);
    }

    /**
     * Lists the cells in the order teardown visits them: interior, frame, apron and support, each
     * newest first. The LinkedHashSet drops repeats, such as a floor pad cell that is also an
     * apron platform cell, keeping the earlier one. Counts are clamped to the lists they index.
     */
    private static List<BlockPos> activeManagedPositions(Endpoint endpoint)
    {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        int interior = Math.min(endpoint.placedInteriorCount, PORTAL_UY.length);
        for (int i = interior - 1; i >= 0; --i)
        {
            positions.add(interiorPosition(endpoint, i));
        }
        List<BlockPos> frame = framePositions(endpoint);
        int count = Math.min(endpoint.placedFrameCount, frame.size());
        for (int i = count - 1; i >= 0; --i)
        {
            positions.add(frame.get(i));
        }
        List<ApronCell> apron = apronCells(endpoint);
        int placed = Math.min(endpoint.placedApronCount, apron.size());
        for (int i = placed - 1; i >= 0; --i)
        {
            positions.add(apron.get(i).pos());
        }
        for (int i = endpoint.supportPositions.size() - 1; i >= 0; --i)
        {
            positions.add(BlockPos.m_122022_(endpoint.supportPositions.get(i)));
        }
        return new ArrayList<>(positions);
    }

    /**
     * Rebuilt on each call, in FRAME_UY order, so index i always names the same cell for a given
     * center and axis.
     */
    private static List<BlockPos> framePositions(Endpoint endpoint)
    {
        List<BlockPos> out = new ArrayList<>(FRAME_UY.length);
        for (int[] uv : FRAME_UY)
        {
            out.add(local(endpoint.center, endpoint.axis, uv[0], uv[1], 0));
        }
        return out;
    }

    private static List<BlockPos> portalPositions(Endpoint endpoint)
    {
        List<BlockPos> out = new ArrayList<>(PORTAL_UY.length);
        for (int[] uv : PORTAL_UY)
        {
            out.add(local(endpoint.center, endpoint.axis, uv[0], uv[1], 0));
        }
        return out;
    }

    /**
     * A Fisher–Yates shuffle driven by java.util.Random seeded with interiorSeed, so the order is
     * the same every time and placedInteriorCount still points at the right cells after a reload;
     * it is cached on first use.
     */
    private static int[] interiorOrder(Endpoint endpoint)
    {
        if (endpoint.interiorOrder == null)
        {
            int n = PORTAL_UY.length;
            int[] order = new int[n];
            for (int i = 0; i < n; ++i)
            {
                order[i] = i;
            }
            Random random = new Random(endpoint.interiorSeed);
            for (int i = n - 1; i > 0; --i)
            {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            endpoint.interiorOrder = order;
        }
        return endpoint.interiorOrder;
    }

    /**
     * The step-th cell in the shuffled order, not the step-th cell of PORTAL_UY.
     */
    private static BlockPos interiorPosition(Endpoint endpoint, int step)
    {
        int[] uv = PORTAL_UY[interiorOrder(endpoint)[step]];
        return local(endpoint.center, endpoint.axis, uv[0], uv[1], 0);
    }

    /**
     * Building and teardown both go through this list, so placedApronCount always refers to the
     * same cells.
     */
    private static List<ApronCell> apronCells(Endpoint endpoint)
    {
        List<ApronCell> geometric = apronCellsInGeometricOrder(endpoint);
        int[] order = apronOrder(endpoint, geometric.size());
        List<ApronCell> out = new ArrayList<>(geometric.size());
        for (int index : order)
        {
            out.add(geometric.get(index));
        }
        return out;
    }

    /**
     * The order is rebuilt whenever the cached one is missing or sized for a different cell count.
     */
    private static int[] apronOrder(Endpoint endpoint, int n)
    {
        int[] order = endpoint.apronOrder;
        if (order == null || order.length != n)
        {
            order = new int[n];
            for (int i = 0; i < n; ++i)
            {
                order[i] = i;
            }
            Random random = new Random(endpoint.interiorSeed ^ APRON_ORDER_SALT);
            for (int i = n - 1; i > 0; --i)
            {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            endpoint.apronOrder = order;
        }
        return order;
    }

    /**
     * Lists the 57 apron cells. The depth-0 row has 5 platform cells, because the two frame
     * footing cells are skipped. Each of the four depth rows at ±1 and ±2 has 7 platform cells and
     * 6 porch cells. The front sign is the facing's step along the ring's normal axis, and 0
     * becomes 1. Example: axis X facing SOUTH gives +1, so the z+1 row comes before z-1.
     */
    private static List<ApronCell> apronCellsInGeometricOrder(Endpoint endpoint)
    {
        List<ApronCell> out = new ArrayList<>(64);
        int front = endpoint.axis == Direction.Axis.X
                ? endpoint.facing.m_122431_() : endpoint.facing.m_122429_();
        if (front == 0)
        {
            front = 1;
        }
        for (int depth = 0; depth <= APRON_DEPTH; ++depth)
        {
            int[] normals = depth == 0 ? new int[]{0} : new int[]{front * depth, -front * depth};
            for (int n : normals)
            {
                for (int u = -APRON_HALF_WIDTH; u <= APRON_HALF_WIDTH; ++u)
                {
                    if (n == 0 && isFrameCell(u, -1))
                    {
                        continue;
                    }
                    out.add(new ApronCell(local(endpoint.center, endpoint.axis, u, -1, n), true));
                }
                if (n != 0)
                {
                    for (int y = 0; y < PORCH_HEIGHT; ++y)
                    {
                        for (int u = -PORCH_HALF_WIDTH; u <= PORCH_HALF_WIDTH; ++u)
                        {
                            out.add(new ApronCell(local(endpoint.center, endpoint.axis, u, y, n), false));
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Linear scan of the 27 frame offsets.
     */
    private static boolean isFrameCell(int u, int y)
    {
        for (int[] uv : FRAME_UY)
        {
            if (uv[0] == u && uv[1] == y)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps in-plane (u, y, normal) offsets to world offsets: on axis X, u goes on x and normal on
     * z; on axis Z they swap. Example: center (10, 64, 20), axis Z, u 3, y 1, normal -2 gives (8,
     * 65, 23).
     */
    private static BlockPos local(BlockPos center, Direction.Axis axis, int u, int y, int normal)
    {
        if (axis == Direction.Axis.X)
        {
            return center.m_7918_(u, y, normal);
        }
        return center.m_7918_(normal, y, u);
    }

    /**
     * Row by row from the center row up, left to right; building uses the shuffled order instead.
     */
    private static int[][] buildPortalSurface()
    {
        List<int[]> cells = new ArrayList<>();
        addRow(cells, 0, -2, 2);
        addRow(cells, 1, -4, 4);
        addRow(cells, 2, -4, 4);
        addRow(cells, 3, -4, 4);
        addRow(cells, 4, -4, 4);
        addRow(cells, 5, -3, 3);
        addRow(cells, 6, -3, 3);
        addRow(cells, 7, -2, 2);
        addRow(cells, 8, 0, 0);
        return cells.toArray(int[][]::new);
    }

    private static void addRow(List<int[]> cells, int y, int minU, int maxU)
    {
        for (int u = minU; u <= maxU; ++u)
        {
            cells.add(new int[]{u, y});
        }
    }

    /**
     * sourceSide is true when the match was on the source endpoint and false for the destination.
     */
    private record PortalMatch(PortalPair pair, boolean sourceSide) { }

    /**
     * platform true is a Goo floor cell at y -1; false is a porch cell to be carved to air.
     */
    private record ApronCell(BlockPos pos, boolean platform) { }

    /**
     * Normal path is CONSTRUCTING, SITING, OPENING, ACTIVE; startDeconstruction moves any
     * non-DESTROYING state to DECONSTRUCTING. Saved by name.
     */
    private enum PairState
    {
        CONSTRUCTING,
        SITING,
        OPENING,
        ACTIVE,
        DECONSTRUCTING,
        DESTROYING
    }

    /**
     * The source is fixed for life. The destination dimension and target column can be rerolled,
     * and the destination endpoint can be cleared and rebuilt.
     */
    private static final class PortalPair
    {
        private final UUID id;
        private final UUID owner;
        private final Endpoint source;
        private ResourceKey<Level> destinationDimension;
        private int targetX;
        private int targetZ;
        private Endpoint destination;
        private PairState state = PairState.CONSTRUCTING;
        private long nextActionTick;
        /**
         * Next siting attempt number, saved so a reload resumes the search.
         */
        private int siteAttempt;

        private PortalPair(UUID id, UUID owner, Endpoint source,
                           ResourceKey<Level> destinationDimension, int targetX, int targetZ)
        {
            this.id = id;
            this.owner = owner;
            this.source = source;
            this.destinationDimension = destinationDimension;
            this.targetX = targetX;
            this.targetZ = targetZ;
        }

        private CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128362_("Owner", owner);
            tag.m_128359_("State", state.name());
            tag.m_128365_("Source", source.save());
            tag.m_128359_("DestinationDimension", destinationDimension.m_135782_().toString());
            tag.m_128405_("TargetX", targetX);
            tag.m_128405_("TargetZ", targetZ);
            tag.m_128356_("NextActionTick", nextActionTick);
            tag.m_128405_("SiteAttempt", siteAttempt);
            if (destination != null)
            {
                tag.m_128365_("Destination", destination.save());
            }
            return tag;
        }

        /**
         * An unknown state name falls back to DECONSTRUCTING, so a record that cannot be
         * understood is taken down, not left running.
         */
        private static PortalPair load(CompoundTag tag)
        {
            if (!tag.m_128403_("Id") || !tag.m_128403_("Owner") || !tag.m_128441_("Source"))
            {
                return null;
            }
            Endpoint source = Endpoint.load(tag.m_128469_("Source"));
            ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("DestinationDimension"));
            if (source == null || dimensionId == null)
            {
                return null;
            }
            ResourceKey<Level> destinationKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            PortalPair pair = new PortalPair(tag.m_128342_("Id"), tag.m_128342_("Owner"), source,
                    destinationKey, tag.m_128451_("TargetX"), tag.m_128451_("TargetZ"));
            try
            {
                pair.state = PairState.valueOf(tag.m_128461_("State"));
            }
            catch (IllegalArgumentException ignored)
            {
                pair.state = PairState.DECONSTRUCTING;
            }
            pair.nextActionTick = tag.m_128454_("NextActionTick");
            pair.siteAttempt = tag.m_128451_("SiteAttempt");
            // Tag type 10 means a compound; without one the pair loads with no destination.
            if (tag.m_128425_("Destination", 10))
            {
                pair.destination = Endpoint.load(tag.m_128469_("Destination"));
            }
            return pair;
        }
    }

    /**
     * One side of a ring: its fixed placement, progress counts, and the recorded originals that
     * teardown puts back.
     */
    private static final class Endpoint
    {
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final Direction.Axis axis;
        private final Direction facing;
        private final long interiorSeed;
        private int placedFrameCount;
        private int placedInteriorCount;
        private int placedApronCount;
        /**
         * -2 means the support walk has not started, 0 or more is the next support index to
         * restore, and DONE means finished.
         */
        private int deconstructCursor = -2;
        // Consecutive teardown steps stalled on an unloaded chunk; see stalled.
        private int teardownStalls;
        private boolean portalActive;
        /**
         * Packed position to saved original block state, the first reading kept for each cell.
         */
        private final Map<Long, CompoundTag> replacedStates = new HashMap<>();
        /**
         * Cells added outside the fixed shapes (floor pads and exit carving), in the order they
         * were changed.
         */
        private final List<Long> supportPositions = new ArrayList<>();
        // Seeded build orders, regenerated from interiorSeed and never saved.
        private int[] interiorOrder;
        private int[] apronOrder;

        private Endpoint(ResourceKey<Level> dimension, BlockPos center, Direction.Axis axis,
                         Direction facing, long interiorSeed)
        {
            this.dimension = dimension;
            // Stored immutable, so a mutable position passed in cannot later move the endpoint.
            this.center = center.m_7949_();
            this.axis = axis;
            this.facing = facing;
            this.interiorSeed = interiorSeed;
        }

        /**
         * The stall count and the shuffled orders are not written; the orders are rebuilt from the
         * saved seed.
         */
        private CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Dimension", dimension.m_135782_().toString());
            tag.m_128356_("Center", center.m_121878_());
            tag.m_128359_("Axis", axis.m_122477_());
            tag.m_128359_("Facing", facing.m_122433_());
            tag.m_128356_("InteriorSeed", interiorSeed);
            tag.m_128405_("PlacedFrameCount", placedFrameCount);
            tag.m_128405_("PlacedInteriorCount", placedInteriorCount);
            tag.m_128405_("PlacedApronCount", placedApronCount);
            tag.m_128405_("DeconstructCursor", deconstructCursor);
            tag.m_128379_("PortalActive", portalActive);
            ListTag replaced = new ListTag();
            for (Map.Entry<Long, CompoundTag> entry : replacedStates.entrySet())
            {
                CompoundTag e = new CompoundTag();
                e.m_128356_("Pos", entry.getKey());
                e.m_128365_("State", entry.getValue().m_6426_());
                replaced.add(e);
            }
            tag.m_128365_("Replaced", replaced);
            long[] support = new long[supportPositions.size()];
            for (int i = 0; i < support.length; ++i)
            {
                support[i] = supportPositions.get(i);
            }
            tag.m_128388_("Support", support);
            return tag;
        }

        private static Endpoint load(CompoundTag tag)
        {
            ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            if (dimensionId == null)
            {
                return null;
            }
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            // Anything other than "z" loads as the X axis.
            Direction.Axis axis = "z".equalsIgnoreCase(tag.m_128461_("Axis"))
                    ? Direction.Axis.Z : Direction.Axis.X;
            Direction facing = Direction.m_122402_(tag.m_128461_("Facing"));
            // Only horizontal facings are kept; anything else becomes NORTH.
            if (facing == null || !facing.m_122434_().m_122479_())
            {
                facing = Direction.NORTH;
            }
            BlockPos center = BlockPos.m_122022_(tag.m_128454_("Center"));
            // Saves without a seed derive one from the center.
            boolean legacy = !tag.m_128425_("InteriorSeed", 4);
            // Tag type 4 is a long. Without one, the seed is the packed center times the salt, so
            // an older record still gets the same order on every load.
            long seed = legacy ? center.m_121878_() * APRON_ORDER_SALT : tag.m_128454_("InteriorSeed");
            Endpoint endpoint = new Endpoint(dimension, center, axis, facing, seed);
            endpoint.placedFrameCount = tag.m_128451_("PlacedFrameCount");
            endpoint.placedApronCount = tag.m_128451_("PlacedApronCount");
            endpoint.portalActive = tag.m_128471_("PortalActive");
            endpoint.deconstructCursor = tag.m_128441_("DeconstructCursor")
                    ? tag.m_128451_("DeconstructCursor") : -2;
            ListTag replaced = tag.m_128437_("Replaced", 10);
            for (int i = 0; i < replaced.size(); ++i)
            {
                CompoundTag e = replaced.m_128728_(i);
                if (e.m_128425_("State", 10))
                {
                    endpoint.replacedStates.put(e.m_128454_("Pos"), e.m_128469_("State"));
                }
            }
            for (long packed : tag.m_128467_("Support"))
            {
                endpoint.supportPositions.add(packed);
            }
            if (tag.m_128441_("PlacedInteriorCount"))
            {
                endpoint.placedInteriorCount = tag.m_128451_("PlacedInteriorCount");
            }
            else
            {
                // Saves without an interior count: an active or sealed
                // portal counts as fully filled.
                boolean filled = endpoint.portalActive
                        || tag.m_128471_("OpeningSealed");
                endpoint.placedInteriorCount = filled ? PORTAL_UY.length : 0;
            }
            // Seedless saves kept one teardown cursor over support and frame
            // cells together; split it into a frame count and a support cursor.
            if (legacy && endpoint.deconstructCursor >= 0)
            {
                int support = endpoint.supportPositions.size();
                int cursor = endpoint.deconstructCursor;
                List<BlockPos> frame = framePositions(endpoint);
                int placed = Math.min(endpoint.placedFrameCount, frame.size());
                int shared = 0;
                for (int i = 0; i < placed; ++i)
                {
                    if (endpoint.supportPositions.contains(frame.get(i).m_121878_()))
                    {
                        ++shared;
                    }
                }
                if (cursor >= support)
                {
                    // The cursor was still in the frame part: keep that many
                    // frame cells and restart the support cursor afterwards.
                    endpoint.placedFrameCount = Math.min(placed, cursor - support + 1 + shared);
                    endpoint.deconstructCursor = -2;
                }
                else
                {
                    // The frame was already gone; continue down the support cells.
                    endpoint.placedFrameCount = 0;
                    endpoint.deconstructCursor = cursor;
                }
            }
            return endpoint;
        }
    }
}
