/*
 * On every chunk load in the vault dimension, rewrites that chunk's biome entries matching
 * Biomes.f_48173_ to the registry's NEGATIVE_SPACE biome. load filters the event to server levels
 * of that dimension, looks up the replacement holder and passes the chunk, holder and the chunk
 * source's sampler to migrate. migrate first checks the sections and returns false without
 * touching a chunk that has no matching entry. Otherwise it snapshots every biome cell, fills the
 * chunk back from that snapshot and calls m_8092_(true).
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PredatorVaultBiomes {

	/**
	 * Flipped by compareAndSet, so only the first failure is logged; later failures are silent and
	 * the chunk is attempted again whenever it loads again.
	 */
	private static final AtomicBoolean WARNED = new AtomicBoolean();

	private PredatorVaultBiomes() {}

	@SubscribeEvent
	public static void load(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !level.m_46472_().equals(PredatorVaultRegistry.DIMENSION)) return;
		try {
			var biome = level.m_9598_().m_175515_(Registries.f_256952_)
					.m_246971_(PredatorVaultRegistry.NEGATIVE_SPACE);
			migrate(event.getChunk(), biome, level.m_7726_().m_214994_().m_224579_());
		} catch (VirtualMachineError | ThreadDeath fatal) {
			throw fatal;
		} catch (Throwable primary) {
			if (WARNED.compareAndSet(false, true))
				GreyGooRedux.LOGGER.warn("[predator] biome name migration deferred until next chunk load", primary);
		}
	}

	/**
	 * Replaces every void biome entry in the chunk with the given biome,
	 * leaving all other biome entries untouched.
	 */
	static boolean migrate(ChunkAccess chunk, Holder<Biome> biome, Climate.Sampler sampler) {
		boolean legacy = false;
		for (LevelChunkSection section : chunk.m_7103_()) {
			if (section.m_187996_().m_63109_(value -> value.m_203565_(Biomes.f_48173_))) {
				legacy = true;
				break;
			}
		}
		if (!legacy) return false;
		// Shifting by 2 turns block coordinates into 4-block biome cells, e.g. heights -64 and 320
		// give -16 and 80, so 96 layers.
		int bottom = chunk.m_141937_() >> 2;
		int top = chunk.m_151558_() >> 2;
		int minX = chunk.m_7697_().m_45604_() >> 2;
		int minZ = chunk.m_7697_().m_45605_() >> 2;
		// Each layer holds 4x4 cells, so 96 layers need 1536 entries.
		List<Holder<Biome>> replacements = new ArrayList<>((top - bottom) * 16);
		// The whole snapshot is built before writing, so the resolver below reads pre-migration
		// values rather than cells it has already replaced.
		for (int y = bottom; y < top; y++) {
			for (int z = 0; z < 4; z++) {
				for (int x = 0; x < 4; x++) {
					Holder<Biome> current = chunk.m_203495_(minX + x, y, minZ + z);
					replacements.add(current.m_203565_(Biomes.f_48173_) ? biome : current);
				}
			}
		}
		chunk.m_183442_((x, y, z, climate) ->
				replacements.get((y - bottom) * 16 + (z & 3) * 4 + (x & 3)), sampler);
		chunk.m_8092_(true);
		return true;
	}
}
