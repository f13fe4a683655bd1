/*
 * Remembers target ids to skip for 40 ticks and holds at most 64 of them; both methods purge
 * expired entries first.
 */
package com.dortaria.greygooredux.predator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Deterministically bounded, expiring deferrals of target ids; the oldest entry is dropped when full. */
public final class PredatorTargetMemory {
	private static final int MAX_TARGETS = 64;
	private static final int RETRY_TICKS = 40;
	private final Map<UUID, Long> targets = new LinkedHashMap<>();

	public boolean contains(UUID target, long now) {
		targets.values().removeIf(until -> until <= now);
		return targets.containsKey(target);
	}

	public void defer(UUID target, long now) {
		targets.values().removeIf(until -> until <= now);
		// Insertion order makes the first key the eldest. Deferring an id that is already known
		// only moves its deadline, not its position.
		if (!targets.containsKey(target) && targets.size() >= MAX_TARGETS) {
			UUID eldest = targets.keySet().iterator().next();
			targets.remove(eldest);
		}
		targets.put(target, now + RETRY_TICKS);
	}
}
