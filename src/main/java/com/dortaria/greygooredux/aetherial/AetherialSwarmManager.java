/*
 * Keeps one swarm entity in each server level for every player whose persistent-data flag
 * ACTIVE_KEY is set, and moves it on each tick. The static entry points activate, deactivate,
 * collapseNear and catastrophicPurge flip that flag and add or drop SwarmState records in the
 * level's manager, which get returns. tick then walks the level's players, respawns a missing
 * entity, applies the leash and chooses tending, combat or idle roaming. nearestActivePosition and
 * activePositions read the same swarms map. Each record is keyed by player UUID and is swept once
 * its player has gone unseen for more than 100 ticks.
 */
package com.dortaria.greygooredux.aetherial;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.predator.vault.PredatorVaultEntityPolicy;
import com.dortaria.greygooredux.registry.ModEntities;
import com.dortaria.greygooredux.sanctuary.SanctuaryGatewayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Only get constructs instances, so MANAGERS holds at most one manager per level.
 */
public final class AetherialSwarmManager {
    static final String ACTIVE_KEY = "greygooredux:aetherial_active";
    private static final int INTERCEPT_SEARCH_RADIUS = 7;
    /**
     * This is the farthest an intercept from findPrismaticIntercept can sit from the swarm block:
     * the corner of a radius-7 cube, √3·7 ≈ 12.12 blocks.
     */
    private static final double INTERCEPT_MAX_SHIFT = Math.sqrt(3.0D) * INTERCEPT_SEARCH_RADIUS;
    /**
     * Weak keys let a level's entry be collected once the level is unreachable, even without
     * remove. The synchronized wrapper covers computeIfAbsent, get and remove.
     */
    private static final Map<ServerLevel, AetherialSwarmManager> MANAGERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Records stay here after their player leaves the level, until tick's stale sweep or an
     * explicit clear removes them.
     */
    private final Map<UUID, SwarmState> swarms = new HashMap<>();
    private AetherialSwarmManager() {
    }

    public static AetherialSwarmManager get(ServerLevel level) {
        // Creates a manager on demand, so queries made through get leave an empty manager behind.
        // deactivate, primaryEntity and catastrophicPurge use MANAGERS.get instead and skip a
        // level that has none.
        return MANAGERS.computeIfAbsent(level, ignored -> new AetherialSwarmManager());
    }

    /**
     * A later get on the same level starts a fresh, empty manager.
     */
    public static void remove(ServerLevel level) {
        AetherialSwarmManager manager = MANAGERS.remove(level);
        if (manager != null) {
            manager.clearAll();
        }
    }

    /**
     * Reuses an existing SwarmState and clears its roam goal. A nextRoamGoalTick of 0 forces the
     * next idle tick to pick a new goal. ensureEntity only spawns at seed when no usable entity
     * exists.
     */
    public static void activate(ServerLevel level, ServerPlayer player, BlockPos seed) {
        player.getPersistentData().m_128379_(ACTIVE_KEY, true);
        AetherialSwarmManager manager = get(level);
        SwarmState state = manager.swarms.computeIfAbsent(player.m_20148_(), ignored -> new SwarmState());
        // Stamped so the stale sweep in tick does not count the record as old before its player is
        // next seen.
        state.lastSeenTick = level.m_46467_();
        state.roamGoal = null;
        state.nextRoamGoalTick = 0L;
        manager.ensureEntity(level, player, state, Vec3.m_82512_(seed));
        level.m_5594_(null, seed, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.38F, 1.35F);
        GreyGooFlightRecorder.subsystem("aetherial", "activate", 0L, 0L);
    }

