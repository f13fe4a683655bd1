// Stand-in for the host class net.minecraft.world.level.BlockGetter: holds only what this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /** Ray cast from the context's start to its end through the block cells the segment crosses. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        if (dx == 0 && dy == 0 && dz == 0) {
            return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
        }
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_);
        int endY = (int) Math.floor(to.f_82480_);
        int endZ = (int) Math.floor(to.f_82481_);
        int stepX = Integer.signum((int) Math.signum(dx));
        int stepY = Integer.signum((int) Math.signum(dy));
        int stepZ = Integer.signum((int) Math.signum(dz));
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.f_82479_) : (from.f_82479_ - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.f_82480_) : (from.f_82480_ - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.f_82481_) : (from.f_82481_ - z));
        int guard = 0;
        // Minecraft walks every cell up to the end point with no cap; this gives up after 4096
        // cells and reports a miss.
        while (guard++ < 4096) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = ClipHelper.clipCell(this, context, pos, from, dx, dy, dz);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction facing = ClipHelper.facing(-dx, -dy, -dz);
        return BlockHitResult.m_82426_(to, facing, BlockPos.m_274446_(to));
    }

    /** Internal ray/box arithmetic for {@link #m_45547_}. */
    final class ClipHelper {
        private ClipHelper() {
        }

        @Nullable
        static BlockHitResult clipCell(BlockGetter level, ClipContext context, BlockPos pos, Vec3 from,
                                       double dx, double dy, double dz) {
            BlockState state = level.m_8055_(pos);
            double best = Double.MAX_VALUE;
            Direction bestFace = null;
            for (AABB box : context.m_45694_(state, level, pos).m_83299_()) {
                double[] hit = slab(box.f_82288_ + pos.m_123341_(), box.f_82289_ + pos.m_123342_(),
                        box.f_82290_ + pos.m_123343_(), box.f_82291_ + pos.m_123341_(),
                        box.f_82292_ + pos.m_123342_(), box.f_82293_ + pos.m_123343_(), from, dx, dy, dz);
                if (hit != null && hit[0] < best) {
                    best = hit[0];
                    bestFace = hit[1] == 0 ? (dx > 0 ? Direction.WEST : Direction.EAST)
                            : hit[1] == 1 ? (dy > 0 ? Direction.DOWN : Direction.UP)
                            : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
                }
            }
            if (bestFace == null) {
                return null;
            }
            Vec3 at = new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best);
            // When the start lies inside the shape, Minecraft's VoxelShape.clip returns a hit
            // 0.001 of the way along with the inside flag true; here the flag is always false and
            // such a start hits at the start point itself.
            return new BlockHitResult(at, bestFace, pos, false);
        }

        /** Returns {t, axis} of the entry point of the segment into the box, or null. */
        @Nullable
        static double[] slab(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                             Vec3 from, double dx, double dy, double dz) {
            double tEnter = 0.0;
            double tExit = 1.0;
            int axis = -1;
            double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
            double[] d = {dx, dy, dz};
            double[] lo = {minX, minY, minZ};
            double[] hi = {maxX, maxY, maxZ};
            for (int i = 0; i < 3; i++) {
                if (Math.abs(d[i]) < 1.0E-12) {
                    if (o[i] < lo[i] || o[i] > hi[i]) return null;
                    continue;
                }
                double t1 = (lo[i] - o[i]) / d[i];
                double t2 = (hi[i] - o[i]) / d[i];
                if (t1 > t2) {
                    double swap = t1;
                    t1 = t2;
                    t2 = swap;
                }
                if (t1 > tEnter) {
                    tEnter = t1;
                    axis = i;
                }
                tExit = Math.min(tExit, t2);
                if (tEnter > tExit) return null;
            }
            if (axis < 0) {
                axis = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? 0 : Math.abs(dy) >= Math.abs(dz) ? 1 : 2;
            }
            return new double[] {tEnter, axis};
        }

        static Direction facing(double x, double y, double z) {
            double ax = Math.abs(x);
            double ay = Math.abs(y);
            double az = Math.abs(z);
            if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
            if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
            return z > 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }
}
