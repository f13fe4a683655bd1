// Internal to the stand-in: the seeded generator behind RandomSource.create (a 48-bit linear congruential one).
package net.minecraft.util;

final class SeededRandom implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long INCREMENT = 0xBL;
    private static final long MASK = (1L << 48) - 1;

    private long seed;

    SeededRandom(long seed) {
        m_188584_(seed);
    }

    private int next(int bits) {
        seed = (seed * MULTIPLIER + INCREMENT) & MASK;
        return (int) (seed >> (48 - bits));
    }

    @Override
    public void m_188584_(long newSeed) {
        seed = (newSeed ^ MULTIPLIER) & MASK;
    }

    @Override
    public int m_188503_(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & -bound) == bound) {
            return (int) ((long) bound * next(31) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    public long m_188505_() {
        return ((long) next(32) << 32) + next(32);
    }

    @Override
    public boolean m_188499_() {
        return next(1) != 0;
    }

    @Override
    public float m_188501_() {
        return next(24) * 5.9604645E-8F;
    }

    @Override
    public double m_188500_() {
        return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
    }
}