    /**
     * Clears the flag and calls release even when this level has no manager, so support state is
     * let go regardless of where the swarm lived.
     */
    public static void deactivate(ServerLevel level, ServerPlayer player) {
        player.getPersistentData().m_128379_(ACTIVE_KEY, false);
        AetherialSwarmManager manager = MANAGERS.get(level);
        if (manager != null) {
            SwarmState state = manager.swarms.remove(player.m_20148_());
            if (state != null) {
                manager.clearSwarm(state);
            }
        }
        AetherialSupportController.release(player.m_20148_());
        GreyGooFlightRecorder.subsystem("aetherial", "deactivate", 0L, 0L);
    }

    /**
     * Returns null when there is no manager, no record, no entity, or the entity passes the
     * m_213877_ check. It never creates a manager.
     */
    public static AetherialSwarmEntity primaryEntity(ServerLevel level, ServerPlayer player) {
        AetherialSwarmManager manager = MANAGERS.get(level);
        if (manager == null) {
            return null;
        }
        SwarmState state = manager.swarms.get(player.m_20148_());
        if (state == null || state.entity == null || state.entity.m_213877_()) {
            return null;
        }
        return state.entity;
    }

    public static void unloadChunk(ServerLevel level, ChunkPos chunkPos) {
    }

    /**
     * The flag lives on the player, not in the map. tick rebuilds a record for any flagged player
     * it meets.
     */
    public static boolean isActive(ServerPlayer player) {
        return player.getPersistentData().m_128471_(ACTIVE_KEY);
    }

    /**
     * Vault levels always report false. Elsewhere this reads players rather than the swarms map
     * and stops at the first flagged player who passes m_6084_.
     */
    public static boolean hasActive(ServerLevel level) {
        if (PredatorVaultEntityPolicy.isVault(level)) {
            return false;
        }
        for (ServerPlayer candidate : level.m_6907_()) {
            if (isActive(candidate) && candidate.m_6084_()) {
                return true;
            }
        }
        return false;
    }

    public static Optional<BlockPos> nearestActivePosition(ServerLevel level, BlockPos origin) {
        return nearestActivePosition(level, origin, Double.MAX_VALUE);
    }

