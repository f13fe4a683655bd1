/*
 * Keeps each server's record of chamber assignments. Each owner UUID maps to a Room with a fixed
 * index; the index places the chamber on a 1024-wide grid spaced 512 blocks apart. A Room may also
 * hold a doorway Gate whose footprint cells are claimed in the source dimension. get caches one
 * instance per server, and an unreadable file yields an empty, locked instance that refuses
 * allocation, gating, migration and checkpoints. allocate hands out rising indices, and gate moves
 * claims and active membership. checkpoint and migrateBlueprint write the whole record before
 * marking it clean, and load re-applies saved gates through gate so claim overlaps are checked
 * again.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Dimension-stable allocator and ownership record for chambers and doorways. */
public final class PredatorGatewaySavedData extends SavedData {
	/**
	 * 1024 columns by 1024 rows; origin and roomNear both divide and multiply by 1024, so this
	 * must stay the square of that width.
	 */
	static final int MAX_ROOMS = 1_048_576;
	/**
	 * Distance in blocks between neighbouring chamber origins on both the X and Z axes.
	 */
	static final int SPACING = 512;
	static final String FILE = "greygooredux_predator_gateways";
	/**
	 * Weak keys let a discarded server be collected; stop also removes its entry explicitly.
	 */
	private static final Map<MinecraftServer, PredatorGatewaySavedData> CACHE = new WeakHashMap<>();

	/**
	 * Set only when readChecked fails; while true, every mutating or saving path throws or returns
	 * early.
	 */
	private boolean locked;
	/**
	 * Insertion order is kept, so saveWithBlueprint writes rooms in allocation or load order.
	 */
	final Map<UUID, Room> rooms = new LinkedHashMap<>();
	/**
	 * This class only ever appends to this list, in allocation or load order.
	 */
	final List<Room> order = new ArrayList<>();
	/**
	 * Rooms that currently have a gate; gate() keeps it in step with room.gate.
	 */
	final List<Room> active = new ArrayList<>();
	/**
	 * Each footprint cell of every gate, keyed by dimension and packed position, mapped to the
	 * owner of the room holding it.
	 */
	private final Map<SourceCell, UUID> sourceClaims = new HashMap<>();
	/**
	 * Reverse of rooms by index; used by roomNear and by load's duplicate check.
	 */
	final Map<Integer, UUID> ownersByIndex = new HashMap<>();
	/**
	 * Never decreases; allocate takes it and increments, and load raises it past every saved
	 * index.
	 */
	private int nextIndex;

	public static PredatorGatewaySavedData get(MinecraftServer server) {
		PredatorGatewaySavedData cached = CACHE.get(server);
		if (cached != null) return cached;
		PredatorGatewaySavedData data = readChecked(PredatorVaultIO.file(server.m_129783_(), FILE));
		CACHE.put(server, data);
		// A locked instance is kept out of the server's storage registration, so only the cache
		// holds it and nothing can overwrite the unreadable file.
		if (!data.locked) server.m_129783_().m_8895_().m_164855_(FILE, data);
		return data;
	}

	/**
	 * A missing file (null tag) gives a fresh empty record. Any exception from reading or from
	 * load's schema checks gives a locked empty record instead.
	 */
	static PredatorGatewaySavedData readChecked(Path file) {
		try {
			CompoundTag tag = PredatorVaultIO.read(file);
			PredatorGatewaySavedData data = tag == null ? new PredatorGatewaySavedData() : load(tag);
			// A record that was just read matches its file, so it starts clean.
			data.m_77760_(false);
			return data;
		} catch (Exception failure) {
			PredatorGatewaySavedData data = new PredatorGatewaySavedData();
			data.locked = true;
			GreyGooRedux.LOGGER.error("[predator] gateway records are unreadable; existing files preserved and gateway work locked", failure);
			return data;
		}
	}

	public boolean locked() {
		return locked;
	}

	/**
	 * Dropping the entry makes the next get reread the file rather than reuse this instance.
	 */
	public static void stop(MinecraftServer server) {
		CACHE.remove(server);
	}

	public void checkpoint(MinecraftServer server) throws IOException {
		checkpoint(PredatorVaultIO.file(server.m_129783_(), FILE));
	}

