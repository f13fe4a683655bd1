/*
 * Keeps at most one registered Predator eye per owner UUID in a static map and runs each eye's
 * server-side behaviour. activate and tickOwner create eyes through spawn, which finds a landing
 * point and records the eye both in the map and in the level's PredatorOwnership, which decides
 * which eye UUID an owner may have. tick runs for each eye: it discards duplicates and eyes the
 * ownership record does not name, then runs recall, pursuit choice, emergency return, flight, beam
 * damage and item collection in that order. The remaining methods query or prune the map for other
 * systems.
 */
package com.dortaria.greygooredux.predator;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.aetherial.AetherialTargeting;
import com.dortaria.greygooredux.aetherial.AetherialTrueDamage;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.predator.vault.PredatorVaultEntityPolicy;
import com.dortaria.greygooredux.predator.vault.PredatorVaultPickup;
import com.dortaria.greygooredux.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PredatorEyeManager {
    /**
     * Damage type key passed to AetherialTrueDamage.applyFraction for every beam pulse.
     */
    public static final ResourceKey<DamageType> BEAM = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("greygooredux", "predator_beam"));
    /**
     * Red dust shared by beam hits, gateway suspension and item pickups.
     */
    private static final DustParticleOptions BEAM_DUST = new DustParticleOptions(new Vector3f(1f, 0.08f, 0.08f), 1f);
    /**
     * Pursuit rescans and beam fallback rescans happen only on eye ticks that are multiples of
     * this value.
     */
    private static final int ACQUIRE_EVERY_TICKS = 10;
    /**
     * Beam damage lands on eye ticks divisible by this, and the same value scales the damage in
     * damageFractionPerPulse.
     */
    private static final int PULSE_TICKS = 4;
    /**
     * A sweep ends after this many successful pickups, or after MAX_PICKUP_ATTEMPTS drops
     * examined, whichever comes first.
     */
    private static final int MAX_COLLECT_PER_SWEEP = 16;
    private static final int MAX_PICKUP_ATTEMPTS = 64;
    /**
     * An owner whose eye is not live in their level retries spawn only on owner ticks divisible by
     * 20.
     */
    private static final int RECREATE_EVERY_TICKS = 20;
    /**
     * Owner UUID to registered eye, shared by every level, so each query filters by level through
     * activeInLevel. A put for the same owner replaces the older entry.
     */
    private static final Map<UUID, PredatorEyeEntity> EYES = new HashMap<>();

    private PredatorEyeManager() {}

    /**
     * The old eye is read before spawn because spawn overwrites the map entry, and it is discarded
     * only after the new eye exists. A failed spawn therefore leaves the old eye in place and
     * returns false.
     */
    public static boolean activate(ServerLevel level, ServerPlayer player, BlockPos seed) {
        if (PredatorGatewayManager.isGatewayMode(player)) return false;
        PredatorEyeEntity existing = EYES.get(player.m_20148_());
        PredatorEyeEntity eye = spawn(level, player, Vec3.m_82512_(seed).m_82520_(0, 0.5, 0));
        if (eye == null) {
            player.m_5661_(Component.m_237113_("The Predator eye could not appear; your seed item remains."), true);
            return false;
        }
        if (existing != null && existing.m_6084_()) existing.m_146870_();
        player.m_5661_(Component.m_237113_("A Predator eye is watching over you."), true);
        GreyGooFlightRecorder.subsystem("predator", "activate", eye.m_19879_(), 0);
        return true;
    }

    /**
     * Returns null in a vault level, when the entity cannot be created, when landingNear finds no
     * point, or when the level rejects the entity. Ownership and the map are updated only after
     * m_7967_ accepts the eye, so a rejected entity never becomes the owner's recorded eye.
     */
    @Nullable
    private static PredatorEyeEntity spawn(ServerLevel level, ServerPlayer owner, Vec3 at) {
        if (PredatorVaultEntityPolicy.isVault(level)) return null;
        PredatorEyeEntity eye = ModEntities.PREDATOR_EYE.get().m_20615_(level);
        if (eye == null) return null;
        eye.setOwnerId(owner.m_20148_());
        Vec3 safe = landingNear(level, eye, owner, at, null);
        if (safe == null) return null;
        eye.m_6034_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
        eye.recovery().reset(level.m_46467_());
        if (!level.m_7967_(eye)) return null;
        PredatorOwnership.get(level).activate(owner.m_20148_(), eye.m_20148_());
        EYES.put(owner.m_20148_(), eye);
        return eye;
    }

    /**
     * Compares squared distances: radius 5 gives 25, so an eye 4 blocks away (16) collapses.
     * Iterates over a copy because the loop removes map entries. Returns how many eyes were
     * discarded.
     */
    public static int collapseNear(ServerLevel level, BlockPos center, double radius) {
        if (EYES.isEmpty()) return 0;
        int removed = 0;
        double radiusSq = radius * radius;
        Vec3 at = Vec3.m_82512_(center);
        for (PredatorEyeEntity eye : new ArrayList<>(EYES.values())) {
            if (!activeInLevel(eye, level) || eye.m_20182_().m_82557_(at) > radiusSq) continue;
            level.m_8767_(ParticleTypes.f_123813_, eye.m_20185_(), eye.m_20186_(), eye.m_20189_(), 1,
                    0, 0, 0, 0);
            GreyGooFlightRecorder.subsystem("predator", "collapsed", eye.m_19879_(), 0);
            UUID owner = eye.getOwnerId();
            if (owner != null) {
                PredatorOwnership.get(level).collapse(owner);
                // The two-argument remove deletes the entry only if it still maps to this eye.
                EYES.remove(owner, eye);
            }
            eye.m_146870_();
            removed++;
        }
        return removed;
    }

    /**
     * Only empties the map; entities and ownership records are left as they are.
     */
    public static void clearAll() { EYES.clear(); }

    /**
     * Uses remove(owner, eye) so that a newer eye registered for the same owner keeps its entry.
     */
    public static void forget(PredatorEyeEntity eye) {
        UUID owner = eye.getOwnerId();
        if (owner != null) EYES.remove(owner, eye);
    }

    /**
     * Drops only map entries; the entities themselves are not touched.
     */
    public static void unload(ServerLevel level) {
        EYES.values().removeIf(eye -> eye.m_9236_() == level);
    }

    /**
     * True whenever the ownership record names any eye, whether or not that eye is loaded or
     * mapped.
     */
    public static boolean hasAuthority(ServerLevel level, UUID owner) {
        return PredatorOwnership.get(level).eye(owner) != null;
    }

    /**
     * Returns false without authority. Otherwise it discards the mapped eye if it passes m_6084_,
     * with a dust burst at its position captured before removal, and returns true even when no
     * such eye exists. The map entry and ownership record are kept.
     */
    public static boolean suspendForGateway(ServerLevel level, ServerPlayer owner) {
        if (!hasAuthority(level, owner.m_20148_())) return false;
        PredatorEyeEntity eye = EYES.get(owner.m_20148_());
        if (eye != null && eye.m_6084_()) {
            Vec3 at = eye.m_20182_();
            eye.m_146870_();
            if (eye.m_9236_() instanceof ServerLevel eyeLevel) {
                eyeLevel.m_8767_(BEAM_DUST, at.f_82479_, at.f_82480_, at.f_82481_, 24,
                        0.3, 0.3, 0.3, 0.02);
            }
        }
        return true;
    }

    /**
     * Picks the eye a mob should be drawn to. An eye counts only if active in the mob's level and
     * its owner is online, in that level, passes m_6084_, fails m_5833_ and is not in gateway
     * mode. An eye the mob has already claimed is returned at once; otherwise the nearest wins.
     */
    @Nullable static PredatorEyeEntity tauntEye(Mob mob, @Nullable LivingEntity proposedTarget) {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_() || mob.m_21525_()) return null;
        PredatorEyeEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (PredatorEyeEntity eye : EYES.values()) {
            if (!activeInLevel(eye, level) || eye.getOwnerId() == null) continue;
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(eye.getOwnerId());
            if (owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_284548_() != level
                    || PredatorGatewayManager.isGatewayMode(level, owner.m_20148_())) continue;
            double distance = mob.m_20280_(eye);
            if (!PredatorTaunt.inRange(distance)
                    || !PredatorTaunt.eligible(mob, eye, owner, proposedTarget)) continue;
            if (PredatorTaunt.claimedBy(mob, eye)) return eye;
            // && binds tighter than ||, so the UUID comparison applies only to exact distance
            // ties, making the result independent of HashMap order.
            if (distance < bestDistance
                    || distance == bestDistance
                    && (best == null || eye.m_20148_().compareTo(best.m_20148_()) < 0)) {
                best = eye;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Requires the eye to pass m_6084_, be in this level and pass the level's m_46805_ check at
     * its block position.
     */
    private static boolean activeInLevel(PredatorEyeEntity eye, ServerLevel level) {
        return eye.m_6084_() && eye.m_9236_() == level && level.m_46805_(eye.m_20183_());
    }

    public static boolean hasActiveInLevel(ServerLevel level) {
        return EYES.values().stream().anyMatch(eye -> activeInLevel(eye, level));
    }

    public static List<BlockPos> activePositions(ServerLevel level) {
        List<BlockPos> positions = new ArrayList<>();
        for (PredatorEyeEntity eye : EYES.values()) if (activeInLevel(eye, level)) positions.add(eye.m_20183_());
        return positions;
    }

    /**
     * best starts at radius squared and the test uses <=, so an eye exactly on the radius counts:
     * radius 8 gives 64, and a distance of 8 gives 64, which is accepted. Returns null when no eye
     * is that close; on equal distances the later one iterated wins.
     */
    @Nullable public static BlockPos nearestEye(ServerLevel level, BlockPos center, double radius) {
        Vec3 from = Vec3.m_82512_(center);
        double best = radius * radius;
        BlockPos nearest = null;
        for (PredatorEyeEntity eye : EYES.values()) {
            if (!activeInLevel(eye, level)) continue;
            double d = eye.m_20182_().m_82557_(from);
            if (d <= best) { best = d; nearest = eye.m_20183_(); }
        }
        return nearest;
    }

    /**
     * In a vault level any mapped eye is discarded and nothing else runs. If the mapped eye is
     * live in the owner's level only recall is checked here, since the eye's own tick handles the
     * rest. Otherwise a replacement is spawned every 20 owner ticks, but only while ownership
     * still names an eye, so owners whose eye collapsed get none.
     */
    public static void tickOwner(ServerPlayer owner) {
        UUID id = owner.m_20148_();
        PredatorEyeEntity eye = EYES.get(id);
        if (PredatorVaultEntityPolicy.isVault(owner.m_284548_())) {
            if (eye != null && !eye.m_213877_()) eye.m_146870_();
            return;
        }
        if (owner.m_5833_() || !owner.m_6084_()) return;
        ServerLevel here = owner.m_284548_();
        if (PredatorGatewayManager.isGatewayMode(here, id)) return;
        if (eye != null && eye.m_6084_() && eye.m_9236_() == here) {
            recallIfNeeded(here, eye, owner);
            return;
        }
        if (owner.f_19797_ % RECREATE_EVERY_TICKS != 0) return;
        if (PredatorOwnership.get(here).eye(id) == null) return;
        PredatorEyeEntity replacement = spawn(here, owner, owner.m_20182_().m_82520_(0, PredatorMovement.HOVER_HEIGHT, 0));
        // The old eye is discarded only after a replacement exists.
        if (replacement != null && eye != null && eye.m_6084_()) eye.m_146870_();
    }

    /**
     * Guards run before any behaviour: an eye in a vault, without an owner or whose owner is in
     * gateway mode is discarded. If ownership has no record for the owner, this eye is adopted;
     * then any eye whose UUID differs from the recorded one, or that meets another live registered
     * eye, is discarded.
     */
    public static void tick(ServerLevel level, PredatorEyeEntity eye) {
        if (PredatorVaultEntityPolicy.isVault(level)) { eye.m_146870_(); return; }
        UUID ownerId = eye.getOwnerId();
        if (ownerId == null) { eye.m_146870_(); return; }
        if (PredatorGatewayManager.isGatewayMode(level, ownerId)) { eye.m_146870_(); return; }
        PredatorOwnership ownership = PredatorOwnership.get(level);
        if (!ownership.knows(ownerId)) ownership.activate(ownerId, eye.m_20148_());
        if (!eye.m_20148_().equals(ownership.eye(ownerId))) { eye.m_146870_(); return; }
        PredatorEyeEntity registered = EYES.get(ownerId);
        if (registered != null && registered != eye && registered.m_6084_()) {
            eye.m_146870_();
            return;
        }
        // Only an eye that passed every check claims the map slot.
        EYES.put(ownerId, eye);
        eye.recovery().markDriven(level.m_46467_());
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        // With the owner absent, spectating per m_5833_ or failing m_6084_, or in another level,
        // the eye stops and drops all targets.
        if (owner == null || owner.m_5833_() || !owner.m_6084_()) { hold(eye); return; }
        if (owner.m_284548_() != level) { hold(eye); return; }
        recallIfNeeded(level, eye, owner);
        // Read before selectPursuit because a pursuit change resets the target id to -1, and
        // emergencyReturn needs the target beamed last tick.
        LivingEntity previousBeam = livingTarget(level, eye.getTargetId());
        LivingEntity pursuit = selectPursuit(level, eye, owner);
        emergencyReturn(level, eye, owner, pursuit, previousBeam);
        fly(level, eye, owner, pursuit);
        beam(level, eye, owner, pursuit);
        if (eye.f_19797_ % GooConfig.PREDATOR_COLLECT_INTERVAL_TICKS.get() == 0) collect(level, eye, owner);
        if (eye.f_19797_ % 2 == 0) PredatorExperience.collect(level, eye, owner);
    }

    private static double roamRadius() { return GooConfig.PREDATOR_ROAM_RADIUS.get(); }

    /**
     * Tries the preferred point first, then 96 fixed points around the owner: radii 1.5, 3 and 4,
     * heights 1.0, 0.1, 2.1 and -1.0, and 8 directions at 45 degree steps. The first point inside
     * the roam radius that passes safeLanding and, when urgent is given, can see it is returned,
     * so the smallest ring and the earlier heights win. Direction 2 gives angle pi/2, an offset of
     * (0, height, radius). Returns null if none pass.
     */
    @Nullable private static Vec3 landingNear(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner,
            Vec3 preferred, @Nullable LivingEntity urgent) {
        if (PredatorMovement.within(preferred, owner.m_20182_(), roamRadius())
                && PredatorNavigation.safeLanding(level, eye, preferred)
                && (urgent == null || seesFrom(level, eye, preferred, urgent))) return preferred;
        for (double radius : new double[]{1.5, 3.0, 4.0})
            for (double height : new double[]{1.0, 0.1, 2.1, -1.0})
                for (int direction = 0; direction < 8; direction++) {
                    double angle = direction * Math.PI / 4.0;
                    Vec3 at = owner.m_20182_().m_82520_(Math.cos(angle) * radius,
                            height, Math.sin(angle) * radius);
                    if (PredatorMovement.within(at, owner.m_20182_(), roamRadius())
                            && PredatorNavigation.safeLanding(level, eye, at)
                            && (urgent == null || seesFrom(level, eye, at, urgent))) return at;
                }
        return null;
    }

    /**
     * Tests sight from a hypothetical position lifted by EYE_LIFT, not from where the eye is now.
     */
    private static boolean seesFrom(ServerLevel level, PredatorEyeEntity eye, Vec3 at,
            LivingEntity target) {
        return PredatorBeam.hasLineOfSight(level, eye, at.m_82520_(0, PredatorBeam.EYE_LIFT, 0),
                PredatorBeam.target(target));
    }

    /**
     * An empty reason means no recall. The last flag is true when the eye is more than 8 blocks
     * from the owner (squared 64), is pursuing, or has been blocked for at least 100 ticks at a
     * spot that fails safeLanding; && binds first, so the blocked case needs both parts.
     */
    private static void recallIfNeeded(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner) {
        String reason = eye.recovery().reason(eye.m_20182_(), owner.m_20182_(), roamRadius(),
                level.m_46467_(), level.m_46805_(eye.m_20183_()), eye.navigation().blockedTicks(),
                eye.m_20280_(owner) > 64.0 || eye.getPursuitId() >= 0
                        || eye.navigation().blockedTicks() >= 100
                        && !PredatorNavigation.safeLanding(level, eye, eye.m_20182_()));
        if (reason.isEmpty()) return;
        // The attempt is recorded before the search, so a search that finds no point still counts,
        // and the eye stays where it is.
        eye.recovery().attempted(level.m_46467_());
        Vec3 goal = landingNear(level, eye, owner, owner.m_20182_().m_82520_(0, PredatorMovement.HOVER_HEIGHT, 0), null);
        if (goal != null) relocate(level, eye, goal, reason);
    }

    /**
     * After moving the eye and clearing its velocity, hold drops targets and waypoints, and
     * recovery restarts from the current game time. The log tag becomes e.g. recall_defense.
     */
    private static void relocate(ServerLevel level, PredatorEyeEntity eye, Vec3 goal,
            String reason) {
        eye.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
        eye.m_146867_();
        eye.m_20256_(Vec3.f_82478_);
        eye.markRelocated();
        hold(eye);
        eye.recovery().reset(level.m_46467_());
        GreyGooFlightRecorder.subsystem("predator", "recall_" + reason, eye.m_19879_(), 0);
    }

    /**
     * Runs only on every tenth eye tick while there is a pursuit. firingTier is 0 when last tick's
     * beam target is attacking the owner and still a visible candidate, else 1;
     * recovery().emergency decides from that, whether the pursuit attacks the owner, sight of it,
     * and squared distance to the owner.
     */
    private static void emergencyReturn(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner,
            @Nullable LivingEntity urgent, @Nullable LivingEntity previousBeam) {
        if (urgent == null || eye.f_19797_ % 10 != 0) return;
        int firingTier = AetherialTargeting.isAttackingOwner(previousBeam, owner)
                && visibleCandidate(level, eye, owner, previousBeam) ? 0 : 1;
        if (!eye.recovery().emergency(level.m_46467_(),
                AetherialTargeting.isAttackingOwner(urgent, owner),
                firingTier, PredatorBeam.hasLineOfSight(level, eye, urgent),
                eye.m_20280_(owner))) return;
        eye.recovery().attemptedEmergency(level.m_46467_());
        Vec3 at = landingNear(level, eye, owner, owner.m_20182_().m_82520_(0, PredatorMovement.HOVER_HEIGHT, 0), urgent);
        if (at == null) return;
        relocate(level, eye, at, "defense");
        // Set after relocate because its hold resets the pursuit id to -1.
        eye.setPursuitId(urgent.m_19879_());
    }
    /**
     * Stops the eye: clears pursuit, beam target, candidates, waypoint, navigation state and the
     * return flag.
     */
    private static void hold(PredatorEyeEntity eye) {
        eye.setPursuitId(-1);
        eye.setTargetId(-1);
        eye.setCandidateIds(List.of());
        eye.movement().clearWaypoint();
        eye.navigation().reset();
        eye.returningToOwner = false;
    }

    /**
     * Return mode has hysteresis: it starts once squared distance exceeds radius squared and ends
     * only within a quarter of that, i.e. half the radius. With radius 16 it starts beyond 16
     * blocks and stops at 8 or closer; in between the flag is unchanged.
     */
    private static void fly(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner, @Nullable LivingEntity pursuit) {
        Vec3 here = eye.m_20182_();
        double radius = roamRadius();
        // Vertical bounds for goal planning, each inset by 0.1 from the level's limits.
        double minY = level.m_141937_() + 0.1;
        double maxY = level.m_151558_() - eye.m_20206_() - 0.1;
        double distance = here.m_82557_(owner.m_20182_());
        if (distance > radius * radius) eye.returningToOwner = true;
        else if (distance <= radius * radius * 0.25) eye.returningToOwner = false;
        boolean visible = pursuit != null && PredatorBeam.hasLineOfSight(level, eye, pursuit);
        Vec3 goal;
        double speed;
        // Goal priority is return to owner, then combat around the pursuit, then idle wandering.
        if (eye.returningToOwner) {
            eye.movement().clearWaypoint();
            goal = owner.m_20182_().m_82520_(0, PredatorMovement.HOVER_HEIGHT, 0);
            speed = PredatorMovement.RETURN_SPEED;
        } else if (pursuit != null) {
            eye.movement().clearWaypoint();
            Vec3 hit = PredatorBeam.target(pursuit);
            goal = PredatorMovement.combatGoal(here, owner.m_20182_(), hit, radius, minY, maxY,
                    visible, point -> seesFrom(level, eye, point, pursuit), level::m_46805_);
            speed = PredatorMovement.COMBAT_SPEED;
        } else {
            // An idle waypoint blocked for 40 ticks is dropped so idleGoal can choose another.
            if (eye.navigation().blockedTicks() >= 40) eye.movement().clearWaypoint();
            goal = eye.movement().idleGoal(here, owner.m_20182_(), radius, minY, maxY,
                    level.f_46441_, level::m_46805_, level.m_46467_());
            speed = PredatorMovement.IDLE_SPEED;
        }
        Vec3 next = eye.navigation().step(level, eye, goal, owner.m_20182_(),
                radius, speed, level.m_46467_());
        eye.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
    }

    /**
     * Keeps the current pursuit while it stays eligible. On acquisition ticks it rescans: the
     * first eligible hostile in AetherialTargeting's order becomes the pursuit, and every eligible
     * id is stored as a beam fallback candidate.
     */
    @Nullable private static LivingEntity selectPursuit(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner) {
        Entity current = eye.getPursuitId() < 0 ? null : level.m_6815_(eye.getPursuitId());
        LivingEntity target = current instanceof LivingEntity living && eligible(level, eye, owner, living)
                ? living : null;
        if (eye.f_19797_ % ACQUIRE_EVERY_TICKS == 0) {
            target = null;
            List<Integer> candidates = new ArrayList<>();
            for (LivingEntity candidate : AetherialTargeting.hostilesWithin(level, owner,
                    GooConfig.PREDATOR_RANGE.get())) {
                if (!eligible(level, eye, owner, candidate)) continue;
                if (target == null) target = candidate;
                candidates.add(candidate.m_19879_());
            }
            eye.setCandidateIds(candidates);
        }
        int id = target == null ? -1 : target.m_19879_();
        // A pursuit change also clears the beam target; the log records only non-null new
        // pursuits.
        if (eye.getPursuitId() != id) {
            eye.setPursuitId(id);
            eye.setTargetId(-1);
            if (target != null) GreyGooFlightRecorder.subsystem("predator", "pursuit", eye.m_19879_(), id);
        }
        return target;
    }

    /**
     * Range is measured from the owner, not the eye, and intValue truncates it: 24.9 becomes 24,
     * squared 576. Targets deferred by a failed beam stay ineligible while cooling down.
     */
    private static boolean eligible(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner,
                                    LivingEntity target) {
        double range = GooConfig.PREDATOR_RANGE.get().intValue();
        double distance = owner.m_20280_(target);
        return target != owner && target.m_6084_() && target.m_9236_() == level
                && level.m_46805_(target.m_20183_())
                && Double.isFinite(distance)
                && distance <= range * range
                && !eye.isTargetCoolingDown(target.m_20148_())
                && AetherialTargeting.isHostileToOwner(target, owner);
    }

    /**
     * If the pursuit is not a visible candidate, a fallback is chosen: on acquisition ticks the
     * first visible stored candidate other than the pursuit; on other ticks the previous beam
     * target, kept only while still visible and not the pursuit.
     */
    private static void beam(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner, @Nullable LivingEntity target) {
        if (!visibleCandidate(level, eye, owner, target)) {
            LivingEntity fallback = livingTarget(level, eye.getTargetId());
            if (eye.f_19797_ % ACQUIRE_EVERY_TICKS == 0) {
                fallback = null;
                for (int id : eye.getCandidateIds()) {
                    LivingEntity candidate = livingTarget(level, id);
                    if (candidate != target && visibleCandidate(level, eye, owner, candidate)) {
                        fallback = candidate;
                        break;
                    }
                }
            } else if (fallback == target || !visibleCandidate(level, eye, owner, fallback)) {
                fallback = null;
            }
            target = fallback;
        }
        if (target == null) {
            if (eye.getTargetId() >= 0) GreyGooFlightRecorder.subsystem("predator", "sight_lost", eye.m_19879_(),
                    eye.getTargetId());
            eye.setTargetId(-1);
            return;
        }
        if (eye.getTargetId() != target.m_19879_()) {
            eye.setTargetId(target.m_19879_());
            GreyGooFlightRecorder.subsystem("predator", "lock", eye.m_19879_(), target.m_19879_());
        }
        // Target locking happens every tick, but damage lands only on pulse ticks.
        if (eye.f_19797_ % PULSE_TICKS != 0) return;
        float damageFraction = damageFractionPerPulse(
                AetherialTrueDamage.fraction(AetherialTrueDamage.isBoss(target)),
                GooConfig.AETHERIAL_ATTACK_INTERVAL_TICKS.get());
        boolean landed = AetherialTrueDamage.applyFraction(level, target, damageFraction, BEAM, owner, eye);
        // Damage that did not land on a target still passing m_6084_ defers it, so eligible
        // rejects it while it cools down, and the eye drops it.
        if (!landed && target.m_6084_()) {
            eye.deferTarget(target.m_20148_());
            if (eye.getPursuitId() == target.m_19879_()) eye.setPursuitId(-1);
            eye.setTargetId(-1);
            return;
        }
        Vec3 hit = PredatorBeam.target(target);
        level.m_8767_(BEAM_DUST, hit.f_82479_, hit.f_82480_, hit.f_82481_, 2, 0.15, 0.15, 0.15, 0);
        // A target failing m_6084_ after the hit is cleared and logged as a kill.
        if (!target.m_6084_()) {
            if (eye.getPursuitId() == target.m_19879_()) eye.setPursuitId(-1);
            eye.setTargetId(-1);
            GreyGooFlightRecorder.subsystem("predator", "kill", eye.m_19879_(), target.m_19879_());
        }
    }

    /**
     * Null-safe, so callers can pass an unresolved target.
     */
    private static boolean visibleCandidate(ServerLevel level, PredatorEyeEntity eye,
            ServerPlayer owner, @Nullable LivingEntity target) {
        return target != null && eligible(level, eye, owner, target)
                && PredatorBeam.hasLineOfSight(level, eye, target);
    }

    /**
     * A negative id means none; ids resolving to a non-living entity or nothing give null.
     */
    @Nullable private static LivingEntity livingTarget(ServerLevel level, int id) {
        if (id < 0) return null;
        Entity entity = level.m_6815_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * With fraction 0.1 and interval 20: 0.1 * 4 * 4 / 20 = 0.08 per pulse. Intervals of 0 or
     * below are treated as 1.
     */
    static float damageFractionPerPulse(float aetherialFraction, int attackInterval) {
        return aetherialFraction * PULSE_TICKS * PULSE_TICKS / Math.max(1, attackInterval);
    }

    /**
     * Does nothing while ownership pauses collection. Candidates come from the owner's box grown
     * by the range, then are filtered by true squared distance. Each sweep continues from
     * collectCursor: with 100 drops and cursor 70 it examines drops 70 to 99, then 0 to 33, and
     * the next cursor is 34, unless 16 pickups end it sooner.
     */
    private static void collect(ServerLevel level, PredatorEyeEntity eye, ServerPlayer owner) {
        PredatorOwnership ownership = PredatorOwnership.get(level);
        ownership.expireDeaths(level.m_46467_());
        if (ownership.collectionPaused(level.m_46467_())) return;
        double radius = GooConfig.PREDATOR_COLLECT_RANGE.get().intValue();
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class,
                owner.m_20191_().m_82400_(radius),
                item -> item.m_6084_() && !item.m_32063_()
                        && !item.m_32055_().m_41619_()
                        && owner.m_20280_(item) <= radius * radius);
        if (drops.isEmpty()) return;
        int taken = 0;
        // floorMod keeps the start index non-negative, and the modulo keeps it inside the current
        // list, which can differ in size from the last sweep.
        int start = Math.floorMod(eye.collectCursor, drops.size());
        int attempted = 0;
        while (attempted < drops.size() && attempted < MAX_PICKUP_ATTEMPTS && taken < MAX_COLLECT_PER_SWEEP) {
            ItemEntity drop = drops.get((start + attempted) % drops.size());
            attempted++;
            // Drops tagged with a death owner are left alone.
            if (drop.getPersistentData().m_128403_("greygooredux:predator_death_owner")) continue;
            // Drops that PredatorOwnership ties to a nearby death are skipped too.
            if (ownership.nearDeath(level, drop)) continue;
            double ownerDistance = owner.m_20280_(drop);
            // A drop is left when any other player passing m_6084_ and failing m_5833_ is strictly
            // closer to it than the owner.
            boolean anotherPlayerCloser = level.m_6907_().stream().anyMatch(other ->
                    other != owner && other.m_6084_() && !other.m_5833_()
                            && other.m_20280_(drop) < ownerDistance);
            if (anotherPlayerCloser) continue;
            try {
                if (collectOne(level, drop, owner)) taken++;
            } catch (Throwable failure) {
                // VM errors and ThreadDeath are rethrown; any other failure is logged only once
                // per eye and the sweep moves to the next drop.
                if (failure instanceof VirtualMachineError vmError) throw vmError;
                if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
                if (!eye.pickupFailureLogged) {
                    eye.pickupFailureLogged = true;
                    GreyGooRedux.LOGGER.warn("[predator] item pickup failed; continuing with other drops",
                            failure);
                }
            }
        }
        eye.collectCursor = (start + attempted) % drops.size();
        if (taken > 0) GreyGooFlightRecorder.subsystem("predator", "collected", eye.m_19879_(), taken);
    }

    /**
     * Particles appear only after PredatorVaultPickup reports the pickup succeeded, slightly above
     * where the drop was.
     */
    private static boolean collectOne(ServerLevel level, ItemEntity drop, ServerPlayer owner) {
        if (!PredatorVaultPickup.collectOne(level, drop, owner)) return false;
        Vec3 at = drop.m_20182_();
        level.m_8767_(BEAM_DUST, at.f_82479_, at.f_82480_ + 0.25, at.f_82481_, 4, 0.2, 0.2, 0.2, 0);
        return true;
    }
}
