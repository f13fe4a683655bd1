/*
 * Keeps each owner's VaultInventory in one SavedData file, with one cached instance per
 * DimensionDataStorage. get reads the file through PredatorVaultIO, and load parses it while
 * keeping anything it cannot understand unchanged. A bad root locks the whole instance, so it is
 * never written, entries without an Owner UUID are carried along, and owners with duplicate or
 * malformed entries get locked inventories while their raw entries are written back. revision
 * counts dirty marks, so save clears the dirty flag only if nothing changed while it was writing.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public final class PredatorVaultData extends SavedData {

	private static final String FILE = "greygooredux_predator_vaults";
	/**
	 * Weak keys let a storage that is no longer referenced drop its data; every access is
	 * synchronized on the map.
	 */
	private static final Map<DimensionDataStorage, PredatorVaultData> CACHE = new WeakHashMap<>();

	private final Map<UUID, VaultInventory> inventories = new LinkedHashMap<>();
	private final List<CompoundTag> preservedOwners = new ArrayList<>();
	private final Map<UUID, List<CompoundTag>> lockedOwners = new LinkedHashMap<>();
	/**
	 * Non-null means the file could not be understood: m_7176_ returns a copy of it and save
	 * writes nothing.
	 */
	private CompoundTag unreadableRoot;
	private long revision;
	/**
	 * Only the first of a run of failed saves is logged; a successful save resets it.
	 */
	private boolean saveFailureLogged;

	public static PredatorVaultData get(ServerLevel level) {
		// The storage comes from the server's m_129783_() level whatever level is passed, while
		// PredatorVaultIO.file resolves the path.
		return get(level.m_7654_().m_129783_().m_8895_(), PredatorVaultIO.file(level, FILE));
	}

	static PredatorVaultData get(DimensionDataStorage storage, Path path) {
		synchronized (CACHE) {
			PredatorVaultData cached = CACHE.get(storage);
			if (cached != null) return cached;
			PredatorVaultData loaded;
			try {
				CompoundTag tag = PredatorVaultIO.read(path);
				// A null read gives fresh, empty data.
				loaded = tag == null ? new PredatorVaultData() : load(tag);
				if (loaded.unreadableRoot != null)
					GreyGooRedux.LOGGER.error("[predator-vault] Loot data has an unreadable schema; "
							+ "vaults are locked and the file is preserved: {}", path);
			} catch (VirtualMachineError | ThreadDeath fatal) {
				throw fatal;
			} catch (Throwable readFailure) {
				loaded = new PredatorVaultData();
				loaded.unreadableRoot = new CompoundTag();
				GreyGooRedux.LOGGER.error("[predator-vault] Loot data could not be loaded; "
						+ "vaults are locked and the file is preserved: " + path, readFailure);
			}
			// The instance is registered with storage and cached, so later calls return it without
			// reading the file again.
			storage.m_164855_(FILE, loaded);
			CACHE.put(storage, loaded);
			return loaded;
		}
	}

	@Override
	public void m_77760_(boolean dirty) {
		if (dirty) ++revision;
		super.m_77760_(dirty);
	}

	@Override
	public void m_77757_(File file) {
		save(file, PredatorVaultIO::write);
	}

	@FunctionalInterface
	interface CheckpointWriter {
		void write(Path path, CompoundTag tag) throws Exception;
	}

	void save(File file, CheckpointWriter writer) {
		if (unreadableRoot != null || !m_77764_()) return;
		// E.g. revision is 5 here; if an inventory marks the data dirty during the write it
		// becomes 6, and the flag stays set.
		long dirtyEpoch = revision;
		try {
			writer.write(file.toPath(), m_7176_(new CompoundTag()));
			// Changes made while writing keep the data dirty for the next save.
			if (revision == dirtyEpoch) m_77760_(false);
			saveFailureLogged = false;
		} catch (VirtualMachineError | ThreadDeath fatal) {
			throw fatal;
		} catch (Throwable saveFailure) {
			if (!saveFailureLogged) {
				saveFailureLogged = true;
				GreyGooRedux.LOGGER.error("[predator-vault] Loot save failed; changes remain dirty for retry: " + file,
						saveFailure);
			}
		}
	}

	public VaultInventory inventory(UUID owner) {
		Objects.requireNonNull(owner);
		VaultInventory inv = inventories.get(owner);
		if (inv != null) return inv;
		// Locked data hands out locked inventories and does not mark itself dirty; either kind is
		// cached for the owner.
		VaultInventory created = unreadableRoot == null
				? new VaultInventory(owner, this::m_77762_)
				: VaultInventory.locked(owner, this::m_77762_);
		inventories.put(owner, created);
		if (unreadableRoot == null) m_77762_();
		return created;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		if (unreadableRoot != null) return unreadableRoot.m_6426_();
		ListTag owners = new ListTag();
		inventories.forEach((owner, inv) -> {
			// Locked owners also sit in inventories, so they are skipped here to avoid writing
			// them twice; their raw entries are added below.
			if (lockedOwners.containsKey(owner)) return;
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("Owner", owner);
			entry.m_128365_("Inventory", inv.save(new CompoundTag()));
			owners.add(entry);
		});
		// Output order: readable owners, then entries without an owner, then the raw entries of
		// locked owners.
		for (CompoundTag entry : preservedOwners) owners.add(entry.m_6426_());
		for (List<CompoundTag> entries : lockedOwners.values())
			for (CompoundTag entry : entries) owners.add(entry.m_6426_());
		tag.m_128405_("Version", 1);
		tag.m_128365_("Owners", owners);
		return tag;
	}

	public static PredatorVaultData load(CompoundTag tag) {
		PredatorVaultData data = new PredatorVaultData();
		// Version must be an int tag equal to 1, and Owners a list of compounds (NBT type 10); an
		// empty list is accepted whatever its element type.
		if (!tag.m_128425_("Version", 3)
				|| tag.m_128451_("Version") != 1
				|| !(tag.m_128423_("Owners") instanceof ListTag list)
				|| !(list.m_7264_() == 10 || list.isEmpty())) {
			data.unreadableRoot = tag.m_6426_();
			return data;
		}
		ListTag owners = tag.m_128437_("Owners", 10);
		Map<UUID, List<CompoundTag>> groups = new LinkedHashMap<>();
		for (int i = 0; i < owners.size(); i++) {
			CompoundTag entry = owners.m_128728_(i);
			if (!entry.m_128403_("Owner")) {
				data.preservedOwners.add(entry.m_6426_());
				continue;
			}
			// Grouping by UUID exposes duplicates: two entries with the same owner make a list of
			// 2 and lock that owner.
			groups.computeIfAbsent(entry.m_128342_("Owner"), ignored -> new ArrayList<>()).add(entry.m_6426_());
		}
		groups.forEach((owner, entries) -> {
			// Only an owner with exactly one entry holding a compound Inventory loads normally.
			if (entries.size() != 1 || !entries.get(0).m_128425_("Inventory", 10)) {
				data.lockedOwners.put(owner, entries);
				data.inventories.put(owner, VaultInventory.locked(owner, data::m_77762_));
				return;
			}
			data.inventories.put(owner, VaultInventory.load(owner,
					entries.get(0).m_128469_("Inventory"), data::m_77762_));
		});
		return data;
	}
}
