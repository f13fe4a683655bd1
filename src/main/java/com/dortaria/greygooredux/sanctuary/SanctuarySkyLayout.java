/*
 * Builds each grid cell's cloudbank from the world seed and cell coordinates alone, without
 * reading the world. A mixed seed drives a SplittableRandom that decides whether a bank exists and
 * sets its centre, puff ellipsoids and optional gold path. The same stream decides whether the
 * bank is a rainbow one and gives it a direction and bridge length. aboveTerrain shifts a finished
 * bank upward, and Bridge maps a step along the bank's facing onto a quadratic curve.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Chunk-independent cloudbank geometry. */
public final class SanctuarySkyLayout {
    /**
     * GRID is the cell side in blocks; MAX_BRIDGE equals the longest length bank can return, 960 +
     * 192.
     */
    public static final int GRID = 256, MAX_BRIDGE = 1152, BUILD_MAX = 576;
    public record Puff(double x, double y, double z, double rx, double ry, double rz) {
        /**
         * Tests the block centre against the ellipsoid. Example: a puff at the origin with radii
         * 10, 5, 10 gives 0.1225 + 0.25 + 0.1225 = 0.495 for block (3, 2, 3), which is inside.
         */
        public boolean contains(int x, int y, int z) {
            double dx = (x + .5 - this.x) / rx, dy = (y + .5 - this.y) / ry, dz = (z + .5 - this.z) / rz;
            return dx * dx + dy * dy + dz * dz <= 1;
        }
    }
    public record Bank(long seed, int x, int y, int z, List<Puff> puffs, Set<BlockPos> gold,
            boolean rainbow, Direction direction, int length) {}
    public record Bridge(Bank bank, int endY) {
        /**
         * Quadratic curve from bank.y at step 0 to endY at length, with its control 45 above the
         * bank; steps are clamped to 0..length. Example: y 170, endY 70, half way: 42.5 + 107.5 +
         * 17.5 = 167.
         */
        public int y(int step) {
            double t = (double) Math.max(0, Math.min(bank.length, step)) / bank.length;
            double u = 1 - t;
            return (int) Math.floor(u * u * bank.y + 2 * u * t * (bank.y + 45) + t * t * endY);
        }
        public BlockPos at(int step, int side) {
            // Positive side values lie along the facing turned by m_122427_.
            Direction lateral = bank.direction.m_122427_();
            return new BlockPos(bank.x + bank.direction.m_122429_() * step + lateral.m_122429_() * side,
                    y(step), bank.z + bank.direction.m_122431_() * step + lateral.m_122431_() * side);
        }
    }

    private SanctuarySkyLayout() {}

    /**
     * Shifts and multiplies so every input bit affects the result, giving adjacent cells unrelated
     * seeds.
     */
    static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Raises and never lowers: height is at least requiredTop + 40. Returns null above 200 and the
     * same instance when no shift is needed; puffs and gold move by one shared delta.
     */
    public static Bank aboveTerrain(Bank bank, int requiredTop) {
        if (bank == null) return null;
        int height = Math.max(bank.y, requiredTop + 40);
        if (height > 200) return null;
        int delta = height - bank.y;
        if (delta == 0) return bank;
        ArrayList<Puff> moved = new ArrayList<>();
        for (Puff puff : bank.puffs) moved.add(new Puff(puff.x, puff.y + delta, puff.z, puff.rx, puff.ry, puff.rz));
        LinkedHashSet<BlockPos> gold = new LinkedHashSet<>();
        for (BlockPos position : bank.gold) gold.add(position.m_6630_(delta));
        return new Bank(bank.seed, bank.x, height, bank.z, List.copyOf(moved),
                Collections.unmodifiableSet(gold), bank.rainbow, bank.direction, bank.length);
    }

