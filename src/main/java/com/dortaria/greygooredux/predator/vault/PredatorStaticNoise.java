package com.dortaria.greygooredux.predator.vault;

/** Deterministic static-noise texture generator. */
public final class PredatorStaticNoise {
	public static final int SIDE = 64;

	private PredatorStaticNoise() {}

	/** Three samples per game tick. Non-finite render input cannot skip the clock forward. */
	public static long frame(long ticks, float partialTick) {
		// The partial tick is clamped to 0..1, and NaN or infinity counts as 0.
		float partial = Float.isFinite(partialTick) ? Math.max(0.0F, Math.min(1.0F, partialTick)) : 0.0F;
		// Example: tick 10 with partial 0.5 gives floor(31.5) = 31.
		return (long) Math.floor((ticks + (double) partial) * 3.0D);
	}

	/** Stateless hash of frame and texel, so texels can be computed in any order. */
	public static int rgba(long frame, int x, int y) {
		if (x < 0 || y < 0 || x >= SIDE || y >= SIDE) throw new IllegalArgumentException("Static sample outside texture");
		// x/2 makes texel pairs share one hash; 32*y + x/2 gives each pair a distinct key from 0
		// to 2047.
		long seed = frame * -7046029254386353131L + (x / 2 + (long) y * SIDE / 2) * -4658895280553007687L;
		seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
		seed = (seed ^ (seed >>> 27)) * -7723592293110705685L;
		seed ^= seed >>> 31;
		int value = (int) (seed >>> 56);
		// The odd texel of each pair takes the inverted grey.
		if ((x & 1) != 0) value = 255 - value;
		// The same byte in red, green and blue, with full alpha.
		return 0xFF000000 | value * 0x010101;
	}
}
