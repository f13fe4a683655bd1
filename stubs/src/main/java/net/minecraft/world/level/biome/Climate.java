// Stand-in for the host class net.minecraft.world.level.biome.Climate: holds only what this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    private Climate() {
    }

    /** Climate at a point, each value quantized by 10000: temperature, humidity, continentalness, erosion, depth, weirdness. */
    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_, long f_187008_) {
    }

    /**
     * The game's point holds a range per value plus an offset; here each is one number.
     */
    public record ParameterPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    /** Climate sampler over a seeded smooth noise per climate value. */
    public static class Sampler {
        private final long seed;
        private final int seaLevel;

        public Sampler(long seed, int seaLevel) {
            this.seed = seed;
            this.seaLevel = seaLevel;
        }

        /** x, y, z in quart (block / 4) coordinates, as the game's biome lookups pass them. */
        public TargetPoint m_183445_(int x, int y, int z) {
            double bx = x * 4.0;
            double bz = z * 4.0;
            long temperature = (long) (ValueNoise.sample(seed + 11, bx / 512.0, bz / 512.0) * 10000);
            long humidity = (long) (ValueNoise.sample(seed + 23, bx / 512.0, bz / 512.0) * 10000);
            long continentalness = (long) (ValueNoise.sample(seed + 37, bx / 768.0, bz / 768.0) * 10000);
            long erosion = (long) (ValueNoise.sample(seed + 41, bx / 384.0, bz / 384.0) * 10000);
            long weirdness = (long) (ValueNoise.sample(seed + 53, bx / 256.0, bz / 256.0) * 10000);
            long depth = (long) ((seaLevel - y * 4.0) / 128.0 * 10000) + (long) (ValueNoise.sample(seed + 67, bx / 64.0, bz / 64.0) * 1000);
            return new TargetPoint(temperature, humidity, continentalness, erosion, depth, weirdness);
        }
    }

    /** Smooth 2D value noise in [-1, 1], two octaves. */
    public static final class ValueNoise {
        private ValueNoise() {
        }

        public static double sample(long seed, double x, double z) {
            return 0.7 * octave(seed, x, z) + 0.3 * octave(seed * 31 + 7, x * 2.0, z * 2.0);
        }

        private static double octave(long seed, double x, double z) {
            int x0 = (int) Math.floor(x);
            int z0 = (int) Math.floor(z);
            double fx = smooth(x - x0);
            double fz = smooth(z - z0);
            double a = corner(seed, x0, z0);
            double b = corner(seed, x0 + 1, z0);
            double c = corner(seed, x0, z0 + 1);
            double d = corner(seed, x0 + 1, z0 + 1);
            double top = a + (b - a) * fx;
            double bottom = c + (d - c) * fx;
            return top + (bottom - top) * fz;
        }

        private static double smooth(double t) {
            return t * t * (3.0 - 2.0 * t);
        }

        private static double corner(long seed, int x, int z) {
            long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
            h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
            h ^= h >>> 31;
            return ((h >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
        }
    }
}
