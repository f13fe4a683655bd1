package com.dortaria.greygooredux.extraplanar;

import com.dortaria.greygooredux.GreyGooRedux;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Polls a just-traveled player for a short while to confirm they actually arrived at their destination,
 * correcting them back if something else moved them, and reports the outcome.
 *
 * 1. The drift allowance scales with how long the crossing has been pending. A player who keeps moving
 *    after the crossing covers ground, so the window widens with elapsed time instead of staying at a
 *    fixed cap.
 *
 * 2. The correction is bounded, not permanent. Re-teleporting back to the portal is a last resort against
 *    another mod moving the player, because it fights that mod and can leave the player being yanked
 *    between the two. After a few corrections the player is left where something else has put them.
 *
 * Corrections are logged as they happen so a round trip that did not really travel is traceable.
 */
final class ExtraplanarArrivalGuard {

    /**
     * Offsets in ticks from Pending.at, not gaps between passes, so checks fall at +1, +2, +4, +8,
     * +12 and +20. A watch with no correction ends 20 ticks after arrival, well inside
     * STALE_TICKS.
     */
    private static final long[] CHECK_DELAYS = {1, 2, 4, 8, 12, 20};

    /**
     * Squared distance from the departure point within which a player still in the departure dimension
     * counts as never having left.
     */
    private static final double MAX_DRIFT_SQ = 32.0 * 32.0;

    /**
     * How far a legitimate traveler may have strayed from their portal by now, in blocks per second of
     * travel time, never less than 32 blocks. Generous on purpose, so a player moving after the crossing
     * stays inside it.
     */
    private static final double DRIFT_BLOCKS_PER_SECOND = 40.0;

    /**
     * Maximum times one crossing is corrected back onto its portal before giving up and accepting where
     * something else has put the player. Without a cap a perpetual mover produces an endless teleport loop
     * that never settles and floods the log.
     */
    private static final int MAX_CORRECTIONS = 3;

    /**
     * Give up on a pending arrival after this many ticks regardless, so an entry cannot stay in
     * {@link #PENDING} indefinitely.
     */
    private static final long STALE_TICKS = 200;

    /**
     * One watched crossing. Only pass, corrections, confirmed and at change after construction.
     * startedNanos is never reset, so the drift window keeps widening across corrections.
     */
    private static final class Pending {
        private final MinecraftServer server;
        private final ResourceKey<Level> dimension;
        /**
         * The dimension the crossing started from. Used only to detect a veto: a refused crossing leaves
         * the player here, right at the portal. Recording where it began separates "you were moved
         * elsewhere" from "you never left".
         */
        private final ResourceKey<Level> departedFrom;
        private final double fromX, fromY, fromZ;
        /** {@link System#nanoTime()} at the crossing, to scale the drift window by elapsed real time. */
        private final long startedNanos;
        private final double x, y, z;
        /** {@link #STALE_TICKS} counts from here and this pass's delay from here (re-armed on a correction). */
        private long at;
        private final Runnable onConfirmed;
        private int pass;
        private int corrections;
        private boolean confirmed;

        private Pending(MinecraftServer server, ResourceKey<Level> dimension, ResourceKey<Level> departedFrom,
                double fromX, double fromY, double fromZ,
                double x, double y, double z, long at, Runnable onConfirmed) {
            this.server = server;
            this.dimension = dimension;
            this.departedFrom = departedFrom;
            this.fromX = fromX;
            this.fromY = fromY;
            this.fromZ = fromZ;
            this.startedNanos = System.nanoTime();
            this.x = x;
            this.y = y;
            this.z = z;
            this.at = at;
            this.onConfirmed = onConfirmed;
        }
    }