	/**
	 * The clean flag is cleared only after the write returns, so a failed write leaves the record
	 * dirty.
	 */
	void checkpoint(Path file) throws IOException {
		if (locked) throw new IOException("Gateway ownership records are locked");
		PredatorVaultIO.write(file, m_7176_(new CompoundTag()));
		m_77760_(false);
	}

	void migrateBlueprint(MinecraftServer server, Room room, RoomBlueprint upgraded) throws IOException {
		migrateBlueprint(PredatorVaultIO.file(server.m_129783_(), FILE), room, upgraded);
	}

	/**
	 * The room must be the exact instance registered for its owner. The new blueprint must fit the
	 * room's fixed index and raise the layout version by exactly one: 3 to 4 passes, 3 to 5 or 3
	 * to 3 throws. The file is written before any in-memory change, so a failed write leaves the
	 * room untouched.
	 */
	void migrateBlueprint(Path file, Room room, RoomBlueprint upgraded) throws IOException {
		if (locked || rooms.get(room.owner) != room) throw new IOException("Chamber migration has no valid ownership record");
		validateAssignment(room.index, upgraded);
		if (upgraded.layoutVersion() != room.blueprint.layoutVersion() + 1) throw new IOException("Invalid chamber layout transition");
		// Replace only the room's blueprint in the record; owner/index assignment is immutable.
		PredatorVaultIO.write(file, saveWithBlueprint(new CompoundTag(), room, upgraded));
		// Commit the new layout only after its durable replacement exists.
		room.blueprint = upgraded;
		// An unfinished build restarts, and every room revalidates from the start under the new
		// layout.
		if (!room.ready) room.buildCursor = 0;
		room.verified = false;
		room.validationCursor = 0;
		// The file just written already holds the full current state, so the record is clean.
		m_77760_(false);
	}

	@Override
	public void m_77757_(File file) {
		// A locked or clean record is skipped, so an unchanged file is never rewritten.
		if (locked || !m_77764_()) return;
		try {
			checkpoint(file.toPath());
		} catch (Exception failure) {
			// The record is marked dirty again after a failure, so it still counts as unsaved.
			m_77762_();
			GreyGooRedux.LOGGER.error("[predator] gateway checkpoint failed; dirty state and recovery files retained", failure);
		}
	}

	@Nullable
	public Room room(UUID owner) {
		return rooms.get(owner);
	}

	/**
	 * Calling again for an owner returns the existing room and ignores the new blueprint. For
	 * example, the first new owner gets index 0 and the next gets 1.
	 */
	public Room allocate(UUID owner, RoomBlueprint blueprint) {
		if (locked) throw new IllegalStateException("Gateway ownership records are locked");
		Room existing = rooms.get(owner);
		if (existing != null) return existing;
		if (nextIndex >= MAX_ROOMS) throw new IllegalStateException("Predator room allocation exhausted");
		// Validation runs before nextIndex++, so a rejected blueprint does not use up an index.
		validateAssignment(nextIndex, blueprint);
		Room room = new Room(owner, nextIndex++, blueprint);
		rooms.put(owner, room);
		order.add(room);
		ownersByIndex.put(room.index, owner);
		m_77762_();
		return room;
	}

	public int nextIndex() {
		return nextIndex;
	}

	/** O(1) lookup into the source claim map. */
	public boolean claimsSource(ResourceKey<Level> dimension, BlockPos pos) {
		// Uses the same dimension and packed-long key that gate() stores.
		return sourceClaims.containsKey(new SourceCell(dimension, pos.m_121878_()));
	}

	/** Fast check whether any source cell is claimed at all. */
	public boolean hasSourceClaims() {
		return !sourceClaims.isEmpty();
	}

