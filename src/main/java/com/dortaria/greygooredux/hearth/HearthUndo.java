package com.dortaria.greygooredux.hearth;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.diagnostics.GreyGooFlightRecorder;
import com.dortaria.greygooredux.goo.ModTags;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.terra.TerraGooSafety;
import com.dortaria.greygooredux.terra.TerraSnapshot;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * A finished build's record, kept for a while so the build can be taken back.
 *
 * <p>When the build left snapshots of the chunks it touched, the undo puts the zone back from those pictures:
 * the house layer by layer, then the cells the snapshots could not reach from the build's own record, then a
 * sweep of every snapped chunk. Without snapshots it walks the build's own record backwards. Either way it then
 * waits on cells that were occupied, nudges fluids and the zone's boundary, and removes dropped items.
 */
final class HearthUndo {

	final int buildId;
	final ResourceKey<Level> dimension;
	final HearthBuildManager.Bounds bounds;
	final String name;
	@Nullable
	final String author;
	@Nullable
	final UUID owner;
	/**
	 * Parallel arrays of equal length, one entry per recorded cell in step order; placed and
	 * previous hold indices into the palette, read back through a 0xffff mask.
	 */
	final long[] positions;
	final short[] placed;
	final short[] previous;
	final BlockState[] palette;
	final long expiresAtTick;

	boolean warned;

	@Nullable
	UUID watcher;

	HearthUndo(int buildId, ResourceKey<Level> dimension, HearthBuildManager.Bounds bounds, String name,
			@Nullable String author, @Nullable UUID owner, long[] positions, short[] placed, short[] previous,
			BlockState[] palette, long expiresAtTick, int changed) {
		this.buildId = buildId;
		this.dimension = dimension;
		this.bounds = bounds;
		this.name = name;
		this.author = author;
		this.owner = owner;
		this.positions = positions;
		this.placed = placed;
		this.previous = previous;
		this.palette = palette;
		this.expiresAtTick = expiresAtTick;
		this.changed = changed;
		// An empty record starts the cursor at -1, so the record walk in tick is finished at once.
		cursor = positions.length - 1;
	}

	/** The next recorded cell to put back. Walks BACKWARDS through the record. */
	int cursor;

	/** Whether the undo has begun. */
	boolean started;

	/** Cells put back at the baseline. */
	int restored;

	/** Cells left standing because the block there was not ours to take. */
	int keptForRefusal;

	/** Cells left standing because a Goo is in them now, or a gateway protects them. */
	int keptForGoo;

	/** Cells left standing because something was standing in them. */
	int keptForStanding;

	/** Cells whose chunk was not loaded, and so were kept rather than guessed at. */
	int keptUnloaded;

	/** Cells we could not restore YET because something is standing in them. */
	private final List<Integer> deferred = new ArrayList<>();

	/**
	 * Ticks we have spent waiting on {@link #deferred}, so we eventually give up on a cell that never
	 * clears rather than holding the record forever.
	 */
	private int deferredTicks;

	/** Past this, a still-occupied cell is counted as kept and the undo moves on. */
	private static final int DEFERRAL_PATIENCE_TICKS = 600;

	/** Bounded so an enormous build on a full floor cannot grow this without limit. */
	private static final int MAX_DEFERRED = 512;

	/** Where {@link #settle} is in the recorded cells. */
	private int settleCursor;

	/** Ticks counted once settling has reached the end, before the undo is done. */
	private int graceTicks;

	private static final int GRACE_TICKS = 40;

	/** Whether the boundary has been kicked. Done once. */
	private boolean boundaryKicked;

	/** Dropped items and hanging entities removed from around the zone. */
	int swept;

	/** Counts tick-passes, so drops are only swept on a slowed schedule. */
	private int sweeps;

	/** The recorded cells whose placed state differs from what was there before. */
	final int changed;

	// === Snapshot state ===============================================================

	/** Fractional work carried into the next tick. */
	double carry;

	/** When the undo began. */
	long startedAtTick;

	// -- Terra snapshots -------------------------------------------

	/** The snapped chunks' keys, parallel to {@link #snaps}. Null when the build left no snapshots. */
	private long[] snapChunks;
	private TerraSnapshot[] snaps;

	/** Every snapped chunk, by key, for the quick "have we a picture for this cell". */
	private final Map<Long, TerraSnapshot> frozenByChunk = new HashMap<>();

