/*
 * Pure rules for the ambient mote particles: how many spawn attempts to make per tick, how long a
 * mote lives, how its opacity fades, how far up or down it starts, and whether a cell has open sky
 * above it.
 */
package com.dortaria.greygooredux.sanctuary;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/** Pure rules for the ambient heavenly mote effect. */
public final class HeavenlyMotePattern {
    public static final int MIN_LIFE = 60, MAX_LIFE = 120, MAX_PARTICLES = 360;
    public static final double RADIUS = 24.0D, MIN_FALL = 0.012D, MAX_FALL = 0.025D;

    private HeavenlyMotePattern() {}

    public static boolean openSky(Level level, BlockPos cell) {
        return level.m_46805_(cell) && level.m_8055_(cell).m_60795_()
                && cell.m_123342_() >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING, cell.m_123341_(), cell.m_123343_())
                && level.m_45527_(cell);
    }

    /**
     * Quality 0 gives 3 attempts every tick and quality 1 gives 1. Any other value gives 1 attempt
     * on every fourth tick.
     */
    public static int attempts(int quality, long tick) { return quality == 0 ? 3
            : quality == 1 ? 1 : Math.floorMod(tick, 4) == 0 ? 1 : 0; }
    /**
     * Maps any integer into 60 to 120. For example, -1 gives floorMod(-1, 61) = 60, so the
     * lifetime is 120.
     */
    public static int lifetime(int variation) { return MIN_LIFE + Math.floorMod(variation, MAX_LIFE - MIN_LIFE + 1); }
    public static float opacity(int age, int lifetime, double phase) {
        if (age <= 0 || age >= lifetime || lifetime <= 0) return 0.0F;
        // Fades in over the first 12 ticks and out over the last 20. For example, age 6 of 100
        // gives a gate of 0.5. A sine flicker between 0.78 and 1.0 then scales a peak of 0.68.
        double gate = Math.min(1.0D, Math.min(age / 12.0D, (lifetime - age) / 20.0D));
        return (float) (0.68D * gate * (0.78D + 0.22D * Math.sin(age * 0.12D + phase)));
    }
    /**
     * A sample of 0 gives -6 and a sample of 1 gives 18.
     */
    public static double offsetY(double sample) { return -6.0D + sample * 24.0D; }
}