	/** Moves a room's source claims and active membership to a new gate; overlaps are rejected before any change. */
	void gate(Room room, @Nullable Gate gate) {
		// Every new cell is checked before anything is changed, so a conflict throws with claims
		// and active untouched. Cells already held by this same owner are allowed, so a gate can
		// be re-placed over its old cells.
		if (locked) throw new IllegalStateException("Gateway ownership records are locked");
		if (gate != null) for (int index = 0; index < gate.footprint.size(); index++) {
			UUID other = sourceClaims.get(new SourceCell(gate.sourceDimension, gate.footprint.cell(index).pos().m_121878_()));
			if (other != null && !other.equals(room.owner)) throw new IllegalArgumentException("Overlapping Predator doorway ownership");
		}
		if (room.gate != null) for (int index = 0; index < room.gate.footprint.size(); index++)
			sourceClaims.remove(new SourceCell(room.gate.sourceDimension, room.gate.footprint.cell(index).pos().m_121878_()), room.owner);
		// The room is removed first so it appears at most once in active after the add below; a
		// null gate just releases everything.
		active.remove(room); room.gate = gate;
		if (gate != null) {
			for (int index = 0; index < gate.footprint.size(); index++)
				sourceClaims.put(new SourceCell(gate.sourceDimension, gate.footprint.cell(index).pos().m_121878_()), room.owner);
			active.add(room);
		}
		m_77762_();
	}

	private record SourceCell(ResourceKey<Level> dimension, long position) {}

	/**
	 * Column is index % 1024 and row is index / 1024, at height 80. For example, index 1025 gives
	 * (512, 80, 512) and index 1023 gives (523776, 80, 0).
	 */
	public static BlockPos origin(int index) {
		if (index < 0 || index >= MAX_ROOMS) throw new IllegalArgumentException("Invalid Predator room index");
		return new BlockPos((index % 1024) * SPACING, 80, (index / 1024) * SPACING);
	}

	/**
	 * Returns the owner only when the position lies inside that room's blueprint, not merely near
	 * its origin.
	 */
	public @Nullable UUID ownerAt(BlockPos pos) {
		Room room = roomNear(pos);
		return room != null && room.blueprint.contains(pos) ? room.owner : null;
	}

	public @Nullable UUID ownerOfFlightArea(BlockPos pos) {
		Room room = roomNear(pos);
		return room != null && PredatorGatewayManager.isWithinOwnFlightArea(room, Vec3.m_82512_(pos)) ? room.owner : null;
	}

	private @Nullable Room roomNear(BlockPos pos) {
		// Adding half the spacing before floorDiv rounds to the nearest origin. X of 255 maps to
		// column 0 and 256 to column 1. X of -256 maps to 0, and -257 maps to -1, which is
		// rejected below. The result z * 1024 + x is the inverse of origin.
		int x = Math.floorDiv(pos.m_123341_() + SPACING / 2, SPACING), z = Math.floorDiv(pos.m_123343_() + SPACING / 2, SPACING);
		if (x < 0 || z < 0 || x >= 1024 || z >= 1024) return null;
		UUID id = ownersByIndex.get(z * 1024 + x);
		return id == null ? null : rooms.get(id);
	}

