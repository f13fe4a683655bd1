package com.dortaria.greygooredux.extraplanar;

import com.dortaria.greygooredux.GreyGooRedux;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Keeps a traveler's effects intact across a cross-dimension crossing: re-sends the active effects to the
 * player's own client, and restores effects captured before the crossing that went missing during it.
 */
final class ExtraplanarEffectGuard {

    /** Delays, in ticks after a capture, for the passes that restore missing effects. */
    private static final long[] RETRY_DELAYS = {
            20, 40, 80, 120, 160, 200
    };

    /** Effects captured at departure, keyed by player. */
    private static final java.util.Map<UUID, java.util.List<net.minecraft.world.effect.MobEffectInstance>> CAPTURED =
            new java.util.HashMap<>();
    /** Tick the capture was taken. */
    private static final java.util.Map<UUID, Long> CAPTURE_TICK = new java.util.HashMap<>();
    /** Server that took the capture; a pending capture is only replayed on that server. */
    private static final java.util.Map<UUID, net.minecraft.server.MinecraftServer> CAPTURE_SERVER =
            new java.util.HashMap<>();
    /** Index of the next pass to run for each pending capture, 0 when it has not run yet. */
    private static final java.util.Map<UUID, Integer> NEXT_PASS = new java.util.HashMap<>();
    /** Game time until which a landing grace granted to each player lasts. */
    private static final java.util.Map<UUID, Long> GRACE_UNTIL = new java.util.HashMap<>();

