/*
 * Each level has a State. observe either enqueues an entity straight away, if it was loaded from
 * disk, or queues a weak reference to it in fresh. tick drains up to 64 fresh references, scans a
 * window of loaded entities every 20 ticks, and then handles at most one pending entity. That
 * entity's recovery record is written under data/greygooredux_vault_rejected_entities, read back
 * and compared, and only then is the entity discarded. On failure the entity is queued again and a
 * warning is logged, with warnings limited by time.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.sanctuary.SanctuaryEntityPolicy;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ReportedException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Removes forbidden entities from the vault dimension, and from the Sanctuary
 * by the Sanctuary's own policy, after writing a recovery snapshot of each.
 * Scans at most 256 loaded entities every 20 ticks per level and writes at
 * most one snapshot per 20 ticks.
 */
public final class PredatorVaultEntityRecovery {

	/**
	 * When pending is full, further forbidden entities are left in the world with a warning.
	 */
	private static final int PENDING_LIMIT = 128;
	/**
	 * Bounds both the fresh queue and the size of each scan window.
	 */
	private static final int FRESH_LIMIT = 256;
	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

	private PredatorVaultEntityRecovery() {}

	public static void observe(ServerLevel level, Entity entity, boolean loadedFromDisk) {
		State state = STATES.computeIfAbsent(level, ignored -> new State());
		// Disk-loaded entities go straight to pending with loaded=true, which later skips the
		// still-present check.
		if (loadedFromDisk) {
			enqueue(level, state, entity, true);
		} else if (state.fresh.size() < FRESH_LIMIT) {
			state.fresh.addLast(new WeakReference<>(entity));
		} else {
			warn(level, state, "The rejected-entity watch queue is full; direct admission is still refused.");
		}
	}

	public static void tick(ServerLevel level) {
		State state = STATES.computeIfAbsent(level, ignored -> new State());
		// At most 64 per tick; an entry counts only if the entity is still in this level, not
		// removed, and is the instance the level returns for its id.
		for (int i = 0; i < 64 && !state.fresh.isEmpty(); i++) {
			Entity entity = state.fresh.removeFirst().get();
			if (entity != null && entity.m_9236_() == level && !entity.m_213877_()
					&& level.m_6815_(entity.m_19879_()) == entity)
				enqueue(level, state, entity, false);
		}
		long now = level.m_7654_().m_129921_();
		// The scan is skipped entirely while pending is full.
		if (now % 20L == 0L && state.pending.size() < PENDING_LIMIT) {
			for (Entity entity : loadedSlice(level, state)) {
				if (state.pending.size() >= PENDING_LIMIT) break;
				if (!permits(level, entity) && !entity.m_213877_())
					enqueue(level, state, entity, false);
			}
		}
		// nextReceipt starts at 0, so the first snapshot can happen at once.
		if (now < state.nextReceipt || state.pending.isEmpty()) return;
		state.nextReceipt = now + 20L;
		// LinkedHashMap order makes this the oldest pending entry; it is removed first, and a
		// failure re-adds it at the end.
		var first = state.pending.entrySet().iterator().next();
		Pending pending = first.getValue();
		state.pending.remove(first.getKey());
		Entity entity = pending.entity;
		// An entity that changed level or is now permitted is dropped from the queue without
		// action.
		if (entity.m_9236_() != level || permits(level, entity)) return;
		if (!pending.loaded && (entity.m_213877_() || level.m_6815_(entity.m_19879_()) != entity)) return;
		try {
			// Exact AetherialSwarmEntity and PredatorEyeEntity classes are discarded without a
			// record; their subclasses are not matched.
			if (!ownTransient(entity)) {
				CompoundTag nbt = capture(entity);
				CompoundTag record = new CompoundTag();
				record.m_128405_("Version", 1);
				record.m_128359_("SourceDimension", level.m_46472_().m_135782_().toString());
				record.m_128362_("EntityUUID", entity.m_20148_());
				record.m_128356_("CapturedAt", level.m_7654_().m_129783_().m_46467_());
				record.m_128379_("ManualRecoveryOnly", true);
				record.m_128359_("PassengerRecovery",
						"Nested passenger UUIDs can also have individual records; restore each UUID only once.");
				record.m_128365_("Entity", nbt);
				Path path = level.m_7654_().m_129843_(LevelResource.f_78182_)
						.resolve("data").resolve("greygooredux_vault_rejected_entities")
						.resolve(entity.m_20148_() + ".dat");
				writeVerified(path, record);
				// A second capture that differs from the first means the record may be stale, so
				// the entity is kept and tried again.
				if (!nbt.equals(capture(entity)))
					throw new IOException("Entity changed during recovery serialization");
			}
			if (entity.m_9236_() == level) entity.m_146870_();
		} catch (Throwable failure) {
			rethrowFatal(failure);
			enqueue(level, state, entity, pending.loaded);
			warn(level, state, "A forbidden vault entity is retained because its recovery snapshot failed: "
					+ failure.getClass().getSimpleName());
		}
	}