	public static PredatorGatewaySavedData load(CompoundTag tag) {
		int version = tag.m_128451_("Version");
		// Version must be an int tag from 1 to 2 and Rooms must be a list. Reading Rooms as a
		// compound list and comparing its size with the raw list rejects a list whose elements are
		// not compounds.
		if (!tag.m_128425_("Version", 3) || version < 1 || version > 2 || !tag.m_128425_("Rooms", 9)
			|| tag.m_128437_("Rooms", 10).size() != ((ListTag) tag.m_128423_("Rooms")).size()) {
			throw new IllegalArgumentException("Invalid gateway root schema");
		}
		PredatorGatewaySavedData data = new PredatorGatewaySavedData();
		ListTag rooms = tag.m_128437_("Rooms", 10);
		for (int index = 0; index < rooms.size(); index++) {
			CompoundTag entry = rooms.m_128728_(index);
			UUID owner = entry.m_128342_("Owner");
			int roomIndex = entry.m_128451_("Index");
			// Called only for its range check, which throws for an index outside 0 to MAX_ROOMS -
			// 1.
			origin(roomIndex);
			if (data.rooms.containsKey(owner) || data.ownersByIndex.containsKey(roomIndex)) {
				throw new IllegalArgumentException("Duplicate Predator room ownership");
			}
			Room room = new Room(owner, roomIndex, RoomBlueprint.load(entry.m_128469_("Blueprint")));
			validateAssignment(roomIndex, room.blueprint);
			// The saved cursor is clamped into 0 to blueprint size before the ready check below.
			room.buildCursor = Math.max(0, Math.min(room.blueprint.size(), entry.m_128451_("BuildCursor")));
			room.ready = entry.m_128471_("Ready");
			// An unfinished build restarts from the beginning.
			if (!room.ready) room.buildCursor = 0;
			// Verification is never trusted from disk, so every loaded room is checked again.
			room.verified = false; room.inside = entry.m_128471_("Inside");
			if (entry.m_128441_("Gate")) {
				room.gate = Gate.load(entry.m_128469_("Gate"), version);
				// A gate that was only prepared is dropped rather than restored.
				if (room.gate.phase == Phase.PREPARED) room.gate = null;
			}
			data.rooms.put(owner, room); data.order.add(room); data.ownersByIndex.put(roomIndex, owner);
			// room.gate is nulled before the call so gate() treats the saved gate as new rather
			// than as an old gate to release.
			if (room.gate != null) {
				// Reattach through the single claim API. Its duplicate check throws before
				// committing any claim, so overlapping saved gates are rejected.
				Gate gate = room.gate; room.gate = null; data.gate(room, gate);
			}
			data.nextIndex = Math.max(data.nextIndex, roomIndex + 1);
		}
		// The saved NextIndex is clamped to 0..MAX_ROOMS and can only raise the value. For
		// example, rooms 0 and 5 with NextIndex 3 give 6.
		data.nextIndex = Math.max(data.nextIndex, Math.min(MAX_ROOMS, Math.max(0, tag.m_128451_("NextIndex"))));
		return data;
	}

	private static void validateAssignment(int index, RoomBlueprint blueprint) {
		// The blueprint must have exactly CELLS cells. Its minimum must sit at origin + (-11, -1,
		// -12) and its last position at origin + (11, 21, 11). For index 0 that is (-11, 79, -12)
		// and (11, 101, 11).
		if (blueprint.size() != RoomBlueprint.CELLS || !blueprint.minimum().equals(origin(index).m_7918_(-11, -1, -12))
			|| !blueprint.position(blueprint.size() - 1).equals(origin(index).m_7918_(11, 21, 11))) {
			throw new IllegalArgumentException("Predator chamber blueprint does not match its immutable assignment and extents");
		}
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		return saveWithBlueprint(tag, null, null);
	}

	/**
	 * With a null replaced room this is a plain save. Otherwise the proposed blueprint and a zero
	 * build cursor (if not ready) are written for that room, matching what migrateBlueprint
	 * applies after the write.
	 */
	private CompoundTag saveWithBlueprint(CompoundTag tag, @Nullable Room replaced, @Nullable RoomBlueprint proposed) {
		tag.m_128405_("Version", 2); tag.m_128405_("NextIndex", nextIndex);
		ListTag rooms = new ListTag();
		for (Room room : this.rooms.values()) {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("Owner", room.owner);
			entry.m_128405_("Index", room.index);
			entry.m_128365_("Blueprint", (room == replaced ? proposed : room.blueprint).save());
			entry.m_128405_("BuildCursor", room == replaced && !room.ready ? 0 : room.buildCursor);
			entry.m_128379_("Ready", room.ready);
			entry.m_128379_("Inside", room.inside);
			// A room without a gate writes no Gate key, and load reads that absence as no gate.
			if (room.gate != null) entry.m_128365_("Gate", room.gate.save());
			rooms.add(entry);
		}
		tag.m_128365_("Rooms", rooms);
		return tag;
	}

	/**
	 * Owner and index are fixed once created; only migrateBlueprint swaps the blueprint here. The
	 * regeneration field is never saved.
	 */
	public static final class Room {
		public final UUID owner;
		public final int index;
		public RoomBlueprint blueprint;
		int buildCursor; boolean ready; boolean verified; int validationCursor; boolean inside;
		@Nullable Gate gate;
		final RoomRegenerator regeneration = new RoomRegenerator();

		Room(UUID owner, int index, RoomBlueprint blueprint) {
			this.owner = owner; this.index = index; this.blueprint = blueprint;
		}
	}