    /**
     * Keyed by player UUID, so a second expect for the same player replaces the earlier watch, and
     * that watch's onConfirmed never runs.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private ExtraplanarArrivalGuard() {}

    /**
     * Register a crossing as pending. {@code departedFrom} is where the player was standing when it began;
     * {@code fromX/Y/Z} is where that was, so a later "did nothing happen" check can tell a refused
     * crossing from a legitimate one.
     */
    static void expect(ServerPlayer player, ServerLevel level, ResourceKey<Level> departedFrom,
            double fromX, double fromY, double fromZ,
            double x, double y, double z, long now, Runnable onConfirmed) {
        // Replaces any watch already pending for this player.
        PENDING.put(player.m_20148_(), new Pending(level.m_7654_(), level.m_46472_(), departedFrom,
                fromX, fromY, fromZ, x, y, z, now, onConfirmed));
    }

    /** Stop all in-flight watches. */
    static void clearAll() {
        // Cleared entries are dropped without running their onConfirmed.
        PENDING.clear();
    }

    /**
     * Did this crossing get refused rather than taken? A refused crossing leaves the player in the
     * dimension they departed, close to where they left. A legitimate crossing leaves them in the
     * destination, or well away from where they started.
     */
    private static boolean vetoed(ServerPlayer player, Pending pending) {
        if (pending.dimension.equals(pending.departedFrom)) {
            return false; // same-dimension travel cannot be told apart this way
        }
        // A player in some third dimension is not vetoed; they fall through to the correction
        // path.
        if (!player.m_9236_().m_46472_().equals(pending.departedFrom)) {
            return false;
        }
        // Still in the departure dimension: one who never crossed is still close to where they started.
        return player.m_20275_(pending.fromX, pending.fromY, pending.fromZ) <= MAX_DRIFT_SQ;
    }

