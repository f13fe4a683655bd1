package com.dortaria.greygooredux.goo;

import net.minecraft.util.RandomSource;

/** Conversion from a dimensionless per-tick probability to a server-tick delay. */
public final class GooScheduler {
    private GooScheduler() {}

    /** A geometric trial with success probability {@code p} per 1-tick trial. */
    public static int geometricDelay(RandomSource random, double probability) {
        // The floor keeps log1p(-p) away from zero, so a probability of zero or below still yields
        // a finite delay instead of dividing by zero.
        final double p = Math.max(1.0E-6D, Math.min(1.0D, probability));
        if (p >= 1.0D) return 1;
        final double u = Math.max(1.0E-12D, random.m_188500_());
        // Inverse of the geometric distribution's cumulative probability. For example, p = 0.5 and
        // u = 0.9 give ceil(ln 0.1 / ln 0.5) = ceil(3.32) = 4 ticks.
        return Math.max(1, (int) Math.ceil(Math.log1p(-u) / Math.log1p(-p)));
    }

    public static double fromDivisor(int divisor) {
        return 1.0D / Math.max(1, divisor);
    }
}