	/** Chunks we hold force-loaded for the undo. */
	private final Set<Long> heldOpen = new HashSet<>();
	private boolean chunksHeld;

	/** The layer {@link #tickHouse} is on, walking down from the top of the snapshots. */
	private int layerY;

	/** The lowest y the snapshots cover. */
	private int floorY;

	/** How far {@link #tickHouse} is through the current layer. */
	private int layerCell;

	/** Key for {@link HearthBuildManager#permute}, which scatters the order a layer's cells are visited in. */
	private long scatterKey;

	/** Chunks that had no snapshot. */
	int unsnapshotted;

	/** Where {@link #tickUnfrozen} is, counting down the recorded cells. */
	private int unfrozenCursor = Integer.MIN_VALUE;

	/** Cells put back by {@link #tickUnfrozen}; also counted in {@link #restored}. */
	int unfrozenBack;

	/** Where {@link #tickSweep} is, in every snapped chunk: chunk, section, cell. */
	private int sweepChunk;
	private int sweepSection;
	private int sweepCell;

	/** Cells the sweep put back; also counted in {@link #restored}. */
	int sweptBack;

	/** Sections skipped whole because nothing was remembered there and they hold only air. */
	int sectionsSkipped;

	/** Cells the sweep may write per tick. */
	private static final int SWEEP_WRITES_PER_TICK = 4096;

	/** Cells the sweep may examine per tick, written or not. */
	private static final int SWEEP_LOOKS_PER_TICK = 64 * 16 * 16 * 16;

	/**
	 * Takes the snapshots of the zone's chunks into the record, and how many chunks had none.
	 */
	void attachSnapshots(@Nullable Map<Long, TerraSnapshot> frozen, int missed) {
		unsnapshotted = missed;
		if (frozen == null || frozen.isEmpty()) return;
		snapChunks = new long[frozen.size()];
		snaps = new TerraSnapshot[frozen.size()];
		int at = 0;
		for (var e : frozen.entrySet()) {
			snapChunks[at] = e.getKey();
			snaps[at] = e.getValue();
			frozenByChunk.put(e.getKey(), e.getValue());
			at++;
		}
		// The floor and the starting layer come from whichever snapshot the map yields first.
		floorY = snaps[0].minY();
		// The house walk starts at the top of that snapshot, not at bounds.maxY, so cells above
		// the zone inside the snapshot's height are put back too.
		layerY = floorY + snaps[0].height() - 1;
		// The key depends only on buildId, so the same build always visits a layer's cells in the
		// same scattered order.
		scatterKey = (this.buildId * -7046029254386353131L) + 7146057691288625177L;
	}

	/**
	 * Force-loads the snapped chunks for the undo. Done once.
	 */
	private void holdChunks(ServerLevel level) {
		// The flag is set before forcing, so chunks that fail to force are not tried again on
		// later ticks.
		if (chunksHeld) return;
		chunksHeld = true;
		// A ticket wants a block position for its owner.
		BlockPos owner = new BlockPos(bounds.minX, bounds.minY, bounds.minZ);
		for (long key : snapChunks) {
			ChunkPos chunk = new ChunkPos(key);
			try {
				if (ForgeChunkManager.forceChunk(
					level, "greygooredux", owner, chunk.f_45578_, chunk.f_45579_, true, true)) {
					// Only chunks whose forcing succeeded are tracked, so release hands back only
					// what was taken.
					heldOpen.add(key);
				}
			} catch (Exception e) {
				// A chunk that cannot be forced is simply not held.
				}
		}
	}

	/** Hands the force-loaded chunks back. */
	void releaseChunks(ServerLevel level) {
		if (heldOpen.isEmpty()) return;
		BlockPos owner = new BlockPos(bounds.minX, bounds.minY, bounds.minZ);
		for (Long key : heldOpen.toArray(new Long[0])) {
			ChunkPos chunk = new ChunkPos(key);
			try {
				ForgeChunkManager.forceChunk(
					level, "greygooredux", owner, chunk.f_45578_, chunk.f_45579_, false, true);
			} catch (Exception e) {
				GreyGooRedux.LOGGER.warn(
					"[hearth] undo {}: could not release chunk {}", this.buildId, chunk, e);
			}
		}
		// The set is cleared even when a release threw, so a failed release is not retried.
		heldOpen.clear();
	}