    /**
     * The fixed order of draws from random makes each cell's bank repeatable, and adding or
     * reordering draws changes every bank. Draws 0..67 of 100 give a bank, so about 68% of cells
     * have one.
     */
    public static Bank bank(long worldSeed, int gridX, int gridZ) {
        long seed = mix(worldSeed ^ ((long) gridX * 7146057691288625177L)
                ^ ((long) gridZ * -7046029254386353131L));
        SplittableRandom random = new SplittableRandom(seed);
        if (random.nextInt(100) >= 68) return null;
        // Centre 80..176 blocks into the cell on each axis, y 150..200.
        int x = gridX * GRID + 128 + random.nextInt(-48, 49);
        int z = gridZ * GRID + 128 + random.nextInt(-48, 49);
        int y = 150 + random.nextInt(51);
        ArrayList<Puff> puffs = new ArrayList<>();
        puffs.add(new Puff(x, y - 5, z, 24 + random.nextInt(9), 7, 20 + random.nextInt(9)));
        for (int i = 0; i < 6; i++) {
            puffs.add(new Puff(x + random.nextInt(-22, 23), y - 5 + random.nextInt(-2, 3), z + random.nextInt(-18, 19),
                    10 + random.nextInt(10), 5 + random.nextInt(5), 10 + random.nextInt(10)));
        }
        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble(Math.PI * 2), distance = 48 + random.nextInt(17);
            puffs.add(new Puff(x + Math.cos(angle) * distance, y - 8 + random.nextInt(-10, 11),
                    z + Math.sin(angle) * distance, 5 + random.nextInt(7), 3 + random.nextInt(3), 5 + random.nextInt(7)));
        }
        LinkedHashSet<BlockPos> gold = new LinkedHashSet<>();
        // Two in three banks get a gold path starting 24 below, 24 toward smaller x and 10 toward
        // smaller z, moving by m_122029_ each step; every 6 steps it shifts vertically and every 4
        // sideways, both flipping over longer cycles.
        if (random.nextInt(3) != 0) {
            BlockPos position = new BlockPos(x - 24, y - 24, z - 10);
            int length = 40 + random.nextInt(33);
            for (int step = 0; step < length; step++) {
                gold.add(position); position = position.m_122029_(); gold.add(position);
                if (step % 6 == 2) { position = position.m_121945_(step % 24 < 12 ? Direction.UP : Direction.DOWN); gold.add(position); }
                if (step % 4 == 0) { position = position.m_121945_(step % 32 < 16 ? Direction.SOUTH : Direction.NORTH); gold.add(position); }
            }
        }
        // One bank in ten is rainbow; direction is drawn for every bank, so the length draw keeps
        // its place in the stream.
        boolean rainbow = random.nextInt(10) == 0;
        Direction direction = Direction.m_122407_(random.nextInt(4));
        if (rainbow) {
            // Rainbow shapes draw from a separate stream, so they do not move the main stream's
            // length draw.
            SplittableRandom rainbowRandom = new SplittableRandom(mix(seed ^ 0x391f_ea54_d95b_a073L));
            puffs.clear();
            puffs.add(new Puff(x, y - 8, z, 78 + rainbowRandom.nextInt(13), 10,
                    68 + rainbowRandom.nextInt(13)));
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                puffs.add(new Puff(x + Math.cos(angle) * 56, y - 9 + rainbowRandom.nextInt(-2, 2),
                        z + Math.sin(angle) * 49, 31 + rainbowRandom.nextInt(12), 9,
                        27 + rainbowRandom.nextInt(12)));
            }
            for (int chain = 0; chain < 3; chain++) {
                for (int i = 0; i < 3; i++) {
                    double angle = chain * Math.PI * 2 / 3 + .28 + i * .19;
                    double distance = 107 + i * 24;
                    puffs.add(new Puff(x + Math.cos(angle) * distance, y - 9 - i * 3,
                            z + Math.sin(angle) * distance,
                            11 + rainbowRandom.nextInt(8), 5 + rainbowRandom.nextInt(3),
                            10 + rainbowRandom.nextInt(8)));
                }
            }
        }
        // Bridge length is 960..1152.
        return new Bank(seed, x, y, z, List.copyOf(puffs), Collections.unmodifiableSet(gold), rainbow,
                direction, 960 + random.nextInt(193));
    }
}
