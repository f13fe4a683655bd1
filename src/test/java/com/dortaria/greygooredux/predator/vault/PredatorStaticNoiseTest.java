/*
 * Tests PredatorStaticNoise. frame turns a tick count and partial tick into a frame number. rgba
 * gives an opaque grey texel for a frame and an in-range x and y.
 */
package com.dortaria.greygooredux.predator.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Jobs 24 to 26 (the doorway's and vault's static texture): its clock and its texels. */
class PredatorStaticNoiseTest {
    @Test
    void frameAdvancesThreeTimesPerTickAndIgnoresBadPartialTicks() {
        // Three frames per tick: 10 ticks give 30, and a partial tick of 0.5 adds floor(1.5) = 1
        // for 31. A partial of 7 is clamped to 1, giving 33.
        assertEquals(31L, PredatorStaticNoise.frame(10, 0.5F));
        assertEquals(33L, PredatorStaticNoise.frame(10, 7.0F), "the partial tick is clamped to 1");
        assertEquals(30L, PredatorStaticNoise.frame(10, -2.0F));
        assertEquals(30L, PredatorStaticNoise.frame(10, Float.NaN));
        // Infinity is treated like NaN and the negative value, adding nothing, rather than being
        // clamped to 1.
        assertEquals(30L, PredatorStaticNoise.frame(10, Float.POSITIVE_INFINITY));
    }

    @Test
    void texelsAreOpaqueGreyPairsWithTheOddOneInverted() {
        // In each pair along x, the even texel's grey g repeats in all three colour bytes with
        // alpha FF. The odd texel holds 255 - g.
        for (long frame = 0; frame < 4; frame++) {
            for (int x = 0; x < PredatorStaticNoise.SIDE; x += 2) {
                int even = PredatorStaticNoise.rgba(frame, x, 5);
                int odd = PredatorStaticNoise.rgba(frame, x + 1, 5);
                int grey = even & 0xFF;
                assertEquals(0xFF000000 | grey * 0x010101, even);
                assertEquals(0xFF000000 | (255 - grey) * 0x010101, odd);
            }
        }
        assertNotEquals(PredatorStaticNoise.rgba(0, 0, 0), PredatorStaticNoise.rgba(1, 0, 0));
        // x 64 lies outside the texture, and so does a negative y.
        assertThrows(IllegalArgumentException.class, () -> PredatorStaticNoise.rgba(0, 64, 0));
        assertThrows(IllegalArgumentException.class, () -> PredatorStaticNoise.rgba(0, 0, -1));
    }
}