	/** Whether this undo is holding chunks force-loaded. */
	boolean holdsChunks() {
		return !heldOpen.isEmpty();
	}

	/** How many chunks this undo holds force-loaded. */
	int heldChunkCount() {
		return heldOpen.size();
	}

	/**
	 * The cells this undo keeps on the heap: its recorded cells plus 256 per layer of every snapshot it still
	 * holds.
	 */
	long weight() {
		// For example, 1000 recorded cells and 4 snapshots 384 high weigh 1000 + 4 × 256 × 384 =
		// 394216.
		long cells = positions.length;
		if (snaps != null) {
			for (TerraSnapshot frozen : snaps) {
				if (frozen != null) cells += (long) 256 * frozen.height();
			}
		}
		return cells;
	}

	void discardSnapshots() {
		snaps = null;
		snapChunks = null;
		frozenByChunk.clear();
		// Cells parked for the snapshot phases are dropped too, so they are neither restored nor
		// counted as kept.
		frozenDeferred.clear();
	}

	/**
	 * One tick of the snapshot undo. True when it is finished.
	 *
	 * <p>House first, then the cells without a snapshot, then the sweep of the snapped chunks, then the waiting
	 * cells, settling and a last sweep of drops.
	 */
	private boolean tickSnapshots(ServerLevel level, int budget) {
		holdChunks(level);
		if (!housePhaseDone) {
			if (!tickHouse(level, budget)) return false;
			housePhaseDone = true;
			GreyGooRedux.LOGGER.info("[hearth] undo of build {} ({}): the {} is down ({} cells); sweeping {} chunk(s) clean",
				buildId, name, name, restored, snapChunks.length);
		}
		if (!unfrozenPhaseDone) {
			if (!tickUnfrozen(level, budget)) return false;
			unfrozenPhaseDone = true;
		}
		if (!tickSweep(level)) return false;
		if (!finishFrozenDeferred(level, budget)) return false;
		if (!finishDeferred(level, budget)) return false;
		if (!settle(level, budget)) return false;
		sweepDrops(level);
		return true;
	}

	private boolean housePhaseDone;

	private boolean unfrozenPhaseDone;

	/** {@link #deferred} for the snapshot phases, by packed position. */
	private final List<Long> frozenDeferred = new ArrayList<>();

	/**
	 * Puts the zone back from the snapshots, layer by layer from the top down, visiting each layer's cells in a
	 * scattered order. True once the bottom layer is done.
	 */
	private boolean tickHouse(ServerLevel level, int budget) {
		int done = 0;
		int examined = 0;
		// Bounded by cells examined as well as by writes, so an unchanged layer cannot stall a
		// tick: a budget of 100 gives max(6400, 65536) = 65536 looks, a budget of 2000 gives
		// 128000.
		int ceiling = Math.max(budget * 64, 65536);
		int perLayer = bounds.sizeX() * bounds.sizeZ();
		BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
		while (done < budget && examined < ceiling && layerY >= bounds.minY) {
			if (layerCell >= perLayer) {
				layerY--;
				layerCell = 0;
				continue;
			}
			examined++;
			int scattered = HearthBuildManager.permute(layerCell++, perLayer, scatterKey);
			// A scattered index is split into column offsets: with sizeX 10, index 37 is x + 7, z
			// + 3.
			int x = bounds.minX + (scattered % bounds.sizeX());
			int z = bounds.minZ + (scattered / bounds.sizeX());
			TerraSnapshot frozen = frozenByChunk.get(ChunkPos.m_45589_(x >> 4, z >> 4));
			// Columns in chunks without a snapshot are skipped here; tickUnfrozen puts back their
			// recorded cells.
			if (frozen == null) continue;
			scan.m_122178_(x, layerY, z);
			if (!level.m_46805_(scan)) {
				keptUnloaded++;
				continue;
			}
			if (frozen.stateAt(x, layerY, z).equals(level.m_8055_(scan))) continue;
			if (restoreFrozen(level, scan.m_7949_(), frozen, true)) done++;
		}
		sweeps++;
		// The sweeps counter is shared by every phase, so drops are cleared on every twentieth
		// tick-pass overall.
		if ((sweeps % 20) == 0) sweepDrops(level);
		if (sweeps % 300 == 0 && layerY >= bounds.minY) {
			GreyGooRedux.LOGGER.info("[hearth] undo of build {} ({}): layer y={} of {}..{}, {} cells put back so far",
				buildId, name, layerY, bounds.minY, bounds.maxY, restored);
		}
		// Layers below bounds.minY are not walked here; the sweep covers them.
		return layerY < bounds.minY;
	}

