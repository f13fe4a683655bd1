package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.entity.AetherialSwarmEntity;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Swarm cubes give off a tiny amber emission. A rotating selection picks one cube per sampled tick (a second, opposite
 * one at the "all" particle setting), each cube slot fires at most once per swarm tick, and at most 24 emissions are
 * spent per game tick. Swarms beyond 64 blocks emit nothing.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AetherialSparkles {
	/**
	 * Weak keys let per-swarm state go once a swarm is no longer referenced elsewhere; logout
	 * clears it in any case.
	 */
	private static final WeakHashMap<AetherialSwarmEntity, Emission> SEEN = new WeakHashMap<>();
	/**
	 * Starts below any real game time, so the first call always resets the shared budget.
	 */
	private static long budgetTick = Long.MIN_VALUE;
	private static int emitted;

	private static final class Emission {
		/**
		 * Sentinel that never equals a real tick, so the first sample for a swarm clears the mask.
		 */
		int tick = Integer.MIN_VALUE;
		int mask;
	}

	private AetherialSparkles() {
	}

	/**
	 * Offers cube {@code cube} of {@code count} at the given position as an emission point.
	 */
	public static void sample(AetherialSwarmEntity swarm, int cube, int count, double x, double y, double z) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.f_91073_ != swarm.m_9236_() || minecraft.f_91074_ == null
				|| count < 1 || swarm.m_20280_(minecraft.f_91074_) > 64.0 * 64.0) {
			return;
		}
		ParticleStatus setting = minecraft.f_91066_.m_231929_().m_231551_();
		int interval = setting == ParticleStatus.MINIMAL ? 32 : setting == ParticleStatus.DECREASED ? 16 : 8;
		// Staggers swarms, so each samples only when f_19797_ matches its m_19879_() modulo
		// interval. With interval 8 and id 13 the matching values are 5, 13, 21 and so on.
		// floorMod keeps negative values in 0..interval-1.
		if (Math.floorMod(swarm.f_19797_, interval) != Math.floorMod(swarm.m_19879_(), interval)) {
			return;
		}
		// Example: f_19797_ 43, interval 8, id 3, count 5 gives 43/8 = 5, then 5*17+3 = 88, and 88
		// mod 5 = 3.
		int selected = Math.floorMod(swarm.f_19797_ / interval * 17 + swarm.m_19879_(), count);
		// The second pick sits half the cubes away: count 5 with selected 3 gives (3+2)%5 = 0.
		// With count 1 both picks are cube 0, so only bit 1 ever fires.
		int bit = cube == selected ? 1 : setting == ParticleStatus.ALL && cube == ((selected + count / 2) % count) ? 2 : 0;
		if (bit == 0) {
			return;
		}
		long tick = minecraft.f_91073_.m_46467_();
		// The budget is keyed to the level's game time and shared by every swarm.
		if (budgetTick != tick) {
			budgetTick = tick;
			emitted = 0;
		}
		if (emitted >= 24) {
			return;
		}
		Emission seen = SEEN.computeIfAbsent(swarm, ignored -> new Emission());
		// The mask resets when f_19797_ changes, so each bit fires at most once per value however
		// often sample is called.
		if (seen.tick != swarm.f_19797_) {
			seen.tick = swarm.f_19797_;
			seen.mask = 0;
		}
		if ((seen.mask & bit) != 0) {
			return;
		}
		// The bit is set before the position checks, so a rejected position still uses up that
		// slot for this tick.
		seen.mask |= bit;
		BlockPos at = BlockPos.m_274561_(x, y, z);
		if (!minecraft.f_91073_.m_46805_(at) || !minecraft.f_91073_.m_8055_(at).m_60812_(minecraft.f_91073_, at).m_83281_()) {
			return;
		}
		Particle particle = minecraft.f_91061_.m_107370_(ParticleTypes.f_175827_, x, y + 0.08, z, 0, 0, 0);
		if (particle == null) {
			return;
		}
		particle.m_107253_(1.0F, 0.77F + minecraft.f_91073_.f_46441_.m_188501_() * 0.12F, 0.26F);
		particle.m_107257_(12 + minecraft.f_91073_.f_46441_.m_188503_(7));
		particle.m_6569_(0.38F);
		particle.m_172260_(0, 0.006, 0);
		// Only particles that were actually created count toward the 24.
		emitted++;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// A new session starts with no per-swarm state and a fresh budget.
		SEEN.clear();
		budgetTick = Long.MIN_VALUE;
		emitted = 0;
	}
}
