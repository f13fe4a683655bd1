/*
 * Redirects the targets of mobs to the Predator Eye chosen by PredatorEyeManager.tauntEye and
 * later restores their earlier targets. Each mob is refreshed every 5 ticks, and the target
 * changes it attempts are intercepted. Both paths install a Claim in CLAIMS that records the eye,
 * its owner, the targets it displaced and a lease. A claim ends through release, which puts the
 * remembered targets back only where the mob still aims at the eye. It is instead dropped outright
 * when the mob, the level or the server goes away. Handlers run inside guarded so that one failing
 * mob does not stop handling for the rest.
 */
package com.dortaria.greygooredux.predator;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Temporarily redirects targets of ordinary or currently hostile mobs to the active Predator Eye. */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PredatorTaunt {
	public static final double RADIUS = 32.0D;
	private static final int REFRESH_TICKS = 5;
	// How long a claim stays valid after its last refresh.
	private static final int LEASE_TICKS = 15;
	/**
	 * Weak keys do not keep mobs reachable. Entries are also removed explicitly on leave, level
	 * unload and server stop.
	 */
	private static final Map<Mob, Claim> CLAIMS = new WeakHashMap<>();
	// Set while this class changes targets itself, so the resulting target events are ignored.
	private static final ThreadLocal<Boolean> CHANGING = ThreadLocal.withInitial(() -> false);
	/**
	 * Limits the warning to one per server run; onStop resets it.
	 */
	private static boolean failureLogged;

	private PredatorTaunt() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onMobTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity() instanceof Mob mob && mob.m_9236_() instanceof ServerLevel &&
				Math.floorMod(mob.f_19797_ + mob.m_19879_(), REFRESH_TICKS) == 0) {
			guarded(() -> refresh(mob));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTarget(LivingChangeTargetEvent event) {
		if (CHANGING.get() || !(event.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel)) return;
		if (event.getTargetType() != LivingChangeTargetEvent.LivingTargetType.MOB_TARGET &&
				event.getTargetType() != LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) return;
		guarded(() -> {
			if (event.getNewTarget() == null) {
				Claim retained = CLAIMS.get(mob);
				// A cleared target is only redirected while a fresh claim still holds this mob.
				if (retained == null || !retained.retains(retained.eye, mob.m_9236_().m_46467_(),
						id(mob.m_5448_()), id(brainTarget(mob)))) return;
			}
			PredatorEyeEntity eye = PredatorEyeManager.tauntEye(mob, event.getNewTarget());
			if (eye == null) return;
			Claim old = CLAIMS.get(mob);
			// A claim for another eye is released first, restoring its remembered targets, before
			// a claim for this eye is made.
			if (old != null && !old.eye.equals(eye.m_20148_())) release(mob);
			Claim claim = claim(mob, eye);
			// Unless it is null or the eye, the proposed target becomes the one a later release
			// restores. It also marks the claim as an owner threat if it is the owner.
			claim.request(id(event.getNewTarget()),
					event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET);
			event.setNewTarget(eye);
		});
	}

	static boolean inRange(double distanceSquared) {
		// Rejects NaN, infinite and negative values. A RADIUS of 32 allows squared distances up to
		// 1024.
		return Double.isFinite(distanceSquared) && distanceSquared >= 0.0D &&
				distanceSquared <= RADIUS * RADIUS;
	}

	static boolean eligible(Mob mob, PredatorEyeEntity eye, ServerPlayer owner, @Nullable LivingEntity proposedTarget) {
		boolean attacksOwner = mob.m_5448_() == owner || brainTarget(mob) == owner || proposedTarget == owner;
		// A mob counts as hostile if it is an Enemy or in the MONSTER category. A mob retained by
		// this eye's claim stays eligible even without being hostile.
		return eligibleScope(mob instanceof Enemy || mob.m_6095_().m_20674_() == MobCategory.MONSTER,
				attacksOwner, claimedBy(mob, eye), mob.m_7307_(owner)) && mob.m_6779_(eye);
	}

	static boolean eligibleScope(boolean hostile, boolean attacksOwner, boolean retained, boolean allied) {
		// Allied mobs qualify only while they attack the owner.
		return (hostile || attacksOwner || retained) && (!allied || attacksOwner);
	}

	static boolean claimedBy(Mob mob, PredatorEyeEntity eye) {
		Claim claim = CLAIMS.get(mob);
		return claim != null && claim.retains(eye.m_20148_(), mob.m_9236_().m_46467_(), id(mob.m_5448_()), id(brainTarget(mob)));
	}

	@Nullable
	public static LivingEntity brainTarget(Mob mob) {
		// Only read the attack-target memory when the brain registers it.
		return mob.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED) ?
				mob.m_6274_().m_21952_(MemoryModuleType.f_26372_).orElse(null) : null;
	}

	/** True only while this precise hostile has proposed Predator in direct response to that owner. */
	public static boolean wasOwnerThreat(Mob mob, ServerPlayer owner) {
		Claim claim = CLAIMS.get(mob);
		// Requires a claim marked as an owner threat, for this same owner, and refreshed within
		// the lease.
		if (claim == null || !claim.ownerThreat || !claim.owner.equals(owner.m_20148_()) ||
				!claim.fresh(mob.m_9236_().m_46467_())) return false;
		// Only counts while the mob still targets the claimed eye.
		LivingEntity target = mob.m_5448_();
		LivingEntity brain = brainTarget(mob);
		return isClaimTarget(target, claim) || isClaimTarget(brain, claim);
	}

	private static boolean isClaimTarget(@Nullable LivingEntity target, Claim claim) {
		return target instanceof PredatorEyeEntity eye && (eye.m_6084_() && eye.m_20148_().equals(claim.eye));
	}

	private static void refresh(Mob mob) {
		PredatorEyeEntity eye = PredatorEyeManager.tauntEye(mob, null);
		Claim old = CLAIMS.get(mob);
		// The old claim is released, restoring its targets, in three cases: no eye is chosen now,
		// a different eye is chosen, or the mob aims at the old eye through neither its goal
		// target nor its brain target.
		if (old != null && (eye == null || !old.eye.equals(eye.m_20148_()) || (!isClaimTarget(mob.m_5448_(), old) &&
				!isClaimTarget(brainTarget(mob), old)))) release(mob);
		if (eye == null) return;
		Claim claim = claim(mob, eye);
		// Saves any outer CHANGING flag so the finally block can leave it set for the caller.
		boolean alreadyChanging = CHANGING.get();
		CHANGING.set(true);
		try {
			// Point the goal target and, where registered, the brain's attack target at the eye.
			if (mob.m_5448_() != eye) mob.m_6710_(eye);
			// Setting the target can run other code that replaces the claim or changes the eye
			// choice. If this claim is no longer current, it is released and the refresh stops.
			if (!current(mob, eye, claim)) {
				release(mob, claim);
				return;
			}
			if (mob.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED) &&
					brainTarget(mob) != eye) {
				// Goes through the Forge target event, so other listeners can cancel or alter the
				// brain change.
				changeBrainTarget(mob, eye);
			}
			if (!current(mob, eye, claim)) {
				release(mob, claim);
				return;
			}
			// If neither target ended up on the eye, the claim is dropped without restoring
			// anything, since no eye target remains to undo.
			if (isClaimTarget(mob.m_5448_(), claim) || isClaimTarget(brainTarget(mob), claim)) {
				// Recorded once per claim.
				if (!claim.confirmed) {
					claim.confirmed = true;
					GreyGooFlightRecorder.subsystem("predator", "taunt", eye.m_19879_(), mob.m_19879_());
				}
			} else CLAIMS.remove(mob);
		} finally {
			// Keep an outer change marked as in progress when nested.
			if (alreadyChanging) CHANGING.set(true);
			else CHANGING.remove();
		}
	}

	/** Confirms Predator is still this mob's currently installed proposal for this same tick. */
	private static boolean current(Mob mob, PredatorEyeEntity eye, Claim claim) {
		return CLAIMS.get(mob) == claim && PredatorEyeManager.tauntEye(mob, null) == eye;
	}

	private static Claim claim(Mob mob, PredatorEyeEntity eye) {
		long now = mob.m_9236_().m_46467_();
		Claim claim = CLAIMS.get(mob);
		// A new claim is made only when none exists or the existing one names another eye. It
		// captures the mob's present goal and brain targets as the ones to restore.
		if (claim == null || !claim.eye.equals(eye.m_20148_())) {
			claim = new Claim(eye.getOwnerId(), eye.m_20148_(), id(mob.m_5448_()), id(brainTarget(mob)), now);
			CLAIMS.put(mob, claim);
		}
		// Seeing the owner as either target sets the owner-threat flag, and nothing in this class
		// clears it for the same claim.
		claim.observeThreat(mob.m_5448_());
		claim.observeThreat(brainTarget(mob));
		claim.refresh(now);
		return claim;
	}

	private static void changeBrainTarget(Mob mob, @Nullable LivingEntity requested) {
		LivingChangeTargetEvent event = ForgeHooks.onLivingChangeTarget(
				mob, requested, LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET);
		// A cancelled event leaves the brain memory unchanged, and a null result erases it.
		if (event.isCanceled()) return;
		LivingEntity result = event.getNewTarget();
		if (result == null) mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
		else mob.m_6274_().m_21879_(MemoryModuleType.f_26372_, result);
	}

	private static void release(Mob mob) {
		Claim claim = CLAIMS.get(mob);
		if (claim != null) release(mob, claim);
	}

	private static void release(Mob mob, Claim claim) {
		Claim replacement = CLAIMS.get(mob);
		// A different claim installed since then is left alone; if no claim is installed,
		// restoring still goes ahead.
		if (replacement != null && replacement != claim) return;
		// The two-argument remove deletes the entry only while it still maps to this claim.
		CLAIMS.remove(mob, claim);
		if (!(mob.m_9236_() instanceof ServerLevel level)) return;
		boolean alreadyChanging = CHANGING.get();
		CHANGING.set(true);
		try {
			// Restore the previous targets only where the eye is still the target.
			if (claim.owns(id(mob.m_5448_()))) mob.m_6710_(resolve(level, claim.previousGoal));
			if (claim.owns(id(brainTarget(mob)))) changeBrainTarget(mob, resolve(level, claim.previousBrain));
		} finally {
			if (alreadyChanging) CHANGING.set(true);
			else CHANGING.remove();
		}
	}

	@Nullable
	private static UUID id(@Nullable LivingEntity entity) {
		return entity == null ? null : entity.m_20148_();
	}

	@Nullable
	private static LivingEntity resolve(ServerLevel level, @Nullable UUID id) {
		// Gives null unless the id resolves to a LivingEntity that passes m_6084_ and is not a
		// Predator Eye. A null result then clears the target instead of restoring it.
		Entity found = id == null ? null : level.m_8791_(id);
		return found instanceof LivingEntity living && living.m_6084_() && !(living instanceof PredatorEyeEntity) ? living : null;
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		if (!(event.getLevel() instanceof ServerLevel)) return;
		// The claim of a leaving mob is dropped without restoring anything.
		if (event.getEntity() instanceof Mob mob) CLAIMS.remove(mob);
		UUID eye = event.getEntity() instanceof PredatorEyeEntity ? event.getEntity().m_20148_() : null;
		UUID owner = event.getEntity() instanceof ServerPlayer ? event.getEntity().m_20148_() : null;
		if (eye == null && owner == null) return;
		// Iterates over a copy because release removes entries from CLAIMS. Comparing against a
		// null id never matches, so only claims tied to the leaving eye or owner are released.
		for (Mob candidate : new ArrayList<>(CLAIMS.keySet())) {
			Claim claim = CLAIMS.get(candidate);
			if (claim != null && (claim.eye.equals(eye) || claim.owner.equals(owner))) {
				guarded(() -> release(candidate));
			}
		}
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			// Drops the claims of that level's mobs without restoring their targets.
			CLAIMS.keySet().removeIf(mob -> mob.m_9236_() == level);
		}
	}

	@SubscribeEvent
	public static void onStop(ServerStoppedEvent event) {
		CLAIMS.clear();
		CHANGING.remove();
		failureLogged = false;
	}

	private static void guarded(Runnable work) {
		try {
			work.run();
		} catch (Throwable failure) {
			// VM errors and ThreadDeath are rethrown. Anything else is swallowed, and only the
			// first is logged until the server stops.
			if (failure instanceof VirtualMachineError vmError) throw vmError;
			if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
			if (!failureLogged) {
				failureLogged = true;
				GreyGooRedux.LOGGER.warn("[predator] A mob refused taunt handling; other mobs will continue", failure);
			}
		}
	}

	/**
	 * Per-mob record of one eye's hold: the targets it displaced, whether the owner was ever seen
	 * as a target, whether the taunt has been recorded, and the tick of the last refresh.
	 */
	static final class Claim {
		final UUID owner;
		final UUID eye;
		@Nullable UUID previousGoal;
		@Nullable UUID previousBrain;
		boolean ownerThreat;
		boolean confirmed;
		private long refreshed;

		Claim(UUID owner, UUID eye, @Nullable UUID goal, @Nullable UUID brain, long now) {
			this.owner = owner;
			this.eye = eye;
			// Remember the targets the eye displaces, unless they already are the eye.
			this.previousGoal = eye.equals(goal) ? null : goal;
			this.previousBrain = eye.equals(brain) ? null : brain;
			// Starts as an owner threat if the owner was already either target when the claim was
			// made.
			this.ownerThreat = owner.equals(goal) || owner.equals(brain);
			this.refreshed = now;
		}

		void observeThreat(@Nullable LivingEntity target) {
			observe(id(target));
		}

		void observe(@Nullable UUID target) {
			ownerThreat |= owner.equals(target);
		}

		void request(@Nullable UUID target, boolean brain) {
			if (target == null || eye.equals(target)) return;
			observe(target);
			// The latest non-eye proposal is what a release restores.
			if (brain) previousBrain = target;
			else previousGoal = target;
		}

		void refresh(long now) {
			refreshed = now;
		}

		boolean fresh(long now) {
			// A claim stays fresh for 15 ticks after a refresh. If refreshed at 100, it is fresh
			// through 115 and stale at 116, and it is also stale at 99 if time runs backwards.
			return now >= refreshed && now - refreshed <= LEASE_TICKS;
		}

		boolean matches(UUID candidateEye, long now) {
			return this.eye.equals(candidateEye) && fresh(now);
		}

		boolean retains(UUID candidateEye, long now, @Nullable UUID goal, @Nullable UUID brain) {
			// Retained only while the claim is fresh for the same eye and that eye is still the
			// mob's goal or brain target.
			return matches(candidateEye, now) && (owns(goal) || owns(brain));
		}

		boolean owns(@Nullable UUID target) {
			return eye.equals(target);
		}
	}
}
