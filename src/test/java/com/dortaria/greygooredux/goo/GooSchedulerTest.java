package com.dortaria.greygooredux.goo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;

/** Jobs 5 to 8: the delays between goo actions (GooScheduler) follow each goo's per-tick chance. */
class GooSchedulerTest {
    @Test
    void delayIsTheGeometricInverseOfTheDrawAndClampsItsChance() {
        assertEquals(4, GooScheduler.geometricDelay(draw(0.9), 0.5), "ceil(ln 0.1 / ln 0.5)");
        assertEquals(1, GooScheduler.geometricDelay(draw(0.0), 0.05), "never less than one tick");
        assertEquals(1, GooScheduler.geometricDelay(draw(0.999), 1.0), "a certain action comes next tick");
        // A chance of zero or below is read as one in a million: a long but finite wait.
        assertEquals(693147, GooScheduler.geometricDelay(draw(0.5), 0.0));
    }

    @Test
    void divisorGivesTheChanceAndTheDelaysAverageTheDivisor() {
        assertEquals(0.05, GooScheduler.fromDivisor(20), 1e-12);
        assertEquals(1.0, GooScheduler.fromDivisor(0), 1e-12, "a divisor below one acts every tick");
        RandomSource random = RandomSource.m_216335_(42L);
        long total = 0;
        int samples = 20000;
        for (int i = 0; i < samples; i++) total += GooScheduler.geometricDelay(random, GooScheduler.fromDivisor(20));
        assertEquals(20.0, (double) total / samples, 1.0, "mean wait = 1 / chance");
    }

    /** A random source whose every draw is {@code u}. */
    private static RandomSource draw(double u) {
        return (RandomSource) Proxy.newProxyInstance(RandomSource.class.getClassLoader(),
                new Class<?>[] {RandomSource.class}, (proxy, method, args) -> u);
    }
}
