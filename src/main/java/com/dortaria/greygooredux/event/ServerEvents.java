/*
 * Runs the mod's per-tick server work, plus a failsafe that purges all loaded Goo when server
 * ticks stay slow. In the START phase the tick's start time is stored. In the END phase,
 * onServerTick drives the per-level and server-wide managers and passes them the previous tick's
 * full cost; then measureFullTickCost, registered at lowest priority, records this tick's cost for
 * the next tick. The failsafe keeps its smoothed tick time, outage start, recovery start and
 * sample count in static fields, which resetCatastrophicTimer clears. Other handlers protect
 * claimed Extraplanar blocks from breaking and explosions, and pass chunk, level and shutdown
 * events on to the managers.
 */
package com.dortaria.greygooredux.event;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.aetherial.AetherialSupportController;
import com.dortaria.greygooredux.aetherial.AetherialSwarmManager;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;
import com.dortaria.greygooredux.goo.GooWorldState;
import com.dortaria.greygooredux.hearth.HearthBuildManager;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.terra.TerraChunkManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerEvents {
    private ServerEvents() {}
    /**
     * Set in each START phase; measureFullTickCost subtracts it in the END phase.
     */
    private static long tickStartNanos;
    /**
     * Cost of the most recent full tick. It is read before being overwritten, so consumers in
     * onServerTick see the previous tick's value; it is zero until the first END phase.
     */
    private static long lastFullTickNanos;
    /**
     * -1 means no outage is being timed; otherwise it holds the nanoTime at which the smoothed
     * tick time first reached the bad threshold.
     */
    private static long catastrophicBadSinceNanos = -1L;
    private static long catastrophicRecoverySinceNanos = -1L;
    private static long catastrophicAverageTickNanos;
    private static int catastrophicBadSamples;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) { tickStartNanos = System.nanoTime(); return; }
        // Captured before the lowest-priority handler updates it, so this is the cost of the
        // previous tick, not the current one.
        long tickNanos = lastFullTickNanos;
        for (ServerLevel level : event.getServer().m_129785_()) {
            AetherialSwarmManager.get(level).tick(level);
            GooWorldState state = GooWorldState.get(level);
            state.enforcePrismaticExtinction(level);
            state.evaluateWatchdogs(level, tickNanos);
        }
        ExtraplanarPortalManager.get(event.getServer()).tick(event.getServer());
        HearthBuildManager.get(event.getServer()).tick(event.getServer());
        evaluateCatastrophicFailsafe(event, tickNanos);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void measureFullTickCost(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Runs after the other END handlers, so the span includes their work; the result is
        // clamped at zero. Example: a start at 1,000,000 ns and an end at 61,000,000 ns give
        // 60,000,000 ns, a 60 ms tick.
        lastFullTickNanos = Math.max(0L, System.nanoTime() - tickStartNanos);
        GreyGooFlightRecorder.tick(lastFullTickNanos);
    }

    /**
     * Turns the stream of tick costs into a purge decision. The smoothed cost must stay at or
     * above the configured MSPT for at least the configured duration and across at least the
     * configured number of ticks. Forgetting an outage takes five seconds at or below the recovery
     * threshold.
     */
    private static void evaluateCatastrophicFailsafe(TickEvent.ServerTickEvent event, long tickNanos) {
        if (!GooConfig.CATASTROPHIC_FAILSAFE_ENABLED.get()) {
            resetCatastrophicTimer();
            return;
        }
        // The failsafe only runs while some Goo is loaded.
        if (!hasAnyLoadedGoo(event)) {
            resetCatastrophicTimer();
            return;
        }
        // Exponential smoothing (4/5 old, 1/5 new) so a single slow tick does not start the timer.
        catastrophicAverageTickNanos = catastrophicAverageTickNanos == 0L
                ? tickNanos
                : (catastrophicAverageTickNanos * 4L + tickNanos) / 5L;
        // The first sample after a reset seeds the average directly. After that, a 100 ms average
        // and a 600 ms tick give (400 + 600) / 5 = 200 ms.
        long now = System.nanoTime();
        long badThreshold = GooConfig.CATASTROPHIC_FAILSAFE_MSPT.get().longValue() * 1_000_000L;
        // Recovery needs half the bad threshold, but never less than 250 ms. A 1000 ms limit
        // recovers at 500 ms; with a limit of 250 ms or less, any average below the limit counts
        // as recovered.
        long recoveryThreshold = Math.max(250_000_000L, badThreshold / 2L);
        if (catastrophicAverageTickNanos >= badThreshold) {
            if (catastrophicBadSinceNanos < 0L) catastrophicBadSinceNanos = now;
            catastrophicRecoverySinceNanos = -1L;
            // Counts ticks, not seconds. The count survives interrupted recovery and is cleared
            // only by resetCatastrophicTimer.
            catastrophicBadSamples++;
        } else if (catastrophicBadSinceNanos >= 0L && catastrophicAverageTickNanos <= recoveryThreshold) {
            if (catastrophicRecoverySinceNanos < 0L) catastrophicRecoverySinceNanos = now;
            // Five wall-clock seconds of recovered ticks clear the timer.
            if (now - catastrophicRecoverySinceNanos >= 5L * 1_000_000_000L) {
                resetCatastrophicTimer();
                return;
            }
        } else if (catastrophicBadSinceNanos >= 0L) {
            // Ambiguous load interrupts recovery without discarding the outage evidence.
            catastrophicRecoverySinceNanos = -1L;
        }
        if (catastrophicBadSinceNanos < 0L) return;
        long requiredNanos = GooConfig.CATASTROPHIC_FAILSAFE_DURATION_SECONDS.get().longValue() * 1_000_000_000L;
        long badElapsedNanos = now - catastrophicBadSinceNanos;
        // Both conditions must hold. A handful of very long ticks can fill the duration but not
        // the sample count.
        if (badElapsedNanos < requiredNanos
                || catastrophicBadSamples < GooConfig.CATASTROPHIC_FAILSAFE_MIN_SAMPLES.get().intValue()) {
            return;
        }
        triggerCatastrophicNuke(event.getServer(),
                "server collapse: " + catastrophicBadSamples + " catastrophic samples / "
                        + badElapsedNanos / 1_000_000L + " ms elapsed / smoothed MSPT "
                        + catastrophicAverageTickNanos / 1_000_000L + " ms", true);
    }

    /** Purges all active Goo, reported as an automatic failsafe trigger. */
    public static int triggerCatastrophicNuke(MinecraftServer server, String reason) {
        return triggerCatastrophicNuke(server, reason, true);
    }

    /**
     * Purges every level's Aetherial swarms and Goo state and sums the counts they return. When
     * automatic is true it logs an error, sends the failsafe broadcast and records a catastrophic
     * entry; otherwise it logs at info level, sends the operator broadcast and records a command
     * subsystem entry.
     */
    public static int triggerCatastrophicNuke(MinecraftServer server, String reason, boolean automatic) {
        int removed = 0;
        for (ServerLevel level : server.m_129785_()) {
            removed += AetherialSwarmManager.catastrophicPurge(level);
            removed += GooWorldState.get(level).catastrophicPurge(level);
        }
        if (automatic) {
            GreyGooRedux.LOGGER.error("CATASTROPHIC GOO FAILSAFE FIRED ({}). Removed {} loaded Goo cells across all dimensions; no survivor seeds preserved.", reason, removed);
        } else {
            GreyGooRedux.LOGGER.info("Grey Goo Redux purge requested ({}). Removed {} loaded Goo cells across all dimensions.", reason, removed);
        }
        Component message = Component.m_237113_(automatic
                ? "[Grey Goo Redux] Catastrophic performance failsafe activated: all active Goo has been purged." 
                : "[Grey Goo Redux] An operator purged all active Goo.");
        // Sent to each player in the server's player list.
        server.m_6846_().m_11314_().forEach(player -> player.m_213846_(message));
        // Terra chunk state is purged as well.
        for (ServerLevel level : server.m_129785_()) TerraChunkManager.catastrophicPurge(level);
        if (automatic) {
            GreyGooFlightRecorder.catastrophic(reason, removed);
        } else {
            GreyGooFlightRecorder.subsystem(
                    "command", "operator_purge", removed, 0L);
        }
        // Also runs on the operator path, so a manual purge clears any outage being timed as well.
        resetCatastrophicTimer();
        // The returned count covers only the swarm and Goo-state purges; the Terra purge above
        // adds nothing to it.
        return removed;
    }

    /** Whether any level has an active Aetherial swarm or loaded Goo. */
    private static boolean hasAnyLoadedGoo(TickEvent.ServerTickEvent event) {
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Returns on the first level with anything active, so later levels are not queried.
            if (AetherialSwarmManager.hasActive(level)) return true;
            if (GooWorldState.get(level).hasAnyLoadedGoo(level)) return true;
        }
        return false;
    }

    /**
     * Puts all four failsafe fields back to idle. Called when the failsafe is off, when no Goo is
     * loaded, when recovery completes, after any purge and on level unload.
     */
    private static void resetCatastrophicTimer() {
        catastrophicBadSinceNanos = -1L;
        catastrophicRecoverySinceNanos = -1L;
        catastrophicAverageTickNanos = 0L;
        catastrophicBadSamples = 0;
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isExtraplanarMaterial(event.getState())) return;
        // Cancelling stops the break only for Extraplanar goo or portal blocks at positions the
        // portal manager has claimed; other blocks break normally.
        if (ExtraplanarPortalManager.get(level.m_7654_()).isClaimedPosition(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ExtraplanarPortalManager portals = ExtraplanarPortalManager.get(level.m_7654_());
        // Drops claimed Extraplanar blocks from the explosion's block list, so they survive while
        // the rest of the blast goes ahead.
        event.getAffectedBlocks().removeIf(pos -> isExtraplanarMaterial(level.m_8055_(pos))
                && portals.isClaimedPosition(level, pos));
    }

    private static boolean isExtraplanarMaterial(BlockState state) {
        return state.m_60713_(ModBlocks.EXTRAPLANAR_GOO.get()) || state.m_60713_(ModBlocks.EXTRAPLANAR_PORTAL.get());
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ChunkPos pos = event.getChunk().m_7697_();
        // The chunk position is taken now, and the sterilize call is queued on the server executor
        // instead of running inside the load event.
        level.m_7654_().execute(() -> GooWorldState.get(level).sterilizeMarkedChunk(level, pos));
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Both managers drop their data for this chunk.
            AetherialSwarmManager.unloadChunk(level, event.getChunk().m_7697_());
            GooWorldState.get(level).unloadChunk(event.getChunk().m_7697_());
        }
    }


    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ExtraplanarPortalManager.clearGuards();
        // A failure here is logged, so shutdown carries on.
        try {
            HearthBuildManager.releaseAllUndoChunks(event.getServer());
        } catch (Exception exception) {
            GreyGooRedux.LOGGER.warn("[hearth] could not release undo chunks on shutdown", exception);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            GooWorldState.remove(level);
            AetherialSwarmManager.remove(level);
            // Cleared in full on any server level unload, unlike the per-level removals above.
            AetherialSupportController.clearAll();
            resetCatastrophicTimer();
        }
    }
}
