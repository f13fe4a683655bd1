package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.sanctuary.HeavenlyMotePattern;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawns heavenly motes around the camera while in the Sanctuary, only at positions under open sky.
 *
 * <p>The open-sky query here is only the spawn-time prefilter. The particle re-tests its coordinates every tick of its
 * lifetime and is removed once it leaves open sky.</p>
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HeavenlyMotes {
	private static ClientLevel previous;
	private static long ticks;

	private HeavenlyMotes() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		// The reset runs before the null checks, so leaving to no level also restarts the count.
		if (minecraft.f_91073_ != previous) {
			previous = minecraft.f_91073_;
			ticks = 0;
		}
		if (minecraft.f_91073_ == null
				|| minecraft.f_91074_ == null
				|| minecraft.m_91104_()
				|| !minecraft.f_91073_.m_46472_().equals(PocketRealmPolicy.SANCTUARY)) {
			return;
		}
		Entity camera = minecraft.m_91288_();
		if (camera == null) {
			return;
		}
		double x = camera.m_20185_();
		double y = camera.m_20188_();
		double z = camera.m_20189_();
		// Non-finite camera coordinates would give meaningless spawn positions, so the tick is
		// skipped.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
			return;
		}
		ParticleStatus setting = minecraft.f_91066_.m_231929_().m_231551_();
		// 0 for all, 1 for decreased, 2 for anything else.
		int preference = setting == ParticleStatus.ALL ? 0 : setting == ParticleStatus.DECREASED ? 1 : 2;
		// ticks advances only on ticks that get this far, so paused ticks are not counted.
		int attempts = HeavenlyMotePattern.attempts(preference, ticks++);
		RandomSource random = minecraft.f_91073_.f_46441_;
		for (int i = 0; i < attempts; i++) {
			double angle = random.m_188500_() * Math.PI * 2.0;
			// Uniform over the ring between 3 and 24 blocks from the camera.
			double radius = Math.sqrt(9.0 + random.m_188500_() * (24.0 * 24.0 - 9.0));
			// The squared radius is uniform in 9..576. A draw of 0.5 gives sqrt(292.5), about 17.1
			// blocks.
			double px = x + Math.cos(angle) * radius;
			double py = y + HeavenlyMotePattern.offsetY(random.m_188500_());
			double pz = z + Math.sin(angle) * radius;
			BlockPos cell = BlockPos.m_274561_(px, py, pz);
			// Cells that fail here get no particle, so the attempt is simply lost.
			if (HeavenlyMotePattern.openSky(minecraft.f_91073_, cell)) {
				minecraft.f_91061_.m_107370_(SanctuaryRegistry.HEAVENLY_MOTE.get(), px, py, pz, 0.0, 0.0, 0.0);
			}
		}
	}
}
