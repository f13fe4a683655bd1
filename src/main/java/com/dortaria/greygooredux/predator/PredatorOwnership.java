/*
 * Keeps, per owner id, the id of that owner's active Predator Eye (or null once it has collapsed),
 * plus a capped list of death sites that stay protected for a fixed time, and saves both with the
 * world. get obtains the single instance from the overworld's data storage under FILE, passing
 * load and the constructor as its factories. Callers pass the level's game time as now;
 * expireDeaths drops sites and lifts the collection pause once that time reaches their deadlines,
 * and nearDeath and collectionPaused answer queries against what remains.
 */
package com.dortaria.greygooredux.predator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/** Active Predator-owner state and short-lived death-site protection, persisted as overworld data. */
public final class PredatorOwnership extends SavedData {
	private static final String FILE = "greygooredux_predator_owners";
	private static final int MAX_DEATH_SITES = 256;
	/**
	 * 300 seconds at 20 ticks per second gives 6000 ticks, so a site protected at game time 1000
	 * lasts until 7000.
	 */
	private static final int DEATH_PROTECTION_TICKS = 300 * 20;

	/**
	 * A key with a null value marks an owner whose eye has collapsed; knows still returns true for
	 * it while eye returns null.
	 */
	private final Map<UUID, UUID> eyes = new HashMap<>();
	private final List<DeathSite> deaths = new ArrayList<>();
	/**
	 * Game time until which collection is paused; 0 means no pause.
	 */
	private long collectionPausedUntil;

	public static PredatorOwnership get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_()
				.m_164861_(PredatorOwnership::load, PredatorOwnership::new, FILE);
	}

	public static PredatorOwnership load(CompoundTag tag) {
		PredatorOwnership data = new PredatorOwnership();
		ListTag owners = tag.m_128437_("Owners", Tag.TAG_COMPOUND);
		for (int i = 0; i < owners.size(); i++) {
			CompoundTag entry = owners.m_128728_(i);
			if (entry.m_128403_("Owner")) {
				// Entries without Owner are skipped, and a missing Eye restores the collapsed null
				// state.
				data.eyes.put(entry.m_128342_("Owner"), entry.m_128403_("Eye") ? entry.m_128342_("Eye") : null);
			}
		}
		// Read before the sites so that overflow below can only lengthen the saved pause, through
		// max.
		data.collectionPausedUntil = tag.m_128454_("CollectionPausedUntil");
		ListTag deaths = tag.m_128437_("DeathSites", Tag.TAG_COMPOUND);
		for (int i = 0; i < deaths.size(); i++) {
			CompoundTag entry = deaths.m_128728_(i);
			long until = entry.m_128454_("Until");
			if (data.deaths.size() >= MAX_DEATH_SITES) {
				// Sites beyond the cap pause collection until they would have expired.
				data.collectionPausedUntil = Math.max(data.collectionPausedUntil, until);
			} else {
				data.deaths.add(new DeathSite(entry.m_128461_("Dimension"), entry.m_128459_("X"),
						entry.m_128459_("Y"), entry.m_128459_("Z"), until));
			}
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag owners = new ListTag();
		eyes.forEach((owner, eye) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("Owner", owner);
			if (eye != null) entry.m_128362_("Eye", eye);
			owners.add(entry);
		});
		tag.m_128365_("Owners", owners);
		ListTag sites = new ListTag();
		for (DeathSite site : deaths) {
			CompoundTag entry = new CompoundTag();
			entry.m_128359_("Dimension", site.dimension);
			entry.m_128347_("X", site.x);
			entry.m_128347_("Y", site.y);
			entry.m_128347_("Z", site.z);
			entry.m_128356_("Until", site.until);
			sites.add(entry);
		}
		tag.m_128365_("DeathSites", sites);
		tag.m_128356_("CollectionPausedUntil", collectionPausedUntil);
		return tag;
	}

	public boolean knows(UUID owner) {
		return eyes.containsKey(owner);
	}

	@Nullable
	public UUID eye(UUID owner) {
		return eyes.get(owner);
	}

	public void activate(UUID owner, UUID eye) {
		eyes.put(owner, eye);
		m_77762_();
	}

	public void collapse(UUID owner) {
		eyes.put(owner, null);
		m_77762_();
	}

	public void protectDeath(ServerLevel level, double x, double y, double z) {
		protectDeath(level.m_46472_().m_135782_().toString(), level.m_46467_(), x, y, z);
	}

	void protectDeath(String dimension, long now, double x, double y, double z) {
		expireDeaths(now);
		long until = now + DEATH_PROTECTION_TICKS;
		for (DeathSite site : deaths) {
			// Only an exact repeat is skipped. Because until is now plus a constant, a matching
			// deadline means the same spot was reported twice in one tick.
			if (site.until == until && site.dimension.equals(dimension) && site.x == x && site.y == y && site.z == z) {
				return;
			}
		}
		if (deaths.size() >= MAX_DEATH_SITES) {
			// Never evict existing sites; pause collection instead.
			collectionPausedUntil = Math.max(collectionPausedUntil, until);
		} else {
			deaths.add(new DeathSite(dimension, x, y, z, until));
		}
		m_77762_();
	}

	public void expireDeaths(long now) {
		// Deadlines at or before now are removed, so a site lasting until 7000 is gone when now is
		// 7000.
		if (deaths.removeIf(site -> site.until <= now)) m_77762_();
		// Resets the pause to 0 once it is reached, so collectionPaused reports false from then
		// on.
		if (collectionPausedUntil != 0L && collectionPausedUntil <= now) {
			collectionPausedUntil = 0L;
			m_77762_();
		}
	}

	public boolean collectionPaused(long now) {
		return collectionPausedUntil > now;
	}

	public boolean nearDeath(ServerLevel level, Entity drop) {
		return nearDeath(level.m_46472_().m_135782_().toString(), drop.m_20185_(), drop.m_20186_(), drop.m_20189_());
	}

	boolean nearDeath(String dimension, double x, double y, double z) {
		for (DeathSite site : deaths) {
			double dx = x - site.x, dy = y - site.y, dz = z - site.z;
			// Comparing the squared distance with 16 means within 4 blocks in the same dimension.
			// An offset of (2,2,2) gives 12 and counts; an offset of (3,3,0) gives 18 and does
			// not.
			if (site.dimension.equals(dimension) && dx * dx + dy * dy + dz * dz <= 16.0) return true;
		}
		return false;
	}

	private record DeathSite(String dimension, double x, double y, double z, long until) {
	}
}