    /** Record that a landing grace lasting {@code ticks} was just granted to this player. */
    public static void noteGranted(ServerPlayer player, int ticks) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // A later grant replaces an earlier one. Entries are only ever removed by clearAll, never
        // when the grace expires.
        GRACE_UNTIL.put(player.m_20148_(), server.m_129783_().m_46467_() + ticks);
    }

    /** Drop every capture, pending pass and recorded grace. */
    static void clearAll() {
        CAPTURED.clear();
        CAPTURE_TICK.clear();
        CAPTURE_SERVER.clear();
        NEXT_PASS.clear();
        GRACE_UNTIL.clear();
    }

    private ExtraplanarEffectGuard() {}

    static void resync(ServerPlayer player) {
        int refreshed = 0;
        for (MobEffectInstance instance : player.m_21220_()) {
            // One packet per active effect. Only the player's own client is updated; server-side
            // effects are unchanged.
            player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(player.m_19879_(), instance));
            refreshed++;
        }
        if (refreshed > 0) {
            GreyGooRedux.LOGGER.debug("[extraplanar] re-sent {} effect(s) to {} after a crossing",
                    refreshed, player.m_36316_().getName());
        }
    }

    /**
     * Capture a player's effects on departure, so effects that go missing during the crossing can be
     * restored afterwards.
     */
    static void capture(ServerPlayer player, ServerLevel level) {
        UUID playerId = player.m_20148_();
        java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();
        for (net.minecraft.world.effect.MobEffectInstance active : player.m_21220_()) {
            // Copied, so later changes to the player's live instances leave the capture as it was
            // at departure.
            effects.add(new net.minecraft.world.effect.MobEffectInstance(active));
        }
        // With nothing to capture, any earlier capture and its schedule are dropped, so its passes
        // cannot replay onto this crossing.
        if (effects.isEmpty()) {
            clear(playerId);
            return;
        }
        int infinite = 0;
        for (net.minecraft.world.effect.MobEffectInstance instance : effects) {
            if (instance.m_267577_()) infinite++;
        }
        if (infinite > 0) {
            GreyGooRedux.LOGGER.info("[extraplanar] captured {} effect(s) for {} before crossing, {} infinite",
                    effects.size(), player.m_36316_().getName(), infinite);
        }
        CAPTURED.put(playerId, effects);
        // Any retry schedule left from an earlier capture is replaced by one starting from this capture.
        CAPTURE_TICK.put(playerId, level.m_7654_().m_129783_().m_46467_());
        CAPTURE_SERVER.put(playerId, level.m_7654_());
        // NEXT_PASS drives tick. The four per-player maps must be kept in step, or tick discards
        // the capture.
        NEXT_PASS.put(playerId, 0);
    }

    /** Run each restore pass that has come due for the captures taken on this server. */
    static void tick(MinecraftServer server, long gameTime) {
        Iterator<Map.Entry<UUID, Integer>> it = NEXT_PASS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            UUID playerId = entry.getKey();
            int pass = entry.getValue();
            Long captureTick = CAPTURE_TICK.get(playerId);
            List<MobEffectInstance> captured = CAPTURED.get(playerId);
            // Only a complete capture taken on this server, with a valid pass, can be replayed here.
            if (captureTick == null || captured == null || CAPTURE_SERVER.get(playerId) != server
                    || pass < 0 || pass >= RETRY_DELAYS.length) {
                it.remove();
                clearMaps(playerId);
                continue;
            }
            // Offsets count from the capture tick, not from the previous pass. A pass that comes
            // due runs once, then waits for the next offset.
            if (gameTime < captureTick + RETRY_DELAYS[pass]) continue;

            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null && player.m_21224_()) {
                it.remove();
                clearMaps(playerId);
                continue;
            }

            // A player who is offline for this pass misses it, but the schedule still advances.
            if (player != null) {
                // Offline players still use up the pass because pass++ below runs regardless.
                restoreMissing(player, captured, captureTick, gameTime, pass);
            }

            pass++;
            if (pass >= RETRY_DELAYS.length) {
                it.remove();
                clearMaps(playerId);
            } else {
                // Re-arm for the next pass with the work for this one already done.
                entry.setValue(pass);
            }
        }
    }

    /**
     * Put back every captured effect that is still owed but missing, or weaker or shorter than owed.
     *
     * Each effect is judged on its own and reported by name, so a recurrence says which effect regressed
     * rather than only that something did.
     */
    private static void restoreMissing(ServerPlayer player, List<MobEffectInstance> captured,
            long captureTick, long gameTime, int pass) {
        // Clamped at 0 if gameTime is behind the capture tick. For example, a 600-tick effect
        // checked on the pass at +80 has 520 ticks owed and is restored for 520.
        int elapsed = (int) Math.max(0L, gameTime - captureTick);
        Long graceUntil = GRACE_UNTIL.get(player.m_20148_());
        boolean graceLive = graceUntil != null && gameTime < graceUntil;

        for (MobEffectInstance original : captured) {
            MobEffect effect = original.m_19544_();

            // While a landing grace is running, this effect is left to it rather than restored from the capture.
            if (graceLive && effect == MobEffects.f_19606_) continue;

            // A timed effect is owed only while its captured duration has not yet run out.
            int remaining = original.m_19557_() - elapsed;
            if (!original.m_267577_() && remaining <= 0) continue;

            int duration = original.m_267577_() ? original.m_19557_() : remaining;

            MobEffectInstance current = player.m_21124_(effect);
            // Already held at least as strong and as long: nothing to do.
            boolean wornAdequately = current != null && current.m_19564_() >= original.m_19564_()
                    && (current.m_267577_() || !original.m_267577_() && current.m_19557_() >= duration);
            if (wornAdequately) continue;

            // Keep the original's ambient, visibility and icon flags.
            MobEffectInstance restored = new MobEffectInstance(effect, duration,
                    original.m_19564_(), original.m_19571_(), original.m_19572_(), original.m_19575_());
            player.m_7292_(restored);
            GreyGooRedux.LOGGER.info("[extraplanar] restored {} ({}) to {} on pass {} at +{} ticks; something removed it during the crossing",
                    name(effect), original.m_267577_() ? "infinite" : duration + " ticks left",
                    player.m_36316_().getName(), pass + 1, elapsed);
        }
    }

    /**
     * Falls back to the effect's own id when the registry has no key for it.
     */
    private static String name(MobEffect effect) {
        return BuiltInRegistries.f_256974_.m_7981_(effect) != null
                ? BuiltInRegistries.f_256974_.m_7981_(effect).toString()
                : effect.m_19481_();
    }

    private static void clear(UUID playerId) {
        clearMaps(playerId);
        NEXT_PASS.remove(playerId);
    }

    /**
     * Leaves NEXT_PASS alone so tick can call this while iterating NEXT_PASS; it removes that
     * entry through the iterator, since removing it directly would throw
     * ConcurrentModificationException.
     */
    private static void clearMaps(UUID playerId) {
        CAPTURED.remove(playerId);
        CAPTURE_TICK.remove(playerId);
        CAPTURE_SERVER.remove(playerId);
    }
}
