/*
 * Pure, stateless checks that decide whether an arrival box or position is acceptable. insideRoom
 * and supported both call finite first, so a box that fails it fails them too.
 */
package com.dortaria.greygooredux.predator.vault;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PredatorArrivalSafety {
    private PredatorArrivalSafety() {
    }

    /**
     * Rejects non-finite bounds, any bound beyond 30,000,000 in either direction, and boxes that
     * are empty on an axis or larger than 16 by 32 by 16 blocks.
     */
    static boolean finite(AABB bounds) {
        if (!Double.isFinite(bounds.f_82288_) || !Double.isFinite(bounds.f_82289_) || !Double.isFinite(bounds.f_82290_)
                || !Double.isFinite(bounds.f_82291_) || !Double.isFinite(bounds.f_82292_)
                || !Double.isFinite(bounds.f_82293_)) {
            return false;
        }
        if (bounds.f_82288_ < -30_000_000.0D || bounds.f_82289_ < -30_000_000.0D
                || bounds.f_82290_ < -30_000_000.0D || bounds.f_82291_ > 30_000_000.0D
                || bounds.f_82292_ > 30_000_000.0D || bounds.f_82293_ > 30_000_000.0D) {
            return false;
        }
        return bounds.f_82291_ > bounds.f_82288_ && bounds.f_82292_ > bounds.f_82289_
                && bounds.f_82293_ > bounds.f_82290_ && bounds.f_82291_ - bounds.f_82288_ <= 16.0D
                && bounds.f_82292_ - bounds.f_82289_ <= 32.0D && bounds.f_82293_ - bounds.f_82290_ <= 16.0D;
    }

    /**
     * The window runs from 10 below to 11 above the origin on two coordinates, and from the origin
     * to 21 above on the third.
     */
    static boolean insideRoom(BlockPos origin, AABB bounds) {
        return finite(bounds)
                && bounds.f_82288_ >= origin.m_123341_() - 10
                && bounds.f_82291_ <= origin.m_123341_() + 11
                && bounds.f_82290_ >= origin.m_123343_() - 10
                && bounds.f_82293_ <= origin.m_123343_() + 11
                && bounds.f_82289_ >= origin.m_123342_()
                && bounds.f_82292_ <= origin.m_123342_() + 21;
    }

    /**
     * 16 is a squared distance, so up to 4 blocks horizontally counts as near; NaN or negative
     * input fails.
     */
    static boolean nearDeparture(boolean sameDimension, double horizontalDistanceSquared) {
        return sameDimension && Double.isFinite(horizontalDistanceSquared)
                && horizontalDistanceSquared >= 0.0D && horizontalDistanceSquared <= 16.0D;
    }

    static boolean withinReturnRange(Vec3 actual, Vec3 expected, double grantedAgeSeconds) {
        double distanceSq = actual.m_82557_(expected);
        // Grace starts at 32 blocks, adds 32 per second of age and caps at 256: age 2 gives 96,
        // and age 7 or more gives 256. Negative ages count as 0, and the result is compared
        // squared against distanceSq.
        double grace = Math.min(256.0D, 32.0D + Math.max(0.0D, grantedAgeSeconds) * 32.0D);
        return Double.isFinite(distanceSq) && Double.isFinite(grace) && distanceSq <= grace * grace;
    }

    static boolean supported(BlockGetter level, java.util.function.Predicate<BlockPos> loaded, AABB bounds, int maxDrop) {
        if (!finite(bounds) || maxDrop < 0 || maxDrop > 3) return false;
        // The 1e-7 nudges stop a face lying exactly on a block boundary from adding a column:
        // bounds 2.0 to 3.0 give the single column x 2.
        int minX = (int) Math.floor(bounds.f_82288_ + 1.0E-7D);
        int maxX = (int) Math.floor(bounds.f_82291_ - 1.0E-7D);
        int minZ = (int) Math.floor(bounds.f_82290_ + 1.0E-7D);
        int maxZ = (int) Math.floor(bounds.f_82293_ - 1.0E-7D);
        if (minX > maxX || minZ > maxZ) return false;
        // A bottom at 64.0 gives startY 63, the block underfoot. The loop below is inclusive, so
        // maxDrop 3 scans four blocks.
        int startY = (int) Math.floor(bounds.f_82289_ - 0.001D);
        // Every column under the body needs a sturdy top face within maxDrop blocks, loaded and free of fluid.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean foundSupport = false;
                for (int y = startY; y >= startY - maxDrop; y--) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!loaded.test(p) || !level.m_6425_(p).m_76178_()) return false;
                    if (level.m_8055_(p).m_60783_(level, p, Direction.UP)) {
                        foundSupport = true;
                        break;
                    }
                }
                if (!foundSupport) return false;
            }
        }
        return true;
    }
}