    static void tick(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> entry = it.next();
            UUID id = entry.getKey();
            Pending pending = entry.getValue();
            // An entry that ends this way runs its callback only if its last check found the
            // player in place. An unconfirmed one is dropped with no message.
            if (pending.server != server || now < pending.at || now > pending.at + STALE_TICKS) {
                // Another server's entry, outside its window, or gone stale: drop it, finishing a confirmed one.
                if (pending.server == server && pending.confirmed && pending.onConfirmed != null) {
                    pending.onConfirmed.run();
                }
                it.remove();
                continue;
            }
            // pass is always a valid index here: it resets to 0 on a correction, and the entry is
            // removed as soon as it reaches CHECK_DELAYS.length.
            if (now < pending.at + CHECK_DELAYS[pending.pass]) {
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(id);
            ServerLevel level = server.m_129880_(pending.dimension);
            if (player == null || level == null) {
                // Logged out or the destination is gone: finish a confirmed arrival and stop watching.
                if (pending.confirmed && pending.onConfirmed != null) {
                    pending.onConfirmed.run();
                }
                it.remove();
                continue;
            }
            if (player.m_21224_() || player.m_5833_()) {
                // Dying or spectating is not a failed arrival: do not correct, just stop watching.
                if (pending.confirmed && pending.onConfirmed != null) {
                    pending.onConfirmed.run();
                }
                it.remove();
                continue;
            }

            // The drift window widens with how long the crossing has been pending, since real time spent
            // moving after the crossing is real distance covered.
            double elapsedSeconds = Math.max(0, (System.nanoTime() - pending.startedNanos) / 1e9);
            // At 0.5 s elapsed, 40 * 0.5 = 20, so the 32-block floor applies. At 2 s the window is
            // 80 blocks, compared as 6400 against the squared distance.
            double allowed = Math.max(32.0, DRIFT_BLOCKS_PER_SECOND * elapsedSeconds);
            // Identity comparison: the player must be in the same ServerLevel instance that was
            // resolved for pending.dimension this pass.
            boolean inPlace = player.m_9236_() == level
                    && player.m_20275_(pending.x, pending.y, pending.z) <= (allowed * allowed);
            if (inPlace) {
                // Set on the first good pass. A later correction clears it again, so onConfirmed
                // reflects the most recent observation.
                pending.confirmed = true;
                // All six passes must find the player in place with no correction in between. A
                // correction resets pass to 0 and the count starts again.
                if (++pending.pass >= CHECK_DELAYS.length) {
                    if (pending.confirmed) {
                        if (pending.onConfirmed != null) {
                            pending.onConfirmed.run();
                        }
                    } else {
                        GreyGooRedux.LOGGER.warn(
                                "[extraplanar] {} never arrived at their portal in {}; the crossing was vetoed or redirected.",
                                player.m_36316_().getName(), pending.dimension.m_135782_());
                        player.m_213846_(Component.m_237113_("[Grey Goo Redux] The far side would not let you through. "
                                + "The ring stays open."));
                    }
                    it.remove();
                }
                // Not finished yet: the entry stays for the next delay.
                continue;
            }

            // Nowhere near the destination. That has two readings: you were sent somewhere wrong, or you
            // never went anywhere at all. The second one is a veto (another mod refused the crossing), and it
            // must be separated before the correction below, because "correcting" it would push you back
            // through a crossing that was already refused.
            if (vetoed(player, pending)) {
                GreyGooRedux.LOGGER.info(
                        "[extraplanar] {}'s crossing to {} was refused; they are still in {}. Another mod vetoed it.",
                        player.m_36316_().getName(), pending.dimension.m_135782_(),
                        player.m_9236_().m_46472_().m_135782_());
                player.m_213846_(Component.m_237113_("[Grey Goo Redux] Something refused to let you through. "
                        + "The ring stays open."));
                it.remove();
                continue;
            }

            // Checked before the increment, so corrections 1 to 3 go through and the fourth drift
            // gives up. onConfirmed is not run on giving up.
            if (pending.corrections >= MAX_CORRECTIONS) {
                // Something else keeps moving them. Stop fighting it and leave them where they are, but say
                // so once rather than logging the loop indefinitely.
                GreyGooRedux.LOGGER.warn(
                        "[extraplanar] gave up returning {} to their portal after {} corrections; another mod "
                                + "keeps moving them away from it.",
                        player.m_36316_().getName(), MAX_CORRECTIONS);
                player.m_213846_(Component.m_237113_("[Grey Goo Redux] Something keeps pulling you away from "
                        + "the portal. The ring has stopped trying."));
                it.remove();
                continue;
            }

            // Sent somewhere wrong: return them to where they were actually going, logging it so the
            // mistake is visible instead of silent.
            pending.corrections++;
            // Cleared so that a logout, death or stale drop before the next good pass does not
            // report this crossing as confirmed.
            pending.confirmed = false;
            GreyGooRedux.LOGGER.info(
                    "[extraplanar] {} was sent to a portal at {} {} {} in {} but is at {} {} {} in {}; "
                            + "something else moved them. Returning them to the portal "
                            + "(correction {} of {}, seen on pass {} at +{} ticks).",
                    player.m_36316_().getName(),
                    (int) pending.x, (int) pending.y, (int) pending.z, pending.dimension.m_135782_(),
                    (int) player.m_20185_(), (int) player.m_20186_(), (int) player.m_20189_(),
                    player.m_9236_().m_46472_().m_135782_(),
                    pending.corrections, MAX_CORRECTIONS, pending.pass, now - pending.at);
            // Read before the re-teleport below, which places them in level, so afterwards the two
            // would always match.
            boolean crossedBack = player.m_9236_() != level;
            // Re-assert the arrival at the intended portal position.
            player.m_8999_(level, pending.x, pending.y, pending.z, player.m_146908_(), player.m_146909_());
            if (crossedBack) {
                // The correction leg is itself a cross-dimension crossing, so the effects need the same re-sync.
                ExtraplanarEffectGuard.resync(player);
            }

            // Settle the arrival and re-arm the travel hold, which also refreshes its release deadline.
            ExtraplanarPortalManager.settleArrival(player);
            ExtraplanarPortalManager.get(server).holdTravel(player, now);

            // Restart the bounded check window from the corrected position.
            pending.pass = 0;
            // Re-arming at also restarts the STALE_TICKS window, so each correction extends the
            // watch by up to 200 ticks. MAX_CORRECTIONS bounds that.
            pending.at = now;
        }
    }
}