	/**
	 * Recorded cells in chunks without a snapshot, put back from the build's own record.
	 */
	private boolean tickUnfrozen(ServerLevel level, int budget) {
		// Every chunk had a snapshot: nothing to walk.
		if (unsnapshotted <= 0) return true;
		// MIN_VALUE marks a walk not yet begun, because -1 already means finished.
		if (unfrozenCursor == Integer.MIN_VALUE) unfrozenCursor = positions.length - 1;
		int done = 0;
		int examined = 0;
		int ceiling = Math.max(budget * 64, 65536);
		while (done < budget && examined < ceiling && unfrozenCursor >= 0) {
			examined++;
			int at = unfrozenCursor--;
			BlockPos pos = BlockPos.m_122022_(positions[at]);
			// Cells in snapped chunks are skipped, because the house and the sweep restore those
			// from the pictures.
			if (frozenByChunk.containsKey(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))) continue;
			if (restoreCell(level, at, true)) {
				done++;
				unfrozenBack++;
			}
		}
		sweeps++;
		if ((sweeps % 20) == 0) sweepDrops(level);
		return unfrozenCursor < 0;
	}

	/**
	 * Walks every snapped chunk in full, putting back every cell that differs from the snapshot. Bounded by
	 * writes and by cells examined.
	 */
	private boolean tickSweep(ServerLevel level) {
		int done = 0;
		int looked = 0;
		BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
		while (done < SWEEP_WRITES_PER_TICK && looked < SWEEP_LOOKS_PER_TICK && sweepChunk < snapChunks.length) {
			TerraSnapshot frozen = snaps[sweepChunk];
			ChunkPos pos = new ChunkPos(snapChunks[sweepChunk]);
			int sections = frozen.height() >> 4;
			// An unloaded chunk is passed over whole, and none of its cells are counted as kept
			// unloaded.
			if (sweepSection >= sections || !level.m_7232_(pos.f_45578_, pos.f_45579_)) {
				sweepChunk++;
				sweepSection = 0;
				sweepCell = 0;
				continue;
			}
			LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
			// With a snapshot minY of -64, section 0 is section -4 and its cells run from y = -64
			// upward.
			int sectionY = (frozen.minY() >> 4) + sweepSection;
			BlockState[] remembered = frozen.section(sectionY);
			// The skip test is made only at the start of a section, never partway through one.
			if (sweepCell == 0) {
				// Nothing remembered and only air there now: the whole section can be skipped.
				if (remembered == null) {
					LevelChunkSection live = chunk.m_183278_(sweepSection);
					if (live == null || live.m_188008_()) {
						sectionsSkipped++;
						looked++;
						sweepSection++;
						continue;
					}
				}
			}
			// 4096 is 16 × 16 × 16, the cells in one section.
			if (sweepCell >= 4096) {
				sweepSection++;
				sweepCell = 0;
				continue;
			}
			int i = sweepCell++;
			looked++;
			// The cell index is ly * 256 + lz * 16 + lx: i = 300 gives lx 12, lz 2, ly 1.
			int lx = i & 0xF, lz = (i >> 4) & 0xF, ly = i >> 8;
			int x = pos.m_45604_() + lx;
			int z = pos.m_45605_() + lz;
			int y = (sectionY << 4) + ly;
			BlockState before = remembered == null ? Blocks.f_50016_.m_49966_()
				: remembered[TerraSnapshot.cellIndex(i)];
			scan.m_122178_(x, y, z);
			if (before.equals(level.m_8055_(scan))) continue;
			if (restoreFrozen(level, scan.m_7949_(), frozen, false)) {
				sweptBack++;
				done++;
			}
		}
		sweeps++;
		if ((sweeps % 20) == 0) sweepDrops(level);
		return sweepChunk >= snapChunks.length;
	}

	/**
	 * Writes one remembered cell back, with its block entity's contents when the snapshot has them.
	 *
	 * @param mayDefer whether an occupied cell may be parked on {@link #frozenDeferred}; otherwise it is counted
	 *        in {@link #keptForStanding}.
	 */
	private boolean restoreFrozen(ServerLevel level, BlockPos pos, TerraSnapshot frozen, boolean mayDefer) {
		BlockState before = frozen.stateAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
		BlockState current = level.m_8055_(pos);
		if (current.equals(before)) return false;

		if (PredatorGatewayManager.protects(level, pos)) {
			keptForGoo++;
			return false;
		}
		if (HearthBuildManager.occupied(level, pos, before)) {
			// Once MAX_DEFERRED cells are parked, further occupied cells are counted as kept at
			// once instead of waited on.
			if (mayDefer && frozenDeferred.size() < MAX_DEFERRED) frozenDeferred.add(pos.m_121878_());
			else keptForStanding++;
			return false;
		}
		Clearable.m_18908_(level.m_7702_(pos));
		// 50: tell clients, keep neighbour shapes as they are, drop nothing.
		level.m_7731_(pos, before, 50);

		CompoundTag saved = frozen.blockEntityAt(pos);
		if (saved != null) {
			BlockEntity entity = level.m_7702_(pos);
			if (entity != null) {
				try {
					entity.m_142466_(saved.m_6426_());
					entity.m_6596_();
				} catch (Exception badTag) {
					// A block entity that cannot read its saved state must not stop the rest of the undo.
					GreyGooRedux.LOGGER.warn("[hearth] undo {}: a {} at {} would not take its remembered contents",
						buildId, entity.m_58903_(), pos, badTag);
				}
			}
		}
		restored++;
		return true;
	}

	/** Drains {@link #frozenDeferred}. A cell that never empties is counted as kept once patience runs out. */
	private boolean finishFrozenDeferred(ServerLevel level, int budget) {
		if (frozenDeferred.isEmpty()) return true;
		// deferredTicks is shared with finishDeferred, so ticks spent here count against that
		// drain's patience too.
		deferredTicks++;
		int done = 0;
		Iterator<Long> it = frozenDeferred.iterator();
		while (it.hasNext() && done < budget) {
			BlockPos pos = BlockPos.m_122022_(it.next());
			TerraSnapshot frozen = frozenByChunk.get(new ChunkPos(pos).m_45588_());
			// A cell whose snapshot is gone or whose chunk is unloaded is given up and counted as
			// unloaded, not waited on.
			if (frozen == null || !level.m_46805_(pos)) {
				it.remove();
				keptUnloaded++;
				continue;
			}
			// A Goo may have moved in while we waited, so ask again.
			if (PredatorGatewayManager.protects(level, pos)) {
				it.remove();
				keptForGoo++;
				continue;
			}
			// A cell that is still occupied stays in the list for the next tick and does not use
			// up budget.
			if (HearthBuildManager.occupied(level, pos, frozen.stateAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()))) continue;
			it.remove();
			if (restoreFrozen(level, pos, frozen, false)) done++;
		}
		if (frozenDeferred.isEmpty()) return true;
		// 600 ticks of draining is 30 seconds at 20 ticks a second.
		if (deferredTicks < DEFERRAL_PATIENCE_TICKS) return false;
		keptForStanding += frozenDeferred.size();
		frozenDeferred.clear();
		return true;
	}

	/** One tick of the undo. True when it is finished. */
	boolean tick(ServerLevel level, int budget) {
		// snapChunks is set only by attachSnapshots with a non-empty map; after discardSnapshots,
		// later ticks walk the build's own record instead.
		if (snapChunks != null) return tickSnapshots(level, budget);
		// Bounded by cells examined as well as by work, so a run of unchanged cells cannot stall a tick.
		int done = 0;
		int examined = 0;
		int ceiling = Math.max(budget * 32, 4096);
		while (done < budget && examined < ceiling && cursor >= 0) {
			examined++;
			if (restoreCell(level, cursor--, true)) done++;
		}
		sweeps++;
		if ((sweeps % 20) == 0) sweepDrops(level);

		// Order: the whole record walk, then the waiting cells, then settling, then one last sweep
		// of drops.
		if (cursor >= 0) return false;
		if (!finishDeferred(level, budget)) return false;
		if (!settle(level, budget)) return false;
		sweepDrops(level);
		return true;
	}

	/**
	 * Schedules fluid ticks at the recorded cells, kicks the zone's boundary once, then waits out the grace
	 * ticks, sweeping drops every tenth. True once the grace ticks have passed.
	 */
	private boolean settle(ServerLevel level, int budget) {
		int ceiling = Math.max(budget * 32, 4096);
		int examined = 0;
		while (settleCursor < positions.length && examined < ceiling) {
			examined++;
			BlockPos pos = BlockPos.m_122022_(positions[settleCursor++]);
			if (!level.m_46805_(pos)) continue;
			if (PredatorGatewayManager.protects(level, pos)) continue;
			FluidState fluid = level.m_6425_(pos);
			if (fluid.m_76178_()) continue;
			// Let restored fluid flow again.
			level.m_186469_(pos, fluid.m_76152_(), fluid.m_76152_().m_6718_(level));
		}
		if (settleCursor < positions.length) return false;

		if (!boundaryKicked) {
			boundaryKicked = true;
			kickBoundary(level);
		}

		// graceTicks only counts once settling has reached the end; 40 ticks is two seconds, with
		// drops swept at 10, 20, 30 and 40.
		if ((++graceTicks % 10) == 0) sweepDrops(level);
		return graceTicks >= GRACE_TICKS;
	}

	/**
	 * Updates the neighbours and shapes of every cell on the zone's faces. Once.
	 */
	private void kickBoundary(ServerLevel level) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Every cell of the box is visited but only faces are acted on, so this costs time in
		// proportion to the zone's volume.
		for (int x = bounds.minX; x <= bounds.maxX; x++) for (int y = bounds.minY; y <= bounds.maxY; y++) for (int z = bounds.minZ; z <= bounds.maxZ; z++) {
				boolean face = x == bounds.minX || x == bounds.maxX
					|| y == bounds.minY || y == bounds.maxY
					|| z == bounds.minZ || z == bounds.maxZ;
				if (!face) continue;
				pos.m_122178_(x, y, z);
				if (!level.m_46805_(pos)) continue;
				if (PredatorGatewayManager.protects(level, pos)) continue;
				BlockState state = level.m_8055_(pos);
				level.m_46672_(pos, state.m_60734_());
				state.m_60701_(level, pos, 3);
			}
	}

	/**
	 * Puts one recorded cell back. True if the world changed.
	 *
	 * @param mayDefer whether a cell we cannot restore yet may be parked on {@link #deferred}; otherwise it is
	 *                 counted in {@link #keptForStanding}.
	 */
	private boolean restoreCell(ServerLevel level, int at, boolean mayDefer) {
		BlockPos pos = BlockPos.m_122022_(positions[at]);
		if (!level.m_46805_(pos)) {
			// We do not load a chunk to restore a block.
			keptUnloaded++;
			return false;
		}
		// The mask reads the short as unsigned, so palette indices up to 65535 round-trip: an
		// entry stored as (short) 40000 is negative but masks back to 40000.
		BlockState before = palette[previous[at] & 0xffff];
		BlockState current = level.m_8055_(pos);
		if (current.equals(before)) return false;

		if (PredatorGatewayManager.protects(level, pos)) {
			keptForGoo++;
			return false;
		}
		if (TerraGooSafety.isReduxState(current)) {
			keptForGoo++;
			return false;
		}

		BlockState ours = palette[placed[at] & 0xffff];
		// Only the block type is compared, so a cell holding our block in another state still
		// counts as ours.
		boolean stillOurs = current.m_60713_(ours.m_60734_());
		// A refused block is only left alone when it is not the block we placed.
		if (!stillOurs && current.m_204336_(ModTags.Blocks.HEARTH_REFUSES)) {
			keptForRefusal++;
			return false;
		}

		if (HearthBuildManager.occupied(level, pos, before)) {
			// The record index is parked, not the position, so a later retry reads the
			// before-state from the palette again.
			if (mayDefer && deferred.size() < MAX_DEFERRED) deferred.add(at);
			else keptForStanding++;
			return false;
		}

		Clearable.m_18908_(level.m_7702_(pos));
		// 50: tell clients, keep neighbour shapes as they are, drop nothing.
		level.m_7731_(pos, before, 50);
		restored++;
		return true;
	}

	/** Drains {@link #deferred} as the standers move off. A cell still occupied when patience runs out is kept. */
	private boolean finishDeferred(ServerLevel level, int budget) {
		if (deferred.isEmpty()) return true;
		deferredTicks++;

		int done = 0;
		Iterator<Integer> it = deferred.iterator();
		while (it.hasNext() && done < budget) {
			int at = it.next();
			BlockPos pos = BlockPos.m_122022_(positions[at]);
			// A Goo may have moved in while we waited, so ask again.
			if (PredatorGatewayManager.protects(level, pos)) {
				it.remove();
				keptForGoo++;
				continue;
			}
			// An unloaded cell falls through to restoreCell, which counts it as kept unloaded.
			if (level.m_46805_(pos) && HearthBuildManager.occupied(level, pos, palette[previous[at] & 0xffff])) continue;
			it.remove();
			// With mayDefer false, a cell found occupied again is counted as kept and cannot be
			// parked a second time.
			if (restoreCell(level, at, false)) done++;
		}

		if (deferred.isEmpty()) return true;
		if (deferredTicks < DEFERRAL_PATIENCE_TICKS) return false;
		keptForStanding += deferred.size();
		deferred.clear();
		return true;
	}

	/**
	 * Removes dropped items and hanging entities in and just around the zone, except where a gateway protects
	 * them.
	 */
	private void sweepDrops(ServerLevel level) {
		// The box spans blocks minX-2 to maxX+2 across and up to 18 blocks above maxY, because the
		// box's upper corner is a far face, not a block.
		AABB area = new AABB(
			bounds.minX - 2, bounds.minY - 2, bounds.minZ - 2,
			bounds.maxX + 3, bounds.maxY + 19, bounds.maxZ + 3
		);
		for (ItemEntity item : level.m_45976_(ItemEntity.class, area)) {
			if (PredatorGatewayManager.protects(level, item.m_20183_())) continue;
			item.m_146870_();
			swept++;
		}
		for (HangingEntity hanging : level.m_45976_(HangingEntity.class, area)) {
			if (PredatorGatewayManager.protects(level, hanging.m_20183_())) continue;
			hanging.m_146870_();
			swept++;
		}
	}

	int kept() {
		return keptForGoo + keptForRefusal + keptForStanding + keptUnloaded;
	}

	/** Whether the position lies within the zone or one block outside it. */
	boolean claims(BlockPos seat) {
		// The zone plus a one block margin on every side.
		return seat.m_123341_() >= bounds.minX - 1 && seat.m_123341_() <= bounds.maxX + 1
			&& seat.m_123342_() >= bounds.minY - 1 && seat.m_123342_() <= bounds.maxY + 1
			&& seat.m_123343_() >= bounds.minZ - 1 && seat.m_123343_() <= bounds.maxZ + 1;
	}

	// === Recording ===========================================================

	/**
	 * Accumulates a build's placements, by step, for the undo record.
	 */
	static final class Recorder {

		private final long[] positions;
		private final short[] placed;
		private final short[] previous;
		private final BitSet seen;
		private final List<BlockState> palette = new ArrayList<>();
		private final Map<BlockState, Short> index = new HashMap<>();
		private int count;

		Recorder(int cells) {
			// A negative size gives empty arrays, so every record call is dropped and finish
			// returns null.
			int size = Math.max(0, cells);
			positions = new long[size];
			placed = new short[size];
			previous = new short[size];
			// Indexed by step, not by order of first write.
			seen = new BitSet(size);
		}

		void record(int step, BlockPos pos, BlockState was, BlockState now) {
			// Steps outside the size given to the constructor are dropped without being recorded.
			if (step < 0 || step >= positions.length) return;
			// A repeated step keeps the before-state from its first write, while placed is
			// overwritten by each later write.
			if (!seen.get(step)) {
				seen.set(step);
				positions[step] = pos.m_121878_();
				// Only the first write keeps what was there before; a Goo state is remembered as air.
				previous[step] = intern(TerraGooSafety.isReduxState(was) ? Blocks.f_50016_.m_49966_() : was);
				count++;
			}
			// placed follows the latest write to the cell.
			placed[step] = intern(now);
		}

		private short intern(BlockState state) {
			Short existing = index.get(state);
			if (existing != null) return existing;
			// Past 32767 entries this cast goes negative; every reader masks with 0xffff to undo
			// that.
			short next = (short) palette.size();
			palette.add(state);
			index.put(state, next);
			return next;
		}

		/** The cells recorded so far. */
		int size() {
			return count;
		}

		/** The undo record for what was placed, or null when undo is off or nothing was recorded. */
		@Nullable
		HearthUndo finish(
			int buildId,
			ResourceKey<Level> dimension,
			HearthBuildManager.Bounds bounds,
			String name,
			@Nullable String author,
			@Nullable UUID owner,
			long now
		) {
			int window = HearthUndo.windowTicks();
			// A window of zero, a negative config value or a config not yet loaded all give a
			// window of zero, and so no undo record.
			if (window <= 0 || count == 0) return null;

			// Compact to the recorded cells, and count those whose state we changed.
			long[] trimmedPositions = new long[count];
			short[] trimmedPlaced = new short[count];
			short[] trimmedPrevious = new short[count];
			int at = 0;
			int changed = 0;

			// Set bits come out in step order, so the compacted arrays keep step order: steps 2, 5
			// and 9 land at indices 0, 1 and 2.
			for (int step = seen.nextSetBit(0); step >= 0; step = seen.nextSetBit(step + 1)) {
				trimmedPositions[at] = positions[step];
				trimmedPlaced[at] = placed[step];
				trimmedPrevious[at] = previous[step];
				// States are interned, so equal indices mean equal states and this compares states
				// without a lookup.
				if (placed[step] != previous[step]) changed++;
				at++;
			}

			return new HearthUndo(
				buildId, dimension, bounds, name, author, owner,
				trimmedPositions, trimmedPlaced, trimmedPrevious,
				palette.toArray(new BlockState[0]), now + window, changed
			);
		}

	}


	static int windowTicks() {
		// Twenty ticks a second: a 300 second window is 6000 ticks.
		return windowSeconds() * 20;
	}

	static int windowSeconds() {
		try {
			return Math.max(0, GooConfig.HEARTH_UNDO_WINDOW_SECONDS.get());
		} catch (IllegalStateException neverLoaded) {
			// Config not loaded yet.
			return 0;
		}
	}

	static int warningTicks() {
		try {
			return Math.max(0, GooConfig.HEARTH_UNDO_WARNING_SECONDS.get()) * 20;
		} catch (IllegalStateException neverLoaded) {
			return 0;
		}
	}

	/**
	 * Why cells were left standing, in the player's words, or {@code ""} when none were.
	 */
	String exceptions() {
		StringBuilder text = new StringBuilder();
		// Unloaded cells are left out of this text; only kept() counts them.
		int left = keptForGoo + keptForRefusal + keptForStanding;
		if (left > 0) {
			List<String> why = new ArrayList<>();
			if (keptForGoo > 0) why.add("a Goo has moved in");
			if (keptForRefusal > 0) why.add("something there was not ours to remove");
			if (keptForStanding > 0) why.add("somebody was standing there");
			// For 3 cells kept for Goo and 1 refused this gives " 4 blocks were left standing: a
			// Goo has moved in, something there was not ours to remove."
			text.append(' ').append(left)
				.append(left == 1 ? " block was" : " blocks were")
				.append(" left standing: ").append(String.join(", ", why)).append('.');
		}
		return text.toString();
	}

	/** Records and logs the end of this undo. */
	void recordFinished(ServerLevel level) {
		GreyGooFlightRecorder.subsystem(
			"hearth", "undo_end", buildId, restored);
		GreyGooRedux.LOGGER.info(
			"[hearth] undo of build {} ({}) in {}: {} cells put back ({} of them the house, {} swept"
				+ " from the surrounding chunks; {} section(s) skipped whole);",
			buildId, name, level.m_46472_().m_135782_(),
			restored, restored - sweptBack - unfrozenBack, sweptBack, sectionsSkipped);
		if (unsnapshotted > 0) {
			// Cells in these chunks came back from the build's own record, which names only the build's own
			// cells, so anything the build changed indirectly there is still standing.
			GreyGooRedux.LOGGER.warn(
				"[hearth] undo of build {} ({}) in {}: {} chunk(s) had NO snapshot -- a Goo was living in"
					+ " them, or they never loaded while the build ran. {} cell(s) there came back from the"
					+ " build's own record instead; anything the build changed indirectly in those chunks is"
					+ " still standing.",
				buildId, name, level.m_46472_().m_135782_(),
				unsnapshotted, unfrozenBack);
		}
		GreyGooRedux.LOGGER.info(
			"[hearth] undo of build {} ({}) in {}: {} of {} zone cells put back; left standing "
				+ "{} for Goo, {} refused, {} occupied, {} unloaded; {} dropped item(s) deleted",
			buildId, name, level.m_46472_().m_135782_(), restored, positions.length,
			keptForGoo, keptForRefusal, keptForStanding, keptUnloaded, swept
		);
	}

}