	/**
	 * Follows up to 32 causes, stops on a cycle via the identity map, and for ReportedException
	 * follows m_134761_().m_127524_() instead of getCause; e.g. a RuntimeException wrapping
	 * OutOfMemoryError rethrows the OutOfMemoryError.
	 */
	static void rethrowFatal(Throwable throwable) {
		IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
		Throwable current = throwable;
		for (int depth = 0; current != null && depth < 32; depth++) {
			if (seen.put(current, Boolean.TRUE) != null) return;
			if (current instanceof VirtualMachineError fatal) throw fatal;
			if (current instanceof ThreadDeath threadDeath) throw threadDeath;
			current = current instanceof ReportedException reported
					? reported.m_134761_().m_127524_() : current.getCause();
		}
	}

	private static List<Entity> loadedSlice(ServerLevel level, State state) {
		// scanOffset persists, so successive scans move through the loaded entities window by
		// window.
		ScanSlice<Entity> slice = scanSlice(level.m_8583_(), state.scanOffset);
		state.scanOffset = slice.nextOffset;
		return slice.entities;
	}

	static <T> ScanSlice<T> scanSlice(Iterable<T> source, int requestedOffset) {
		Iterator<T> iterator = source.iterator();
		int reached = 0;
		while (reached < requestedOffset && iterator.hasNext()) {
			iterator.next();
			reached++;
		}
		List<T> out = new ArrayList<>(FRESH_LIMIT);
		while (out.size() < FRESH_LIMIT && iterator.hasNext()) out.add(iterator.next());
		// With 600 entities: offset 0 gives 0–255 and next 256, then 512; from 512 it gets 88 with
		// none left, so next is 0 and the scan wraps. An offset past the end yields nothing and
		// resets to 0.
		return new ScanSlice<>(out, iterator.hasNext() ? reached + out.size() : 0);
	}

	record ScanSlice<T>(List<T> entities, int nextOffset) {}

	private static void enqueue(ServerLevel level, State state, Entity entity, boolean loaded) {
		if (permits(level, entity)) return;
		// Keyed by UUID, so an entity is never pending twice.
		if (state.pending.containsKey(entity.m_20148_())) return;
		if (state.pending.size() >= PENDING_LIMIT) {
			warn(level, state,
					"Legacy vault entity recovery is full; existing entities are retained rather than erased.");
			return;
		}
		state.pending.put(entity.m_20148_(), new Pending(entity, loaded));
	}

	/** Judges the entity by the policy of the level being scanned, vault or Sanctuary. */
	private static boolean permits(ServerLevel level, Entity entity) {
		return SanctuaryEntityPolicy.permitsIn(entity, SanctuaryEntityPolicy.sanctuary(level));
	}

	private static boolean ownTransient(Entity entity) {
		return entity.getClass() == AetherialSwarmEntity.class || entity.getClass() == PredatorEyeEntity.class;
	}

	private static CompoundTag capture(Entity entity) throws IOException {
		ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
		// An unregistered type fails the snapshot, so the entity is retained rather than
		// discarded.
		if (id == null) throw new IOException("Unregistered entity type cannot be preserved");
		CompoundTag nbt = entity.m_20240_(new CompoundTag());
		nbt.m_128359_("id", id.toString());
		return nbt;
	}

	public static void writeVerified(Path path, CompoundTag tag) throws IOException {
		PredatorVaultIO.write(path, tag);
		// Only a record that reads back equal counts as written.
		if (!tag.equals(PredatorVaultIO.read(path)))
			throw new IOException("Rejected entity recovery readback mismatch");
	}

	private static void warn(ServerLevel level, State state, String message) {
		long now = level.m_7654_().m_129921_();
		if (now < state.nextWarning) return;
		// At most one warning per 200 ticks per level; others are dropped.
		state.nextWarning = now + 200L;
		GreyGooRedux.LOGGER.warn("[predator] {}", message);
	}

	public static void clear(ServerLevel level) {
		STATES.remove(level);
	}

	public static void clearAll() {
		STATES.clear();
	}

	private record Pending(Entity entity, boolean loaded) {}

	private static final class State {
		final ArrayDeque<WeakReference<Entity>> fresh = new ArrayDeque<>();
		final LinkedHashMap<UUID, Pending> pending = new LinkedHashMap<>();
		/**
		 * Server tick counts at which the next snapshot and the next warning are allowed.
		 */
		long nextReceipt;
		long nextWarning;
		int scanOffset;
	}
}
