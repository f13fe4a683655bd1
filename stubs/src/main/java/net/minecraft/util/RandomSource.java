// Stand-in for the host interface net.minecraft.util.RandomSource: holds only what this mod calls.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource m_216327_() {
        return new SeededRandom(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().getId());
    }

    static RandomSource m_216335_(long seed) {
        return new SeededRandom(seed);
    }

    void m_188584_(long seed);

    int m_188503_(int bound);

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();
}
