/*
 * Watches living tick events for live PredatorEyeEntity instances in the player's current client
 * level. It records each eye's position in a weak map on every tick, resets a spend budget when
 * game time changes, then spawns sparkles only on sampled ticks. The sample rate is every 2, 4 or
 * 8 ticks by particle setting, staggered by entity id. It spawns 3 sparkles at the ALL setting,
 * otherwise 1. When the eye moved a plausible, clear distance, sparkles after the first are spread
 * along that path. Logout clears all state.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.predator.PredatorNavigation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Red sparkles around living predator eyes on the client. The eye's position from its previous tick is remembered so
 * that, when it moved along a clear path, extra sparkles are spread along that trail. At most 64 sparkles are spent per
 * game tick, and eyes beyond 64 blocks emit nothing.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PredatorSparkles {
	/**
	 * Weak keys, so an entry does not keep an eye in memory once nothing else refers to it.
	 */
	private static final Map<PredatorEyeEntity, Vec3> PREVIOUS = new WeakHashMap<>();
	private static long budgetTick = Long.MIN_VALUE;
	private static int emitted;

	private PredatorSparkles() {
	}

	@SubscribeEvent
	public static void tick(LivingEvent.LivingTickEvent event) {
		if (!(event.getEntity() instanceof PredatorEyeEntity eye) || !eye.m_9236_().f_46443_ || !eye.m_6084_()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ != eye.m_9236_() || minecraft.f_91074_ == null) {
			return;
		}
		Vec3 here = eye.m_20182_();
		// Stored before the throttle checks, so before is always the position from the eye's
		// previous processed tick, even on ticks that emit nothing.
		Vec3 before = PREVIOUS.put(eye, here);
		long now = minecraft.f_91073_.m_46467_();
		// The budget is shared by all eyes processed at the same game time.
		if (budgetTick != now) {
			budgetTick = now;
			emitted = 0;
		}
		ParticleStatus setting = minecraft.f_91066_.m_231929_().m_231551_();
		int interval = setting == ParticleStatus.MINIMAL ? 8 : setting == ParticleStatus.DECREASED ? 4 : 2;
		// The stagger spreads eyes over ticks: with interval 4 and id 10, floorMod gives 2, so
		// that eye emits on ticks 2, 6, 10 and so on.
		if (eye.f_19797_ % interval != Math.floorMod(eye.m_19879_(), interval)
				|| eye.m_20280_(minecraft.f_91074_) > 64.0 * 64.0 || emitted >= 64) {
			return;
		}
		RandomSource random = minecraft.f_91073_.f_46441_;
		int count = setting == ParticleStatus.ALL ? 3 : 1;
		// These compare squared distances, so a trail needs movement between 0.1 and 8 blocks plus
		// a passing clearSweep.
		boolean trail = before != null && here.m_82557_(before) > 0.01 && here.m_82557_(before) < 64.0
				&& PredatorNavigation.clearSweep(minecraft.f_91073_, eye, before, here);
		// The loop also stops mid-burst once the shared budget reaches 64.
		for (int i = 0; i < count && emitted < 64; i++) {
			// The first sparkle always uses the current position; later ones pick a random point
			// along the segment from before to here.
			Vec3 center = trail && i > 0 ? before.m_165921_(here, random.m_188500_()) : here;
			double angle = random.m_188500_() * Math.PI * 2.0;
			double radius = 0.45 + random.m_188500_() * 0.30;
			// The horizontal ring radius is 0.45 to 0.75, and the height is 0.45 plus or minus
			// 0.425, giving about 0.025 to 0.875 above center.
			Vec3 at = center.m_82520_(Math.cos(angle) * radius,
					0.45F + (random.m_188500_() - 0.5) * 0.85, Math.sin(angle) * radius);
			BlockPos cell = BlockPos.m_274446_(at);
			// Rejected points skip to the next iteration without using any budget.
			if (!minecraft.f_91073_.m_46805_(cell)
					|| !minecraft.f_91073_.m_8055_(cell).m_60812_(minecraft.f_91073_, cell).m_83281_()) {
				continue;
			}
			Particle particle = minecraft.f_91061_.m_107370_(ParticleTypes.f_175827_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
			if (particle == null) {
				continue;
			}
			particle.m_107253_(0.95f + random.m_188501_() * 0.05f, 0.025f + random.m_188501_() * 0.025f,
					0.075f + random.m_188501_() * 0.075f);
			// Each sparkle drifts slowly outward along its own angle and rises slightly.
			particle.m_172260_(Math.cos(angle) * 0.005, 0.004, Math.sin(angle) * 0.005);
			particle.m_107257_(14 + random.m_188503_(9));
			particle.m_6569_(0.6f);
			emitted++;
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Setting budgetTick to Long.MIN_VALUE makes the next tick reset the budget, whatever the
		// game time is.
		PREVIOUS.clear();
		budgetTick = Long.MIN_VALUE;
		emitted = 0;
	}
}
