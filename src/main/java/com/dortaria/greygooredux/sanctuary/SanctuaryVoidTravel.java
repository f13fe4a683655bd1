/*
 * Moves players who fall out the bottom of the sanctuary to a random point near the top of the
 * Overworld and eases their fall. Each tick, arrivals already made are checked and glide budgets
 * count down; then players far enough below the sanctuary floor are enrolled in TRIPS. Each trip
 * then advances: pick a spot, hold its chunks with a ticket, wait for them to load, check that the
 * body fits, write an arrival receipt and teleport. The receipt and glide budget live in the
 * player's persistent data, while stop releases tickets and clears the static state.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.predator.vault.PredatorVoidDescent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SanctuaryVoidTravel {

    /**
     * Keyed by player UUID, so each player holds a separate ticket; advance re-adds it every 30
     * ticks, below the 80 passed here, while the trip waits.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "greygooredux_sanctuary_descent",
            Comparator.comparing(UUID::toString),
            80);
    /**
     * An entry lasts until the trip is released or the player lands within 2 blocks of the
     * destination.
     */
    private static final Map<UUID, Trip> TRIPS = new LinkedHashMap<>();
    /**
     * Holds a UUID only while advance's own teleport runs, so blocksCompetingTransfer does not
     * report that teleport.
     */
    private static final Set<UUID> DISPATCHING = new HashSet<>();
    private static final String ARRIVAL =
            "greygooredux_sanctuary_sky_arrival";
    private static final String GLIDE =
            "greygooredux_sanctuary_gentle_descent";
    /**
     * Set by the first logged advance failure so later failures stay silent until stop resets it.
     */
    private static boolean failureLogged;

    private SanctuaryVoidTravel() {}

    /**
     * The exit lies 24 below minY: with minY -64, only y below -88 counts, and NaN or infinite y
     * never does.
     */
    public static boolean belowExit(double y, int minY) {
        return Double.isFinite(y) && y < minY - 24.0;
    }

    /**
     * Leaves one block above the rounded-up body height: maxY 320 and height 1.8 give 320 - 2 - 1
     * = 317. Heights under 1 count as 1.
     */
    public static double arrivalHeight(int maxY, double height) {
        return maxY - Math.ceil(Math.max(1.0, height)) - 1.0;
    }

    /**
     * Inset by half the width plus 0.05 and capped at 8192 each side of the clamped spawn; null
     * for non-finite input, non-positive width or a too-narrow span. Example: min -100, max 100,
     * spawn 500, width 0.6 gives pad 0.35, center 99.65, range [-99.65, 99.65].
     */
    static double[] safeInterval(
            double min, double max, double spawn, double width) {
        double pad = Math.max(0.05, width * 0.5 + 0.05);
        if (!Double.isFinite(min)
                || !Double.isFinite(max)
                || !Double.isFinite(width)
                || width <= 0.0
                || max - min <= pad * 2.0) {
            return null;
        }
        double center = Math.max(min + pad, Math.min(max - pad, spawn));
        return new double[] {
                Math.max(min + pad, center - 8192.0),
                Math.min(max - pad, center + 8192.0)
        };
    }

    /**
     * True while a trip is active, or while the player is in the Overworld holding a receipt that
     * still passes validArrival.
     */
    public static boolean pending(ServerPlayer player) {
        return TRIPS.containsKey(player.m_20148_())
                || player.m_284548_().m_46472_().equals(Level.f_46428_)
                && validArrival(player.getPersistentData().m_128469_(ARRIVAL));
    }

    /**
     * A missing receipt fails the type checks. Remaining must stay in 1..40 and Corrections in
     * 0..3, the limits advance and verifyArrival write within.
     */
    static boolean validArrival(CompoundTag receipt) {
        // tag type 6 is a double
        if (!receipt.m_128425_("X", 6)
                || !receipt.m_128425_("Y", 6)
                || !receipt.m_128425_("Z", 6)) {
            return false;
        }
        Vec3 at = new Vec3(
                receipt.m_128459_("X"),
                receipt.m_128459_("Y"),
                receipt.m_128459_("Z"));
        return Double.isFinite(at.m_82556_())
                && SanctuaryGatewayData.validPosition(BlockPos.m_274446_(at))
                && receipt.m_128451_("Remaining") > 0
                && receipt.m_128451_("Remaining") <= 40
                && receipt.m_128451_("Corrections") >= 0
                && receipt.m_128451_("Corrections") <= 3;
    }

    /**
     * Reports a sanctuary player below the exit, except during advance's own teleport.
     */
    public static boolean blocksCompetingTransfer(ServerPlayer player) {
        return !DISPATCHING.contains(player.m_20148_())
                && SanctuaryEntityPolicy.sanctuary(player.m_9236_())
                && belowExit(
                player.m_20186_(),
                player.m_9236_().m_141937_());
    }

    public static void tick(MinecraftServer server) {
        // Arrival checks and glide countdowns run for every player before any new trip is enrolled
        // or advanced this tick.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            verifyArrival(player);
            gentleDescent(player);
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Enrollment is skipped when the gateway or DivineIntervention already handles the
            // player; computeIfAbsent keeps an existing trip and its chosen destination.
            if (player.m_6084_()
                    && SanctuaryEntityPolicy.sanctuary(player.m_9236_())
                    && belowExit(
                    player.m_20186_(),
                    player.m_9236_().m_141937_())
                    && !SanctuaryGatewayManager.pendingArrival(player)
                    && !DivineIntervention.descending(player)) {
                TRIPS.computeIfAbsent(
                        player.m_20148_(), ignored -> new Trip());
            }
        }
        // Iterates a copy because this loop and advance both remove entries from TRIPS.
        for (UUID id : new ArrayList<>(TRIPS.keySet())) {
            Trip trip = TRIPS.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // The trip is dropped and its ticket released when the player is gone or dead, has
            // left the sanctuary, or is descending through DivineIntervention.
            if (player == null
                    || !player.m_6084_()
                    || !SanctuaryEntityPolicy.sanctuary(player.m_9236_())
                    || DivineIntervention.descending(player)) {
                release(server, id, trip);
                TRIPS.remove(id);
                continue;
            }
            // Climbing back above the exit also ends the trip.
            if (!belowExit(
                    player.m_20186_(),
                    player.m_9236_().m_141937_())) {
                release(server, id, trip);
                TRIPS.remove(id);
                continue;
            }
            try {
                advance(server, player, trip);
            } catch (Throwable failure) {
                // Fatal errors are rethrown; any other failure leaves the trip in place to retry
                // next tick.
                if (failure instanceof VirtualMachineError fatal) {
                    throw fatal;
                }
                if (failure instanceof ThreadDeath threadDeath) {
                    throw threadDeath;
                }
                if (!failureLogged) {
                    failureLogged = true;
                    GreyGooRedux.LOGGER.error(
                            "[aetherial] The descent waits for a clear Overworld"
                                    + " arrival",
                            failure);
                }
            }
        }
    }

    private static void advance(
            MinecraftServer server, ServerPlayer player, Trip trip) {
        ServerLevel target = server.m_129783_();
        long now = target.m_46467_();
        UUID id = player.m_20148_();
        player.f_19789_ = 0.0F;
        // Holds a waiting player from falling without limit. With minY -64, anyone below -112 is
        // put back at -104, still below the exit at -88, so the trip continues.
        if (player.m_20186_()
                < player.m_9236_().m_141937_() - 48) {
            player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            player.f_8906_.m_9774_(
                    player.m_20185_(),
                    player.m_9236_().m_141937_() - 40,
                    player.m_20189_(),
                    player.m_146908_(),
                    player.m_146909_());
        }

        // First stage: choose a destination and request its chunks, then return so loading happens
        // over later ticks.
        if (trip.at == null) {
            WorldBorder border = target.m_6857_();
            BlockPos spawn = target.m_220360_();
            double[] xs = safeInterval(
                    border.m_61955_(),
                    border.m_61957_(),
                    spawn.m_123341_(),
                    player.m_20205_());
            double[] zs = safeInterval(
                    border.m_61956_(),
                    border.m_61958_(),
                    spawn.m_123343_(),
                    player.m_20205_());
            // If either axis has no safe interval, no destination is set and the next tick tries
            // again.
            if (xs == null || zs == null) {
                return;
            }
            double x = xs[0]
                    + player.m_217043_().m_188500_()
                    * (xs[1] - xs[0]);
            double z = zs[0]
                    + player.m_217043_().m_188500_()
                    * (zs[1] - zs[0]);
            trip.at = new Vec3(
                    x,
                    arrivalHeight(target.m_151558_(), player.m_20206_()),
                    z);
            trip.chunk = new ChunkPos(BlockPos.m_274446_(trip.at));
            trip.refreshed = now;
            target.m_7726_().m_8387_(
                    TICKET, trip.chunk, 2, id);
            return;
        }

        // Later stages renew the ticket every 30 ticks of Overworld game time.
        if (now - trip.refreshed >= 30) {
            target.m_7726_().m_8387_(
                    TICKET, trip.chunk, 2, id);
            trip.refreshed = now;
        }
        // All 3x3 chunks around the destination must be present; any null result defers the
        // teleport.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (target.m_7726_().m_7131_(
                        trip.chunk.f_45578_ + dx,
                        trip.chunk.f_45579_ + dz) == null) {
                    return;
                }
            }
        }
        // The player's box shifted onto the destination.
        AABB body = player.m_20191_().m_82383_(
                trip.at.m_82546_(player.m_20182_()));
        // A blocked spot drops the ticket and clears the destination, so the next tick picks a new
        // random point.
        if (!PredatorGatewayManager.clearArrivalBody(
                target, player, trip.at, body)) {
            release(server, id, trip);
            trip.at = null;
            trip.chunk = null;
            return;
        }
        // The glide budget is set before teleporting so gentleDescent takes over from the next
        // tick.
        player.getPersistentData().m_128405_(
                GLIDE,
                descentBudget(
                        target.m_151558_(),
                        target.m_141937_()));
        slowFall(player);
        PredatorVoidDescent.grantFallProtection(player);
        // The receipt lets verifyArrival pull the player back to this point during the next 40
        // ticks.
        CompoundTag receipt = new CompoundTag();
        receipt.m_128347_("X", trip.at.f_82479_);
        receipt.m_128347_("Y", trip.at.f_82480_);
        receipt.m_128347_("Z", trip.at.f_82481_);
        receipt.m_128405_("Remaining", 40);
        receipt.m_128405_("Corrections", 0);
        player.getPersistentData().m_128365_(ARRIVAL, receipt);
        // The finally block clears the marker even if the teleport throws.
        DISPATCHING.add(id);
        try {
            PredatorGatewayManager.teleport(
                    player,
                    target,
                    trip.at,
                    player.m_146908_());
        } finally {
            DISPATCHING.remove(id);
        }
        // Otherwise the trip keeps its destination and ticket and retries while the player stays
        // below the exit.
        if (player.m_284548_() == target
                && player.m_20238_(trip.at) < 4.0) {
            TRIPS.remove(id);
        }
    }

    /**
     * 15 ticks per block of height plus 600, clamped to 600..60000 in long arithmetic: maxY 320,
     * minY -64 gives 384 * 15 + 600 = 6360.
     */
    public static int descentBudget(int maxY, int minY) {
        return (int) Math.min(
                60_000L,
                Math.max(
                        600L,
                        ((long) maxY - minY) * 15L + 600L));
    }

    /**
     * Reapplies a 200-tick effect when none is active or a finite one has under 100 ticks left.
     * Longer or infinite effects are left alone, and fall protection is renewed on every call.
     */
    private static void slowFall(ServerPlayer player) {
        MobEffectInstance effect = player.m_21124_(
                MobEffects.f_19591_);
        if (effect == null
                || (!effect.m_267577_()
                && effect.m_19557_() < 100)) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19591_,
                    200,
                    0,
                    false,
                    false,
                    true));
        }
        PredatorVoidDescent.grantFallProtection(player);
    }

    /**
     * Removes the budget once it reaches 0 or exceeds the 60000 cap from descentBudget, or when
     * the player is dead, outside the Overworld, or meets any of the three later state checks.
     * Otherwise it counts down one per tick.
     */
    private static void gentleDescent(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int remaining = data.m_128451_(GLIDE);
        if (remaining <= 0) {
            data.m_128473_(GLIDE);
            return;
        }
        if (remaining > 60_000
                || !player.m_6084_()
                || !player.m_284548_().m_46472_()
                .equals(Level.f_46428_)
                || player.m_20096_()
                || player.m_20069_()
                || player.m_20077_()) {
            data.m_128473_(GLIDE);
            return;
        }
        data.m_128405_(GLIDE, remaining - 1);
        slowFall(player);
        player.f_19789_ = 0.0F;
    }

    private static void verifyArrival(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(ARRIVAL)) {
            return;
        }
        CompoundTag receipt = data.m_128469_(ARRIVAL);
        // A receipt that fails validArrival, or a dead or non-Overworld player, drops it at once.
        if (!player.m_6084_()
                || !player.m_284548_().m_46472_()
                .equals(Level.f_46428_)
                || !validArrival(receipt)) {
            data.m_128473_(ARRIVAL);
            return;
        }
        // Starting at 40, the count reaches 0 after 40 ticks, when the receipt is removed.
        int remaining = receipt.m_128451_("Remaining") - 1;
        receipt.m_128405_("Remaining", remaining);
        // Suspect means more than 16 below the level's minimum height, or the m_45756_ check on
        // the player's box failing.
        boolean suspect = player.m_20186_()
                < player.m_9236_().m_141937_() - 16
                || !player.m_9236_().m_45756_(
                player, player.m_20191_());
        // Corrections only happen when Remaining is a multiple of 4, at 36, 32 and so on down to
        // 0, and at most 3 times.
        if (suspect
                && remaining % 4 == 0
                && receipt.m_128451_("Corrections") < 3) {
            Vec3 at = new Vec3(
                    receipt.m_128459_("X"),
                    receipt.m_128459_("Y"),
                    receipt.m_128459_("Z"));
            AABB body = player.m_20191_().m_82383_(
                    at.m_82546_(player.m_20182_()));
            // A blocked receipt point skips the teleport and leaves Corrections unchanged.
            if (PredatorGatewayManager.clearArrivalBody(
                    player.m_284548_(), player, at, body)) {
                receipt.m_128405_(
                        "Corrections",
                        receipt.m_128451_("Corrections") + 1);
                PredatorGatewayManager.teleport(
                        player,
                        player.m_284548_(),
                        at,
                        player.m_146908_());
            }
        }
        if (remaining <= 0) {
            data.m_128473_(ARRIVAL);
        }
    }

    /**
     * Removes the ticket with the same arguments advance added it with; a trip with no chunk holds
     * no ticket.
     */
    private static void release(
            MinecraftServer server,
            UUID id,
            Trip trip) {
        if (trip == null || trip.chunk == null) {
            return;
        }
        server.m_129783_().m_7726_().m_8438_(
                TICKET, trip.chunk, 2, id);
    }

    /**
     * Releases every trip's ticket and resets all static state, including the logging flag.
     */
    public static void stop(MinecraftServer server) {
        TRIPS.forEach((id, trip) -> release(server, id, trip));
        TRIPS.clear();
        DISPATCHING.clear();
        failureLogged = false;
    }

    /**
     * at and chunk stay null until a destination is chosen; refreshed is the game time of the last
     * ticket request.
     */
    private static final class Trip {
        Vec3 at;
        ChunkPos chunk;
        long refreshed;
    }
}
