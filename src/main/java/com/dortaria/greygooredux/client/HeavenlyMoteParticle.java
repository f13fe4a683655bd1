/*
 * Client particle for the Sanctuary's falling motes. The constructor draws a random sway phase, a
 * constant horizontal drift and a per-tick fall. The tick step moves the mote by drift plus a
 * small sine/cosine sway. It removes the mote when its counter reaches the drawn limit, the client
 * level changes, there is no camera entity, the mote is over 48 blocks away, or an open-sky test
 * fails. After moving, the collision flag is checked, then opacity is recomputed from
 * HeavenlyMotePattern. All motes share one ParticleGroup.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.sanctuary.HeavenlyMotePattern;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;

/**
 * The Sanctuary's slowly falling motes. Each one drifts with a small swaying offset and sinks at a fixed rate chosen
 * at creation; it is removed once it leaves open sky, collides, or gets too far from the camera.
 */
public final class HeavenlyMoteParticle extends TextureSheetParticle {
	/**
	 * Static, so every mote counts against the same group built with 360.
	 */
	private static final ParticleGroup GROUP = new ParticleGroup(360);
	private final double phase;
	private final double driftX;
	private final double driftZ;
	private final double fall;

	private HeavenlyMoteParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
		super(level, x, y, z);
		// The tick limit comes from HeavenlyMotePattern.lifetime, given a random value from 0 to
		// 60.
		this.f_107225_ = HeavenlyMotePattern.lifetime(this.f_107223_.m_188503_(61));
		this.phase = this.f_107223_.m_188500_() * Math.PI * 2.0;
		// Each drift component lies in [-0.002, 0.002) blocks per tick.
		this.driftX = (this.f_107223_.m_188500_() - 0.5) * 0.004;
		this.driftZ = (this.f_107223_.m_188500_() - 0.5) * 0.004;
		// The fall speed lies between 0.012 and 0.025 blocks per tick.
		this.fall = 0.012 + this.f_107223_.m_188500_() * 0.013000000000000001;
		this.f_107663_ = 0.045F + this.f_107223_.m_188501_() * 0.05F;
		this.m_107250_(0.04F, 0.04F);
		this.f_107219_ = true;
		this.f_107227_ = 1;
		this.f_107228_ = 0.72F + this.f_107223_.m_188501_() * 0.16F;
		this.f_107229_ = 0.16F + this.f_107223_.m_188501_() * 0.14F;
		this.f_107230_ = 0;
		this.m_108335_(sprites);
	}

	@Override
	public void m_5989_() {
		this.f_107209_ = this.f_107212_;
		this.f_107210_ = this.f_107213_;
		this.f_107211_ = this.f_107214_;
		Minecraft minecraft = Minecraft.m_91087_();
		Entity watcher = minecraft.m_91288_();
		if (++this.f_107224_ >= this.f_107225_
				|| minecraft.f_91073_ != this.f_107208_
				|| watcher == null
				|| watcher.m_20275_(this.f_107212_, this.f_107213_, this.f_107214_) > 48.0 * 48.0) {
			this.m_107274_();
			return;
		}
		// The sway has amplitude 0.002 and uses different frequencies on x (0.04) and z (0.035),
		// so the two axes drift out of step instead of tracing a fixed circle.
		double dx = this.driftX + Math.sin(this.f_107224_ * 0.04 + this.phase) * 0.002;
		double dz = this.driftZ + Math.cos(this.f_107224_ * 0.035 + this.phase) * 0.002;
		BlockPos cell = BlockPos.m_274561_(this.f_107212_, this.f_107213_, this.f_107214_);
		// Both the current cell and the cell the mote is about to enter are tested, so it is
		// removed before moving under cover rather than after.
		if (!HeavenlyMotePattern.openSky(this.f_107208_, cell)
				|| !HeavenlyMotePattern.openSky(this.f_107208_, BlockPos.m_274561_(this.f_107212_ + dx, this.f_107213_ - this.fall, this.f_107214_ + dz))) {
			this.m_107274_();
			return;
		}
		this.m_6257_(dx, -this.fall, dz);
		// This flag is read only after the move, so a blocked move removes the mote on the same
		// tick.
		if (this.f_107218_) {
			this.m_107274_();
			return;
		}
		this.f_107230_ = HeavenlyMotePattern.opacity(this.f_107224_, this.f_107225_, this.phase);
	}

	@Override
	public Optional<ParticleGroup> m_142654_() {
		return Optional.of(GROUP);
	}

	@Override
	protected int m_6355_(float partialTick) {
		return 15_728_880;
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	public static final class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
			// The velocity arguments are ignored; motion comes only from the mote's own drift and
			// fall.
			return new HeavenlyMoteParticle(level, x, y, z, this.sprites);
		}
	}
}
