package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The Aetherial Guardian's behaviour drive for the three extra swarms of a
 * player.
 *
 * <p><b>Normal (no duty):</b> the swarm roams toward random goals around its
 * owner, picking a new one when it arrives, when the goal times out, or when
 * the goal lies too far outside the roam radius. If it strays past the leash
 * it flies straight back to the owner. When hostiles are around it steers at
 * the first one and, on the configured attack cadence, strikes the hostiles
 * within contact radius.</p>
 *
 * <p><b>While a duty is active</b> the swarm orbits its owner on a small
 * ring; on the tick the duty begins it is teleported there by
 * AetherialSupportController.</p>
 *
 * <p>Roam state is per-swarm, identity-keyed only (nothing saved to disk).</p>
 */
final class AetherialGuardianDrive {
    /**
     * WeakHashMap drops an entry once the swarm is no longer strongly held anywhere else, so
     * removed swarms need no explicit cleanup here.
     */
    private static final Map<AetherialSwarmEntity, RoamState> ROAM =
            new WeakHashMap<>();

    private static final int MIN_EXTRAS = 3;
    /** Radius of the ring a swarm on duty orbits around its owner. */
    private static final double TEND_ORBIT_RADIUS = 1.6;
    /**
     * Orbit angular speed (radians per tick) for duty. The swarms share the
     * ring, each offset by a quarter turn per slot.
     */
    private static final double TEND_ORBIT_RATE = 0.11;
    /** Fraction of the leash radius beyond which an idle swarm flies back to its owner. */
    private static final double LEASH_RETURN_FRACTION = 0.94;
    /** Closer than this squared distance to a patrol goal counts as arrived,
     * pick the next one immediately. */
    private static final double ROAM_ARRIVAL_DIST_SQ = 16.0D;
    /**
     * A patrol goal is discarded and re-chosen (before the timer runs out) if
     * it lies this far outside the allowed patrol radius.
     */
    private static final double ROAM_LEASH_SLACK = 1.15D;

    private AetherialGuardianDrive() { }

    /**
     * Drives all three extras of a player's swarm state for one service tick.
     * Missing or removed swarms are skipped inside {@link #normal} and
     * {@link #support} per-unit, so a single stale swarm never stalls its
     * siblings.
     */
    static void driveRoutine(ServerLevel level, ServerPlayer owner,
                              AetherialSupportController.SupportState state, long now) {
        if (state == null || owner == null || !owner.m_6084_()) return;
        AetherialSwarmEntity[] extras = state.extras;
        // Fewer than three slots skips every swarm; slots past the third are never driven.
        if (extras == null || extras.length < MIN_EXTRAS) return;
        for (int i = 0; i < MIN_EXTRAS; i++) {
            if (AetherialSupportController.dutyOf(state, i) != null) {
                support(level, owner, extras[i], i, now,
                        AetherialSupportController.dutyJustBegan(state, i));
            } else {
                normal(level, owner, extras[i], now);
            }
        }
    }

    // ----- Normal: roam or fight -----

    static void normal(ServerLevel level, ServerPlayer owner,
                        AetherialSwarmEntity extra, long now) {
        if (level == null || owner == null || extra == null
                || extra.m_213877_() || !owner.m_6084_()) return;
        RoamState roam;
        // The map is shared by every caller and WeakHashMap is not thread-safe, so lookups go
        // through this lock.
        synchronized (ROAM) {
            roam = ROAM.computeIfAbsent(extra, k -> new RoamState());
        }

        List<LivingEntity> threats = AetherialTargeting.hostilesAround(level, owner, now);
        if (threats.isEmpty()) {
            tickIdle(level, owner, extra, roam, now);
            return;
        }

        // Clearing the goal makes the swarm pick a fresh patrol point as soon as the fight ends,
        // rather than resuming a stale one.
        extra.setMode(AetherialSwarmEntity.Mode.COMBAT);
        roam.goal = null;

        LivingEntity primary = threats.get(0);
        Vec3 target = primary.m_20182_().m_82520_(0.0D, primary.m_20206_() * 0.5D, 0.0D);
        steer(level, extra, target, doubleCfg(GooConfig.AETHERIAL_COMBAT_SPEED), now);

        // Clamped to at least 1 so the modulo below can never divide by zero. All swarms strike on
        // the same ticks, since the cadence follows the shared clock.
        int interval = Math.max(1, intCfg(GooConfig.AETHERIAL_ATTACK_INTERVAL_TICKS));
        if (now % interval != 0L) return;

        // Strike at most maxStrikes hostiles whose centre is within contact radius.
        double contactRadius = doubleCfg(GooConfig.AETHERIAL_ATTACK_CONTACT_RADIUS);
        double contactSq = contactRadius * contactRadius;
        int maxStrikes = Math.max(1, intCfg(GooConfig.AETHERIAL_MAX_TARGETS_PER_PULSE));
        int struck = 0;
        for (LivingEntity t : threats) {
            Vec3 aim = t.m_20182_().m_82520_(0.0D, t.m_20206_() * 0.5D, 0.0D);
            // Contact is measured from the swarm to the target's mid-height, the same aim point
            // used for steering.
            if (extra.m_20182_().m_82557_(aim) > contactSq) continue;
            AetherialTrueDamage.apply(level, t);
            struck++;
            if (struck >= maxStrikes) break;
        }
    }