	/**
	 * On load, PREPARED gates are dropped, ACTIVE without a pending arrival falls back to
	 * VERIFYING, and RESTORING restarts with its cursor at the footprint end.
	 */
	public enum Phase { PREPARED, BUILDING, VERIFYING, ACTIVE, CLOSE_WAIT, RESTORING }

	/**
	 * save and load handle every non-transient field; transient fields are runtime-only and take
	 * their defaults after load.
	 */
	public static final class Gate {
		final ResourceKey<Level> sourceDimension;
		final BlockPos base;
		final Direction facing;
		final GatewayFootprint footprint;
		Phase phase = Phase.BUILDING;
		int cursor, verifyCursor; long nextAction, cooldownUntil;
		transient long nextConflictNotice;
		transient int sourceLightCursor; transient long nextSourceLightTick;
		// Persisted arrival/departure flags; the retry timer is runtime-only.
		boolean pendingArrival, departurePending, recoveringArrival; transient long nextRecoveryTick;
		// Persisted arrival position.
		boolean arrivalVault; double arrivalX, arrivalY, arrivalZ;
		// Dimension and position the player departed from.
		String departedDimension = ""; double departedX, departedY, departedZ;
		long arrivalStarted; int arrivalPass, corrections;
		transient long arrivalStartedNanos; transient int durableChunkCursor; transient CompletableFuture<Boolean> durableReceipt;

		/**
		 * The key must belong to the level dimension registry and must not be the vault dimension.
		 * The base is kept as an immutable copy.
		 */
		Gate(ResourceKey<Level> sourceDimension, BlockPos base, Direction facing, GatewayFootprint footprint) {
			this.sourceDimension = Objects.requireNonNull(sourceDimension);
			if (!sourceDimension.m_211136_().equals(Registries.f_256858_.m_135782_()) || sourceDimension.equals(PredatorVaultRegistry.DIMENSION)) {
				throw new IllegalArgumentException("Predator doorway source must be an external level dimension");
			}
			this.base = base.m_7949_(); this.facing = facing; this.footprint = footprint;
		}

		/**
		 * Base is stored as a packed long, facing by its name and phase by its enum name.
		 */
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("SourceDimension", sourceDimension.m_135782_().toString());
			tag.m_128356_("Base", base.m_121878_()); tag.m_128359_("Facing", facing.m_122433_());
			tag.m_128365_("Footprint", footprint.save()); tag.m_128359_("Phase", phase.name());
			tag.m_128405_("Cursor", cursor); tag.m_128405_("VerifyCursor", verifyCursor);
			tag.m_128356_("NextAction", nextAction); tag.m_128356_("Cooldown", cooldownUntil);
			tag.m_128379_("PendingArrival", pendingArrival); tag.m_128379_("ArrivalVault", arrivalVault);
			tag.m_128379_("DeparturePending", departurePending); tag.m_128379_("RecoveringArrival", recoveringArrival);
			tag.m_128347_("AX", arrivalX); tag.m_128347_("AY", arrivalY); tag.m_128347_("AZ", arrivalZ);
			tag.m_128359_("DepartedDimension", departedDimension); tag.m_128347_("DX", departedX); tag.m_128347_("DY", departedY); tag.m_128347_("DZ", departedZ);
			tag.m_128356_("ArrivalStarted", arrivalStarted); tag.m_128405_("ArrivalPass", arrivalPass); tag.m_128405_("Corrections", corrections);
			return tag;
		}

