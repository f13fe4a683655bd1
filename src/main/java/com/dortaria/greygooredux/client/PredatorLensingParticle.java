/*
 * A particle whose position is recomputed every tick from its normalized age t = counter / limit
 * through orbit(), as an offset from the spawn point stored as the center. The constructor picks a
 * random start angle, a radius of 0.35 to 0.7, a side of plus or minus 1 and a limit of 28 to 47
 * ticks. The provider's first velocity argument chooses the plane. Alpha rises over the first
 * sixth of life and falls over the last quarter, peaking at 0.65.
 */
package com.dortaria.greygooredux.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

/**
 * A particle that spirals in toward its spawn point. The position is a pure function of normalized age, so it never
 * depends on velocity or accumulated movement.
 */
public final class PredatorLensingParticle extends TextureSheetParticle {
	private final double centerX;
	private final double centerY;
	private final double centerZ;
	private final double angle;
	private final double radius;
	private final double side;
	private final boolean axisX;

	private PredatorLensingParticle(ClientLevel level, double x, double y, double z, boolean axisX, SpriteSet sprites) {
		super(level, x, y, z);
		this.centerX = x;
		this.centerY = y;
		this.centerZ = z;
		this.axisX = axisX;
		this.angle = this.f_107223_.m_188500_() * Math.PI * 2;
		this.radius = 0.35 + this.f_107223_.m_188500_() * 0.35;
		this.side = this.f_107223_.m_188499_() ? 1 : -1;
		this.f_107225_ = 28 + this.f_107223_.m_188503_(20);
		this.f_107663_ = 0.035f + this.f_107223_.m_188501_() * 0.025f;
		this.f_107219_ = false;
		this.f_107227_ = 0.7f;
		this.f_107228_ = 0.025f;
		this.f_107229_ = 0.08f;
		this.f_107230_ = 0;
		this.m_108335_(sprites);
		// The particle is placed at its t = 0 orbit point, and the previous-position fields are
		// set to match, so its first frame starts on the ring rather than at the center.
		this.updatePosition(0.0);
		this.f_107209_ = this.f_107212_;
		this.f_107210_ = this.f_107213_;
		this.f_107211_ = this.f_107214_;
	}

	private void updatePosition(double t) {
		Vec3 offset = orbit(t, this.angle, this.radius, this.side, this.axisX);
		this.m_107264_(
				this.centerX + offset.f_82479_,
				this.centerY + offset.f_82480_,
				this.centerZ + offset.f_82481_);
	}

	/**
	 * Worked values for radius r and side s: at t = 0, remaining is 1, so the ring point is r away
	 * at the start angle and depth is s*0.33. At t = 0.5 the ring shrinks to r/2, turned by 2.5
	 * radians, and depth is s*0.15. At t = 1 the ring collapses and depth is s*0.09. With axisX
	 * the ring lies in x-y with depth on z; otherwise u goes to z and depth to x.
	 */
	static Vec3 orbit(double t, double angle, double radius, double side, boolean axisX) {
		// The ring spins while shrinking to the center; the depth offset to one side shrinks toward a small
		// residual as the particle ages.
		double remaining = Math.max(0.0, 1.0 - t);
		double turn = angle + t * 5.0;
		double u = Math.cos(turn) * radius * remaining;
		double v = Math.sin(turn) * radius * remaining;
		double depth = side * (0.09 + 0.24 * remaining * remaining);
		return axisX ? new Vec3(u, v, depth) : new Vec3(depth, v, u);
	}

	@Override public void m_5989_() {
		this.f_107209_ = this.f_107212_;
		this.f_107210_ = this.f_107213_;
		this.f_107211_ = this.f_107214_;
		// The counter is raised before the check, so t passed to orbit() always stays below 1.
		if (++this.f_107224_ >= this.f_107225_) {
			this.m_107274_();
			return;
		}
		double t = (double)this.f_107224_ / this.f_107225_;
		this.updatePosition(t);
		// At t = 0.1 this gives 0.65*0.6*1 = 0.39; at t = 0.5 it gives 0.65; at t = 0.9 it gives
		// 0.65*1*0.4 = 0.26.
		this.f_107230_ = (float)(0.65 * Math.min(1.0, t * 6.0) * Math.min(1.0, (1.0 - t) * 4.0));
	}

	@Override protected int m_6355_(float partialTick) {
		return 0xd000d0;
	}

	@Override public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	public static final class Provider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;
		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}
		@Override public Particle m_6966_(SimpleParticleType type, ClientLevel level,
				double x, double y, double z, double axis, double ignoredY, double ignoredZ) {
			// A value above 0.5 selects the x-axis layout; the other two velocity arguments are
			// ignored.
			return new PredatorLensingParticle(level, x, y, z, axis > 0.5, this.sprites);
		}
	}
}