    private static void tickIdle(ServerLevel level, ServerPlayer owner,
                                  AetherialSwarmEntity extra, RoamState roam, long now) {
        double roamRadius = doubleCfg(GooConfig.AETHERIAL_IDLE_ROAM_RADIUS);
        double leash = doubleCfg(GooConfig.AETHERIAL_GUARDIAN_LEASH_RADIUS);
        double returnLimit = leash * LEASH_RETURN_FRACTION;

        double distSq = extra.m_20182_().m_82557_(owner.m_20182_());
        // Compared squared to avoid a square root. For example, a leash of 64 gives a return limit
        // of 60.16, so a squared distance above about 3619 triggers the return.
        if (distSq > returnLimit * returnLimit) {
            // Fell too far behind, fly straight back to the player's body
            // rather than carrying on with the patrol.
            extra.setMode(AetherialSwarmEntity.Mode.RETURNING);
            roam.goal = null;
            Vec3 playerChest = owner.m_20182_().m_82520_(0.0D, 2.0D, 0.0D);
            steer(level, extra, playerChest,
                    doubleCfg(GooConfig.AETHERIAL_RETURN_SPEED), now);
            return;
        }

        // Arrival is 4 blocks (16 squared). The slack multiplies the squared radius, so a roam
        // radius of 48 discards goals beyond about 51.5 blocks from the owner's feet (2304 × 1.15
        // = 2649.6).
        boolean needNewGoal = roam.goal == null
                || now >= roam.nextGoalTick
                || extra.m_20182_().m_82557_(roam.goal) <= ROAM_ARRIVAL_DIST_SQ
                || roam.goal.m_82557_(owner.m_20182_())
                > (roamRadius * roamRadius) * ROAM_LEASH_SLACK;
        if (needNewGoal) {
            chooseRoamGoal(level, owner, roam, now);
        }

        extra.setMode(AetherialSwarmEntity.Mode.IDLE);
        if (roam.goal != null) {
            steer(level, extra, roam.goal,
                    doubleCfg(GooConfig.AETHERIAL_IDLE_SPEED), now);
        }
    }