		static Gate load(CompoundTag tag, int schemaVersion) {
			if (schemaVersion < 1 || schemaVersion > 2) throw new IllegalArgumentException("Unsupported gateway schema");
			// Type ids 4, 8 and 10 are long, string and compound, so these four keys must exist
			// with exactly those types.
			if (!tag.m_128425_("Base", 4) || !tag.m_128425_("Facing", 8)
				|| !tag.m_128425_("Footprint", 10) || !tag.m_128425_("Phase", 8)) {
				throw new IllegalArgumentException("Incomplete Predator gateway record");
			}
			Direction facing = Direction.m_122402_(tag.m_128461_("Facing"));
			// Vertical facings are rejected.
			if (facing == null || facing.m_122434_().m_122478_()) throw new IllegalArgumentException("Invalid gateway direction");
			// Schema 1 records may omit the source and default to Level.f_46428_; schema 2
			// requires it.
			ResourceKey<Level> sourceDimension = Level.f_46428_;
			if (tag.m_128441_("SourceDimension")) {
				if (!tag.m_128425_("SourceDimension", 8)) {
					throw new IllegalArgumentException("Invalid gateway source dimension type");
				}
				ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("SourceDimension"));
				if (id == null || id.m_135815_().isEmpty()) {
					throw new IllegalArgumentException("Invalid gateway source dimension identifier");
				}
				sourceDimension = ResourceKey.m_135785_(Registries.f_256858_, id);
			} else if (schemaVersion != 1) {
				throw new IllegalArgumentException("Missing gateway source dimension");
			}
			Gate gate = new Gate(sourceDimension, BlockPos.m_122022_(tag.m_128454_("Base")), facing, GatewayFootprint.load(tag.m_128469_("Footprint")));
			// The footprint must have the same cell count as the plan for this base and facing,
			// and each cell must lie inside that plan.
			Map<BlockPos, BlockState> positions = PredatorGatewayManager.sourcePlan(gate.base, facing, Blocks.f_50069_.m_49966_(), Blocks.f_50016_.m_49966_());
			if (gate.footprint.size() != positions.size()) {
				throw new IllegalArgumentException("Incomplete Predator gateway footprint");
			}
			for (int index = 0; index < gate.footprint.size(); index++) {
				if (!positions.containsKey(gate.footprint.cell(index).pos())) throw new IllegalArgumentException("Gateway footprint leaves its authorized geometry");
			}
			// An unknown phase name makes valueOf throw, which readChecked turns into a locked
			// record. Both cursors are clamped to 0..footprint size.
			gate.phase = Phase.valueOf(tag.m_128461_("Phase")); gate.cursor = Math.max(0, Math.min(gate.footprint.size(), tag.m_128451_("Cursor"))); gate.verifyCursor = Math.max(0, Math.min(gate.footprint.size(), tag.m_128451_("VerifyCursor")));
			gate.nextAction = tag.m_128454_("NextAction"); gate.cooldownUntil = tag.m_128454_("Cooldown"); gate.pendingArrival = tag.m_128471_("PendingArrival"); gate.arrivalVault = tag.m_128471_("ArrivalVault");
			// A missing flag reads as false, but a present one must be a byte tag (type 1).
			if (tag.m_128441_("DeparturePending") && !tag.m_128425_("DeparturePending", 1)) throw new IllegalArgumentException("Invalid gateway queued departure flag");
			gate.departurePending = tag.m_128471_("DeparturePending");
			if (tag.m_128441_("RecoveringArrival") && !tag.m_128425_("RecoveringArrival", 1)) {
				throw new IllegalArgumentException("Invalid gateway arrival recovery flag");
			}
			gate.recoveringArrival = tag.m_128471_("RecoveringArrival");
			gate.arrivalX = tag.m_128459_("AX"); gate.arrivalY = tag.m_128459_("AY"); gate.arrivalZ = tag.m_128459_("AZ");
			gate.departedDimension = tag.m_128461_("DepartedDimension"); gate.departedX = tag.m_128459_("DX"); gate.departedY = tag.m_128459_("DY"); gate.departedZ = tag.m_128459_("DZ");
			// ArrivalPass is clamped to 0..5 and Corrections to 0..3.
			gate.arrivalStarted = tag.m_128454_("ArrivalStarted"); gate.arrivalPass = Math.max(0, Math.min(5, tag.m_128451_("ArrivalPass"))); gate.corrections = Math.max(0, Math.min(3, tag.m_128451_("Corrections")));
			// An ACTIVE gate with no pending arrival is verified again from its first cell.
			if (gate.phase == Phase.ACTIVE && !gate.pendingArrival) { gate.phase = Phase.VERIFYING; gate.verifyCursor = 0; }
			if (gate.phase == Phase.RESTORING) gate.cursor = gate.footprint.size();
			return gate;
		}
	}
}
