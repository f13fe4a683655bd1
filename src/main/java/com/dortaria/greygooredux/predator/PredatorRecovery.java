/*
 * Decides, from positions and tick counts supplied by the caller, whether a Predator Eye needs
 * recovery and whether an emergency action may fire, throttling both with tick deadlines. reason
 * returns the first cause that is due, in a fixed priority order. The caller records its attempts
 * through attempted and attemptedEmergency, and reset restarts all the timers.
 */
package com.dortaria.greygooredux.predator;

import net.minecraft.world.phys.Vec3;

/** Bounded recovery decisions for a claimed, loaded Predator Eye. */
public final class PredatorRecovery {
	public static final int STUCK_TICKS = 100;
	public static final int BEHIND_TICKS = 100;
	public static final int STALE_TICKS = 20;
	public static final int RETRY_TICKS = 20;
	public static final int EMERGENCY_COOLDOWN = 40;

	private long lastDrivenTick;
	/**
	 * Tick at which the eye was first seen beyond maxDistance, or -1 while it is within that
	 * distance.
	 */
	private long outsideSince = -1L;
	private long nextAttempt;
	private long nextEmergency;
	private boolean driven;

	public void markDriven(long tick) {
		this.lastDrivenTick = tick;
		this.driven = true;
	}

	public void reset(long tick) {
		markDriven(tick);
		this.outsideSince = -1L;
		this.nextAttempt = tick + RETRY_TICKS;
		this.nextEmergency = tick + EMERGENCY_COOLDOWN;
	}

	/** Returns a single priority-ordered reason, or an empty string when no recovery is due. */
	public String reason(Vec3 eye, Vec3 owner, double maxDistance, long tick, boolean loaded, int blockedTicks, boolean following) {
		if (PredatorMovement.within(eye, owner, maxDistance)) {
			this.outsideSince = -1L;
		} else if (this.outsideSince < 0L || tick < this.outsideSince) {
			this.outsideSince = tick;
		}
		if (tick < this.nextAttempt) return "";
		if (!loaded) return "unloaded";
		if (this.driven && tick - this.lastDrivenTick > STALE_TICKS) return "unticked";
		// The hard limit is the larger of 48 and twice maxDistance: a maxDistance of 16 gives 48,
		// and 30 gives 60.
		if (!PredatorMovement.within(eye, owner, Math.max(48.0, maxDistance * 2.0))) return "distance";
		if (this.outsideSince >= 0L && tick - this.outsideSince >= BEHIND_TICKS) return "behind";
		if (following && blockedTicks >= STUCK_TICKS) return "stuck";
		return "";
	}

	public void attempted(long tick) {
		this.nextAttempt = tick + RETRY_TICKS;
	}

	public boolean emergency(long tick, boolean ownerAggressor, int currentBeamTier, boolean canAlreadyFire, double ownerDistanceSquared) {
		// 144 is 12 squared, so the owner must be more than 12 blocks away. NaN and infinite
		// distances never qualify.
		return tick >= this.nextEmergency && ownerAggressor && currentBeamTier > 0 && !canAlreadyFire
				&& Double.isFinite(ownerDistanceSquared) && ownerDistanceSquared > 144.0;
	}

	public void attemptedEmergency(long tick) {
		this.nextEmergency = tick + EMERGENCY_COOLDOWN;
	}
}