    private static void chooseRoamGoal(ServerLevel level, ServerPlayer owner,
                                        RoamState roam, long now) {
        double roamRadius = doubleCfg(GooConfig.AETHERIAL_IDLE_ROAM_RADIUS);
        double leash = doubleCfg(GooConfig.AETHERIAL_GUARDIAN_LEASH_RADIUS);
        // Goals stay inside the leash margin so that reaching a goal never trips the return check.
        // For example, roam 48 and leash 64 give min(48, 57.6) = 48 and an inner radius of max(10,
        // 16.8) = 16.8.
        double goalRadius = Math.min(roamRadius, leash * 0.90D);
        double goalInnerRadius = Math.max(10.0D, goalRadius * 0.35D);
        Vec3 center = owner.m_20182_().m_82520_(0.0D, 1.5D, 0.0D);
        Vec3 candidate = null;
        // This makes at most 20 tries for a point in a loaded cell that is at least 3 blocks clear
        // of both vertical build limits.
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = goalInnerRadius
                    + level.f_46441_.m_188500_() * Math.max(1.0D, goalRadius - goalInnerRadius);
            double altitudeSpread = Math.min(20.0D, goalRadius * 0.35D);
            double altitude = (level.f_46441_.m_188500_() * 2.0D - 1.0D) * altitudeSpread;
            Vec3 trial = center.m_82520_(Math.cos(angle) * distance, altitude,
                    Math.sin(angle) * distance);
            BlockPos cell = BlockPos.m_274446_(trial);
            if (!level.m_46805_(cell)) continue;
            if (cell.m_123342_() > level.m_141937_() + 3 && cell.m_123342_() < level.m_151558_() - 3) {
                candidate = trial;
                break;
            }
        }
        if (candidate == null) {
            // Fallback: a conservative nearby offset, never a fly-to-origin
            // or player-teleport jump.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // For example, a goal radius of 48 gives min(24, max(10, 21.6)) = 21.6 blocks from the
            // owner.
            double distance = Math.min(24.0D, Math.max(10.0D, goalRadius * 0.45D));
            candidate = center.m_82520_(Math.cos(angle) * distance,
                    level.f_46441_.m_188503_(9) - 4,
                    Math.sin(angle) * distance);
        }
        roam.goal = candidate;
        // The goal expires after at least 180 ticks plus a further draw, so the swarms do not all
        // re-plan on the same tick.
        roam.nextGoalTick = now + 180L + level.f_46441_.m_188503_(221);
    }

    // ----- Duty: orbiting the owner at the support point -----

    static void support(ServerLevel level, ServerPlayer owner,
                         AetherialSwarmEntity extra, int index, long now, boolean justArrived) {
        if (level == null || owner == null || extra == null
                || extra.m_213877_() || !owner.m_6084_()) return;
        // The three swarms share the ring a quarter turn apart, leaving one quarter empty. At 0.11
        // rad per tick, a full lap takes about 57 ticks.
        extra.setMode(AetherialSwarmEntity.Mode.RECOVERY);

        double angle = now * TEND_ORBIT_RATE + index * (Math.PI / 2.0D);
        Vec3 dutyPoint = owner.m_20182_()
                .m_82520_(Math.cos(angle) * TEND_ORBIT_RADIUS, 1.0D, Math.sin(angle) * TEND_ORBIT_RADIUS);
        if (justArrived) {
            // This returns early so the teleport is not overwritten by the direct placement below
            // on the same tick.
            AetherialSupportController.teleportToDuty(level, owner, extra, dutyPoint);
            return;
        }

        // The position is set outright with zero velocity, not steered, so the swarm stays locked
        // to the ring as the owner moves.
        extra.m_6034_(dutyPoint.f_82479_, dutyPoint.f_82480_, dutyPoint.f_82481_);
        extra.m_20256_(Vec3.f_82478_);
    }

    // ----- Steering (shared) -----

    /** Blend old/new direction so the hover aura drifts instead of snapping. */
    private static void steer(ServerLevel level, AetherialSwarmEntity extra,
                               Vec3 target, double maxSpeed, long now) {
        Vec3 delta = target.m_82546_(extra.m_20182_());
        double dist = delta.m_82553_();
        // Inside 0.08 blocks the swarm simply stops, which avoids normalising a near-zero vector.
        if (dist < 0.08D) {
            extra.m_20256_(Vec3.f_82478_);
            return;
        }
        // Speed scales with distance but is kept within [0.1, maxSpeed]. For example, dist 2 gives
        // 0.36 before the cap, and dist 0.3 gives 0.054, which is raised to 0.1.
        double speed = Math.min(maxSpeed, Math.max(0.1D, dist * 0.18D));
        Vec3 desired = delta.m_82541_().m_82490_(speed);
        // The new velocity is 68% of the old one plus 32% of the desired one, so turns bend over
        // several ticks.
        Vec3 blended = extra.m_20184_().m_82490_(0.68D).m_82549_(desired.m_82490_(0.32D));
        Vec3 horizontal = new Vec3(desired.f_82479_, 0.0D, desired.f_82481_);
        if (horizontal.m_82556_() > 0.0001D) {
            // Sideways sway, phase-shifted per entity so swarms don't weave in lockstep.
            Vec3 side = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_).m_82541_();
            // The amplitude is at most 0.055, or 12% of maxSpeed if that is smaller. The id × 13
            // term shifts each entity's phase.
            double sway = Math.sin((now + extra.m_19879_() * 13L) * 0.17D) * Math.min(0.055D, maxSpeed * 0.12D);
            blended = blended.m_82549_(side.m_82490_(sway));
        }
        Vec3 next = extra.m_20182_().m_82549_(blended);
        // If the next cell is not loaded, the swarm halts in place rather than moving into it.
        if (!level.m_46805_(BlockPos.m_274446_(next))) {
            extra.m_20256_(Vec3.f_82478_);
            return;
        }
        extra.m_20256_(blended);
        extra.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        if (blended.m_165925_() > 0.0001D) {
            // Yaw comes from the velocity's x/z heading minus 90°. The guard above keeps a
            // near-still swarm from turning to a noisy heading.
            extra.m_146922_((float) (Math.toDegrees(Math.atan2(blended.f_82481_, blended.f_82479_)) - 90.0D));
        }
    }

    // ----- Config helpers -----

    private static int intCfg(ForgeConfigSpec.IntValue v) {
        // If the value cannot be read yet, it falls back to 1 so intervals and counts stay
        // positive.
        try { return v.get(); } catch (IllegalStateException e) { return 1; }
    }

    private static double doubleCfg(ForgeConfigSpec.DoubleValue v) {
        // The fallback of 1.0 keeps radii and speeds non-zero when the value cannot be read yet.
        try { return v.get(); } catch (IllegalStateException e) { return 1.0D; }
    }

    private static final class RoamState {
        Vec3 goal;
        long nextGoalTick;
    }
}
