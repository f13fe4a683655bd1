// Stand-in for the host interface net.minecraft.util.RandomSource: holds only what this mod calls.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource m_216327_() {
        return new SeededRandom(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId());
    }

    static RandomSource m_216335_(long seed) {
        return new SeededRandom(seed);
    }

    static RandomSource m_216343_() {
        return m_216327_();
    }

    RandomSource m_213769_();

    void m_188584_(long seed);

    int m_188502_();

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    double m_188583_();

    default int m_216339_(int min, int maxInclusive) {
        return m_188503_(maxInclusive - min + 1) + min;
    }

    default int m_216332_(int min, int maxExclusive) {
        if (min >= maxExclusive) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return min + m_188503_(maxExclusive - min);
    }

    default double m_216328_(double center, double spread) {
        return center + spread * (m_188500_() - m_188500_());
    }

    default void m_190110_(int count) {
        for (int i = 0; i < count; i++) {
            m_188502_();
        }
    }
}