    /**
     * bestDistanceSq is an exclusive cap on squared distance. Only intercepts strictly closer than
     * it are returned; otherwise the result is empty.
     */
    public static Optional<BlockPos> nearestActivePosition(ServerLevel level, BlockPos origin, double bestDistanceSq) {
        AetherialSwarmManager manager = get(level);
        BlockPos best = null;
        double bestSq = bestDistanceSq;
        for (SwarmState state : manager.swarms.values()) {
            AetherialSwarmEntity entity = state.entity;
            if (entity == null || entity.m_213877_() || entity.m_9236_() != level) {
                continue;
            }

            BlockPos swarmPos = entity.m_20183_();
            double rawDistance = Math.sqrt(origin.m_123331_(swarmPos));
            // Every intercept lies within INTERCEPT_MAX_SHIFT of swarmPos, so this is a lower
            // bound on its distance. For example, a swarm 30 blocks away gives 30 − 12.12 = 17.88,
            // squared ≈ 319.7. Against a current best of 300 that swarm is skipped without the
            // shell search.
            double bestPossible = Math.max(0.0D, rawDistance - INTERCEPT_MAX_SHIFT);
            if (bestPossible * bestPossible >= bestSq) {
                continue;
            }
            BlockPos intercept = manager.findPrismaticIntercept(level, origin, swarmPos);
            double distanceSq = origin.m_123331_(intercept);
            if (distanceSq < bestSq) {
                bestSq = distanceSq;
                best = intercept;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Positions come out in HashMap order, which is unspecified, and the loop stops once limit
     * entries are collected.
     */
    public static List<BlockPos> activePositions(ServerLevel level, int limit) {
        List<BlockPos> out = new ArrayList<>();
        AetherialSwarmManager manager = get(level);
        for (SwarmState state : manager.swarms.values()) {
            AetherialSwarmEntity entity = state.entity;
            if (entity == null || entity.m_213877_() || entity.m_9236_() != level) {
                continue;
            }
            out.add(entity.m_20183_());
            if (out.size() >= limit) {
                break;
            }
        }
        return out;
    }

    /**
     * Counts and collapses flagged players in this level whose swarm lies within reach of the
     * seeker. Each collapsed player loses the flag, the entity and the record.
     */
    public static int collapseNear(ServerLevel level, BlockPos seekerPos, double radius) {
        AetherialSwarmManager manager = get(level);
        if (manager.swarms.isEmpty()) {
            return 0;
        }
        Vec3 seeker = Vec3.m_82512_(seekerPos);
        // The configured cloud radius is added so that touching the cloud's edge counts. For
        // example, radius 2 plus cloud radius 3 gives 5, compared against 25.
        double contactRadius = radius + GooConfig.AETHERIAL_VISUAL_CLOUD_RADIUS.get();
        double radiusSq = contactRadius * contactRadius;
        int collapsed = 0;
        // The player list is copied before the loop, which removes entries and plays sounds as it
        // goes.
        for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
            if (!isActive(player)) {
                continue;
            }
            SwarmState state = manager.swarms.get(player.m_20148_());
            if (state == null || state.entity == null || state.entity.m_213877_()) {
                continue;
            }
            if (state.entity.m_20182_().m_82557_(seeker) > radiusSq) {
                continue;
            }
            player.getPersistentData().m_128379_(ACTIVE_KEY, false);
            manager.clearSwarm(state);
            manager.swarms.remove(player.m_20148_());
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.45F, 0.72F);
            collapsed++;
        }
        return collapsed;
    }

    /**
     * Clears the flag on every player in the level and counts those who had it set. The count
     * comes from flags, not from live entities. For example, 2 owners × a cube count of 12 + 5
     * extra from the support controller returns 29.
     */
    public static int catastrophicPurge(ServerLevel level) {
        GreyGooFlightRecorder.subsystem("aetherial", "catastrophic_purge_begin", 0L, 0L);
        int extraCubes = AetherialSupportController.catastrophicPurge(level);
        int activeOwners = 0;
        AetherialSwarmManager manager = MANAGERS.get(level);
        for (ServerPlayer player : level.m_6907_()) {
            if (isActive(player)) {
                activeOwners++;
            }
            player.getPersistentData().m_128379_(ACTIVE_KEY, false);
        }
        if (manager != null) {
            manager.clearAll();
        }
        return activeOwners * GooConfig.AETHERIAL_SWARM_CUBE_COUNT.get() + extraCubes;
    }

    /**
     * In a vault level every swarm is cleared each tick, so none survive there.
     */
    public void tick(ServerLevel level) {
        if (PredatorVaultEntityPolicy.isVault(level)) {
            clearAll();
            return;
        }
        long now = level.m_46467_();
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!isActive(player) || !player.m_6084_()) {
                continue;
            }
            // Gateway players are added to seen before the skip below, so their records are not
            // swept while they rest.
            seen.add(player.m_20148_());
            SwarmState state = swarms.computeIfAbsent(player.m_20148_(), ignored -> new SwarmState());
            state.lastSeenTick = now;
            // While a Sanctuary doorway exists the swarm is the doorway and rests: it is neither
            // steered nor called back until the doorway is recalled.
            if (SanctuaryGatewayManager.hasGateway(player)) {
                continue;
            }

            // A missing entity is respawned one block above the player.
            AetherialSwarmEntity entity = ensureEntity(level, player, state, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D));
            if (entity == null) {
                continue;
            }
            // The leash runs before the rescue, duty and guard branches, so each branch starts
            // from within leash range.
            enforceGuardianLeash(level, player, state, entity);
            // Priority is rescue, then duty (tending), then guarding or idling. During a rescue
            // this manager does no steering.
            if (AetherialSupportController.rescueActive(player, now)) {
                continue;
            }
            if (AetherialSupportController.primaryDuty(player) != null) {
                tickTend(level, player, state, now, AetherialSupportController.dutyJustBeganForPrimary(player));
                continue;
            }
            List<LivingEntity> targets = AetherialTargeting.hostilesAround(level, player, now);
            tickGuard(level, player, state, targets, now);
        }
        // Iterates a copy because entries are removed inside the loop. A record is dropped only
        // when its player was not seen this tick and it was last stamped more than 100 ticks ago.
        // Players who lose the flag but stay in the level fall into this case.
        for (Map.Entry<UUID, SwarmState> entry : new ArrayList<>(swarms.entrySet())) {
            if (!seen.contains(entry.getKey()) && now - entry.getValue().lastSeenTick > 100L) {
                clearSwarm(entry.getValue());
                swarms.remove(entry.getKey());
            }
        }
    }

    /**
     * With no targets the swarm idles. Otherwise it chases targets.get(0) at half its height every
     * tick but attacks only when now is a multiple of the interval. For example, an interval of 10
     * gives pulses at 0, 10, 20 and so on.
     */
    private void tickGuard(ServerLevel level, ServerPlayer player, SwarmState state, List<LivingEntity> targets, long now) {
        if (targets.isEmpty()) {
            tickIdle(level, player, state, now);
            return;
        }

        AetherialSwarmEntity cloud = state.entity;
        if (cloud == null) {
            return;
        }
        cloud.setMode(AetherialSwarmEntity.Mode.COMBAT);
        state.roamGoal = null;
        LivingEntity primary = targets.get(0);
        Vec3 targetPoint = primary.m_20182_().m_82520_(0.0D, primary.m_20206_() * 0.5D, 0.0D);
        steer(level, cloud, targetPoint, GooConfig.AETHERIAL_COMBAT_SPEED.get(), now);
        if (now % GooConfig.AETHERIAL_ATTACK_INTERVAL_TICKS.get() != 0L) {
            return;
        }
        double hitRangeSq = GooConfig.AETHERIAL_ATTACK_CONTACT_RADIUS.get() * GooConfig.AETHERIAL_ATTACK_CONTACT_RADIUS.get();
        int attacked = 0;
        // Each pulse hits targets within the contact radius of the cloud, in list order, up to the
        // configured maximum per pulse.
        for (LivingEntity target : targets) {
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            if (cloud.m_20182_().m_82557_(targetCenter) > hitRangeSq) {
                continue;
            }
            attackTarget(level, target);
            attacked++;
            if (attacked >= GooConfig.AETHERIAL_MAX_TARGETS_PER_PULSE.get()) {
                return;
            }
        }
    }

    /**
     * Circles the player at radius 1.6, one block up. The angle advances 0.11 rad per tick, so one
     * lap takes about 2π/0.11 ≈ 57 ticks.
     */
    private void tickTend(ServerLevel level, ServerPlayer player, SwarmState state, long now, boolean arriving) {
        AetherialSwarmEntity cloud = state.entity;
        if (cloud == null) {
            return;
        }
        cloud.setMode(AetherialSwarmEntity.Mode.RECOVERY);
        state.roamGoal = null;
        double angle = now * 0.11D + (Math.PI * 1.5D);
        Vec3 anchor = player.m_20182_().m_82520_(Math.cos(angle) * 1.6D, 1.0D, Math.sin(angle) * 1.6D);
        // On the first tick of a duty, placement is handed to teleportToDuty. After that the cloud
        // is put on the anchor directly each tick instead of being steered.
        if (arriving) {
            AetherialSupportController.teleportToDuty(level, player, cloud, anchor);
            return;
        }
        cloud.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        cloud.m_20256_(Vec3.f_82478_);
    }

    /**
     * The soft leash is 94% of the hard one. For example, a hard leash of 40 gives 37.6, and past
     * that the cloud is steered back toward two blocks above the player before
     * enforceGuardianLeash's teleport at 40 is needed.
     */
    private void tickIdle(ServerLevel level, ServerPlayer player, SwarmState state, long now) {
        AetherialSwarmEntity cloud = state.entity;
        if (cloud == null) {
            return;
        }

        double radius = GooConfig.AETHERIAL_IDLE_ROAM_RADIUS.get();
        double ownerDistanceSq = cloud.m_20182_().m_82557_(player.m_20182_());
        double hardLeash = GooConfig.AETHERIAL_GUARDIAN_LEASH_RADIUS.get();
        double softLeash = hardLeash * 0.94D;
        if (ownerDistanceSq > softLeash * softLeash) {
            cloud.setMode(AetherialSwarmEntity.Mode.RETURNING);
            state.roamGoal = null;
            steer(level, cloud, player.m_20182_().m_82520_(0.0D, 2.0D, 0.0D), GooConfig.AETHERIAL_RETURN_SPEED.get(), now);
            return;
        }

        // A new goal is chosen when there is none, the timer has expired, the cloud is within 4
        // blocks of the goal (16 is 4²), or the goal lies more than √1.15 ≈ 1.07 roam radii from
        // the player.
        if (state.roamGoal == null || now >= state.nextRoamGoalTick || cloud.m_20182_().m_82557_(state.roamGoal) <= 16.0D || state.roamGoal.m_82557_(player.m_20182_()) > radius * radius * 1.15D) {
            chooseRoamGoal(level, player, state, now);
        }
        cloud.setMode(AetherialSwarmEntity.Mode.IDLE);
        if (state.roamGoal != null) {
            steer(level, cloud, state.roamGoal, GooConfig.AETHERIAL_IDLE_SPEED.get(), now);
        }
    }

    /**
     * The roam radius is capped at 90% of the leash, and the minimum distance is at least 10 or
     * 35% of the radius. For example, roam 48 and leash 40 give radius 36, minimum 12.6, distances
     * in [12.6, 36) and a vertical limit of 12.6.
     */
    private void chooseRoamGoal(ServerLevel level, ServerPlayer player, SwarmState state, long now) {
        double configuredRadius = GooConfig.AETHERIAL_IDLE_ROAM_RADIUS.get();
        double hardLeash = GooConfig.AETHERIAL_GUARDIAN_LEASH_RADIUS.get();
        double radius = Math.min(configuredRadius, hardLeash * 0.9D);
        double minDistance = Math.max(10.0D, radius * 0.35D);
        Vec3 playerPos = player.m_20182_().m_82520_(0.0D, 1.5D, 0.0D);
        Vec3 chosen = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // Math.max keeps the random span at least one block wide when the radius does not
            // exceed minDistance, as when both are 10.
            double distance = minDistance + level.f_46441_.m_188500_() * Math.max(1.0D, radius - minDistance);
            double verticalLimit = Math.min(20.0D, radius * 0.35D);
            double dy = (level.f_46441_.m_188500_() * 2.0D - 1.0D) * verticalLimit;
            Vec3 candidate = playerPos.m_82520_(Math.cos(angle) * distance, dy, Math.sin(angle) * distance);
            BlockPos candidatePos = BlockPos.m_274446_(candidate);
            // A candidate is taken only if its block passes m_46805_ and lies more than 3 blocks
            // inside the bounds from m_141937_ and m_151558_.
            if (level.m_46805_(candidatePos) && candidatePos.m_123342_() > level.m_141937_() + 3 && candidatePos.m_123342_() < level.m_151558_() - 3) {
                chosen = candidate;
                break;
            }
        }
        // After 20 rejected tries, an unchecked fallback is used at a distance clamped to [10,
        // 24].
        if (chosen == null) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = Math.min(24.0D, Math.max(10.0D, radius * 0.45D));
            chosen = playerPos.m_82520_(Math.cos(angle) * distance, level.f_46441_.m_188503_(9) - 4, Math.sin(angle) * distance);
        }
        state.roamGoal = chosen;
        // The next forced re-pick comes at least 180 ticks later, plus a random extra.
        state.nextRoamGoalTick = now + 180L + level.f_46441_.m_188503_(221);
    }

    /**
     * When the cloud strays past the leash from 1.5 blocks above the player, it is moved at once
     * to a rejoin point. The roam state is reset so idling picks a fresh goal.
     */
    private void enforceGuardianLeash(ServerLevel level, ServerPlayer player, SwarmState state, AetherialSwarmEntity cloud) {
        double leash = GooConfig.AETHERIAL_GUARDIAN_LEASH_RADIUS.get();
        Vec3 ownerCenter = player.m_20182_().m_82520_(0.0D, 1.5D, 0.0D);
        if (cloud.m_20182_().m_82557_(ownerCenter) <= leash * leash) {
            return;
        }

        Vec3 playerVelocity = player.m_20184_();
        Vec3 rejoin = ownerCenter;
        if (playerVelocity.m_82556_() > 0.0025D) {
            // When the player's squared velocity exceeds 0.0025 (speed 0.05), the rejoin point is
            // 7 blocks behind their motion, with the vertical part clamped to ±2. For example, a
            // player moving along +x gets the cloud 7 blocks toward −x.
            Vec3 behind = playerVelocity.m_82541_().m_82490_(-7.0D);
            rejoin = ownerCenter.m_82520_(behind.f_82479_, Math.max(-2.0D, Math.min(2.0D, behind.f_82480_)), behind.f_82481_);
        }
        // If the trailing point fails m_46805_, the rejoin falls back to the owner centre.
        if (!level.m_46805_(BlockPos.m_274446_(rejoin))) {
            rejoin = ownerCenter;
        }
        cloud.m_6034_(rejoin.f_82479_, rejoin.f_82480_, rejoin.f_82481_);
        cloud.m_20256_(playerVelocity.m_82490_(0.35D));
        cloud.setMode(AetherialSwarmEntity.Mode.RETURNING);
        state.roamGoal = null;
        state.nextRoamGoalTick = 0L;
    }

    /**
     * Moves the cloud by setting its position directly. The velocity is 68% of the current one
     * plus 32% of the desired one, and the desired speed is 0.18 per block of distance, floored at
     * 0.10 and capped at speed. For example, 2 blocks away at speed 0.6 gives min(0.6, max(0.1,
     * 0.36)) = 0.36.
     */
    private void steer(ServerLevel level, AetherialSwarmEntity cloud, Vec3 goal, double speed, long now) {
        Vec3 delta = goal.m_82546_(cloud.m_20182_());
        double distance = delta.m_82553_();
        // Below 0.08 blocks the cloud stops instead of normalizing a near-zero delta.
        if (distance < 0.08D) {
            cloud.m_20256_(Vec3.f_82478_);
            return;
        }

        double desiredSpeed = Math.min(speed, Math.max(0.10D, distance * 0.18D));
        Vec3 desired = delta.m_82541_().m_82490_(desiredSpeed);
        Vec3 current = cloud.m_20184_();
        Vec3 movement = current.m_82490_(0.68D).m_82549_(desired.m_82490_(0.32D));
        Vec3 horizontal = new Vec3(desired.f_82479_, 0.0D, desired.f_82481_);
        if (horizontal.m_82556_() > 0.0001D) {
            Vec3 lateral = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_).m_82541_();
            // The sideways wobble is perpendicular to the horizontal heading, with amplitude
            // min(0.055, 0.12·speed). Its phase is offset per entity by m_19879_·13, so clouds
            // sway out of step.
            double wobble = Math.sin((now + cloud.m_19879_() * 13L) * 0.17D) * Math.min(0.055D, speed * 0.12D);
            movement = movement.m_82549_(lateral.m_82490_(wobble));
        }

        Vec3 next = cloud.m_20182_().m_82549_(movement);
        // If the next position's block fails m_46805_, the cloud halts in place rather than
        // moving.
        if (!level.m_46805_(BlockPos.m_274446_(next))) {
            cloud.m_20256_(Vec3.f_82478_);
            return;
        }
        cloud.m_20256_(movement);
        cloud.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        if (movement.m_165925_() > 0.0001D) {
            cloud.m_146922_((float) (Math.toDegrees(Math.atan2(movement.f_82481_, movement.f_82479_)) - 90.0D));
        }
    }

    private void attackTarget(ServerLevel level, LivingEntity target) {
        AetherialTrueDamage.apply(level, target);
    }

    /**
     * Reuses the recorded entity when it exists, passes the m_213877_ check and is in this level.
     * Otherwise a new one is spawned and recorded. It returns null in vault levels or when
     * creation fails, and callers skip that tick.
     */
    private AetherialSwarmEntity ensureEntity(ServerLevel level, ServerPlayer player, SwarmState state, Vec3 spawnAt) {
        if (PredatorVaultEntityPolicy.isVault(level)) {
            return null;
        }
        if (state.entity != null && !state.entity.m_213877_() && state.entity.m_9236_() == level) {
            return state.entity;
        }

        AetherialSwarmEntity cloud = ModEntities.AETHERIAL_SWARM.get().m_20615_(level);
        if (cloud == null) {
            return null;
        }
        cloud.m_6034_(spawnAt.f_82479_, spawnAt.f_82480_, spawnAt.f_82481_);
        cloud.setMode(AetherialSwarmEntity.Mode.IDLE);
        cloud.m_146922_(player.m_146908_());
        level.m_7967_(cloud);
        state.entity = cloud;
        return cloud;
    }

    // Searches cube shells around the swarm centre for a loaded air block, stopping one shell after the first hit.
    private BlockPos findPrismaticIntercept(ServerLevel level, BlockPos origin, BlockPos center) {
        if (level.m_46805_(center) && level.m_8055_(center).m_60795_()) {
            return center;
        }
        BlockPos best = center;
        double bestScore = Double.MAX_VALUE;
        int stopAfterShell = -1;
        for (int radius = 1; radius <= INTERCEPT_SEARCH_RADIUS; radius++) {
            boolean foundThisShell = false;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Only cells on the surface of the (2r+1)-wide cube are scored, 26 at r=1,
                        // though the loops visit the whole cube: 15³ = 3375 cells at r=7.
                        int chebyshev = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
                        if (chebyshev != radius) continue;
                        BlockPos candidate = center.m_7918_(dx, dy, dz);
                        if (!level.m_46805_(candidate) || !level.m_8055_(candidate).m_60795_()) continue;
                        // Nearness to the centre weighs 150 times more than nearness to origin (3
                        // ÷ 0.02), so origin mostly breaks ties. For example, squared distances of
                        // 1 and 400 score 3 + 8 = 11.
                        double score = center.m_123331_(candidate) * 3.0D + origin.m_123331_(candidate) * 0.02D;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate.m_7949_();
                        }
                        foundThisShell = true;
                    }
                }
            }
            if (foundThisShell && stopAfterShell < 0) {
                stopAfterShell = radius + 1;
            }
            if (stopAfterShell >= 0 && radius >= stopAfterShell) {
                break;
            }
        }
        // If no shell yields a qualifying block, the centre itself is returned.
        return best;
    }

    /**
     * Leaves the SwarmState itself in place. Callers that want it gone remove it from swarms.
     */
    private void clearSwarm(SwarmState state) {
        if (state.entity != null && !state.entity.m_213877_()) {
            state.entity.m_146870_();
        }
        state.entity = null;
        state.roamGoal = null;
    }

    private void clearAll() {
        for (SwarmState state : swarms.values()) {
            clearSwarm(state);
        }
        swarms.clear();
    }

    /**
     * A null roamGoal or a nextRoamGoalTick of 0 makes the next idle tick choose a new goal.
     */
    private static final class SwarmState {
        AetherialSwarmEntity entity;
        long lastSeenTick;
        Vec3 roamGoal;
        long nextRoamGoalTick;
    }
}
