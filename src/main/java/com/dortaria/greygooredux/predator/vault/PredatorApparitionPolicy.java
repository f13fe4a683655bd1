/*
 * Chooses a vault-room apparition's kind, duration, delay, height, opacity fade and a spot 3 to 12
 * blocks from the viewer. findPlacement derives the room from the viewer, samples up to eight
 * cells at Y 80 and returns the first that validPlacement accepts; stillClear rechecks just the
 * body for a spot already chosen. Block reads in that check go through LoadedBlocks, which caps
 * their number, confines them to a box around the body and to loaded positions, and turns any
 * refused read into rejection.
 */
package com.dortaria.greygooredux.predator.vault;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Rules for Predator apparitions inside a vault room: their kind, timing, opacity
 * and a placement whose body is clear of blocks and fluids, reading only a bounded
 * number of loaded blocks around it.
 */
public final class PredatorApparitionPolicy {
    public static final int MAX_ACTIVE = 1;
    public static final int PLACEMENT_ATTEMPTS = 8;
    public static final int KIND_COUNT = 4;
    private static final int MAX_READS = 512;
    private static final int MAX_BOXES = 256;
    private static final double HALF_WIDTH = 1.0D;
    private static final double TOP_MARGIN = 0.15D;

    private PredatorApparitionPolicy() {}

    public static int nextKind(RandomSource random) { return random.m_188503_(KIND_COUNT); }
    /**
     * Duration spans 20 to 40 inclusive, the range opacity accepts; delay spans 240 to 600.
     */
    public static int nextDuration(RandomSource random) { return 20 + random.m_188503_(21); }
    public static int nextDelay(RandomSource random) { return 240 + random.m_188503_(361); }

    /**
     * Kinds outside 0 to 3 get height 0, which every placement check rejects.
     */
    public static double height(int kind) {
        return switch (kind) {
            case 0, 3 -> 1.95D;
            case 1 -> 1.70D;
            case 2 -> 2.90D;
            default -> 0.0D;
        };
    }

    /**
     * Rises over the first 4 units of age and falls over the last 8, capped at 1: with duration
     * 30, age 2 gives min(0.5, 3.5) = 0.5, age 10 gives 1 and age 26 gives 0.5. Zero outside the
     * open range (0, duration) or for a duration outside 20 to 40.
     */
    public static float opacity(double age, int duration) {
        if (!Double.isFinite(age) || duration < 20 || duration > 40
                || age <= 0.0D || age >= duration) return 0.0F;
        return (float) Math.min(1.0D, Math.min(age / 4.0D, (duration - age) / 8.0D));
    }

    /**
     * Only Y from 80 up to 101 counts. The grid index on X and Z is floor((coord + 256) /
     * SPACING), limited to 0..1023, and the origin is index * SPACING at Y 80. It is returned only
     * if the position lies from 10 below to under 11 above it on both axes, so gaps between rooms
     * give null.
     */
    public static @Nullable BlockPos roomOrigin(Vec3 viewer) {
        if (!finite(viewer) || viewer.f_82480_ < 80.0D || viewer.f_82480_ >= 101.0D) return null;
        int x = (int) Math.floor((viewer.f_82479_ + 256.0D) / PredatorGatewaySavedData.SPACING);
        int z = (int) Math.floor((viewer.f_82481_ + 256.0D) / PredatorGatewaySavedData.SPACING);
        if (x < 0 || z < 0 || x >= 1024 || z >= 1024) return null;
        BlockPos origin = new BlockPos(x * PredatorGatewaySavedData.SPACING, 80, z * PredatorGatewaySavedData.SPACING);
        return viewer.f_82479_ >= origin.m_123341_() - 10
                && viewer.f_82479_ < origin.m_123341_() + 11
                && viewer.f_82481_ >= origin.m_123343_() - 10
                && viewer.f_82481_ < origin.m_123343_() + 11 ? origin : null;
    }

    public static @Nullable Vec3 findPlacement(BlockGetter blocks, Predicate<BlockPos> loaded,
                                               Vec3 viewer, int kind, RandomSource random) {
        BlockPos origin = roomOrigin(viewer);
        if (origin == null || height(kind) <= 0.0D) return null;
        for (int attempt = 0; attempt < PLACEMENT_ATTEMPTS; attempt++) {
            // Offsets of -9 to +9 from the origin, plus 0.5 to centre on a block column, at floor
            // height 80.
            Vec3 at = new Vec3(origin.m_123341_() + random.m_188503_(19) - 9 + 0.5D,
                    80.0D, origin.m_123343_() + random.m_188503_(19) - 9 + 0.5D);
            if (validPlacement(blocks, loaded, viewer, kind, at)) return at;
        }
        return null;
    }

    public static boolean validPlacement(BlockGetter blocks, Predicate<BlockPos> loaded,
                                         Vec3 viewer, int kind, Vec3 at) {
        BlockPos origin = roomOrigin(viewer);
        double height = height(kind);
        if (origin == null || height <= 0.0D || !finite(at)) return false;
        double distanceSq = at.m_82557_(viewer);
        // Squared distance 9 to 144 means 3 to 12 blocks from the viewer.
        return Double.isFinite(distanceSq) && distanceSq >= 9.0D && distanceSq <= 144.0D
                && stillClear(blocks, loaded, at, kind);
    }

    public static boolean stillClear(BlockGetter blocks, Predicate<BlockPos> loaded,
                                     Vec3 at, int kind) {
        // The room comes from the placement, not a viewer, so this check can be rerun on its own.
        BlockPos origin = roomOrigin(at);
        double height = height(kind);
        if (origin == null || height <= 0.0D) return false;
        AABB body = new AABB(at.f_82479_ - HALF_WIDTH, at.f_82480_,
                at.f_82481_ - HALF_WIDTH, at.f_82479_ + HALF_WIDTH,
                at.f_82480_ + height + TOP_MARGIN, at.f_82481_ + HALF_WIDTH);
        if (!PredatorArrivalSafety.insideRoom(origin, body)) return false;
        // Scan range is the body's block span widened by one. For at = (X + 0.5, 80, Z + 0.5) and
        // kind 2 the body is 2 wide and 3.05 tall, giving X-2..X+2, Y 79..84 and 5 * 6 * 5 = 150
        // positions, each costing at least one of the 512 reads.
        int minX = (int) Math.floor(body.f_82288_) - 1;
        int maxX = (int) Math.floor(body.f_82291_) + 1;
        int minY = (int) Math.floor(body.f_82289_) - 1;
        int maxY = (int) Math.floor(body.f_82292_) + 1;
        int minZ = (int) Math.floor(body.f_82290_) - 1;
        int maxZ = (int) Math.floor(body.f_82293_) + 1;
        // The view admits one more block beyond the scan range on every side; a read outside it, a
        // read of an unloaded position or a read past the budget marks it failed.
        LoadedBlocks view = new LoadedBlocks(blocks, loaded,
                new BlockPos(minX - 1, minY - 1, minZ - 1),
                new BlockPos(maxX + 1, maxY + 1, maxZ + 1));
        try {
            // Support is tested through view::present, so its reads share the same budget and
            // bounds.
            if (body.f_82289_ < view.m_141937_() || body.f_82292_ > view.m_151558_()
                    || !PredatorArrivalSafety.supported(view, view::present, body, 0)) return false;
            int boxes = 0;
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState state = view.m_8055_(pos);
                        // A refused read returns a fixed default state rather than world data, so
                        // failed is checked before the result is used.
                        if (view.failed) return false;
                        if (body.m_82381_(new AABB(pos))
                                && !view.m_6425_(pos).m_76178_()) return false;
                        for (AABB shape : state.m_60742_(view, pos,
                                CollisionContext.m_82749_()).m_83299_()) {
                            // MAX_BOXES counts collision boxes across the whole scan; a non-finite
                            // or out-of-range box, or one meeting the body once offset to its
                            // position, rejects the spot.
                            if (++boxes > MAX_BOXES || !finiteShape(shape)
                                    || body.m_82381_(shape.m_82338_(pos))) return false;
                        }
                        if (view.failed) return false;
                    }
                }
            }
            return !view.failed;
        } catch (VirtualMachineError | ThreadDeath terminal) {
            throw terminal;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Rejects null, non-finite values and any axis beyond 30,000,000 before grid arithmetic.
     */
    private static boolean finite(Vec3 at) {
        return at != null && Double.isFinite(at.f_82479_) && Double.isFinite(at.f_82480_)
                && Double.isFinite(at.f_82481_) && Math.abs(at.f_82479_) <= 30_000_000.0D
                && Math.abs(at.f_82480_) <= 30_000_000.0D
                && Math.abs(at.f_82481_) <= 30_000_000.0D;
    }

    /**
     * Local box bounds must be finite, within -16 to 17 and of positive extent on each axis.
     */
    private static boolean finiteShape(AABB box) {
        return Double.isFinite(box.f_82288_) && Double.isFinite(box.f_82289_)
                && Double.isFinite(box.f_82290_) && Double.isFinite(box.f_82291_)
                && Double.isFinite(box.f_82292_) && Double.isFinite(box.f_82293_)
                && box.f_82288_ >= -16.0D && box.f_82289_ >= -16.0D
                && box.f_82290_ >= -16.0D && box.f_82291_ <= 17.0D
                && box.f_82292_ <= 17.0D && box.f_82293_ <= 17.0D
                && box.f_82291_ > box.f_82288_ && box.f_82292_ > box.f_82289_
                && box.f_82293_ > box.f_82290_;
    }

    /**
     * One instance per stillClear call; failed never resets, so one refused read spoils the whole
     * check.
     */
    private static final class LoadedBlocks implements BlockGetter {
        private final BlockGetter blocks;
        private final Predicate<BlockPos> loaded;
        private final BlockPos minimum;
        private final BlockPos maximum;
        private int reads;
        private boolean failed;

        private LoadedBlocks(BlockGetter blocks, Predicate<BlockPos> loaded,
                             BlockPos minimum, BlockPos maximum) {
            this.blocks = blocks;
            this.loaded = loaded;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        private boolean present(BlockPos pos) {
            // While not failed, each call counts one read, repeated positions included.
            if (failed || ++reads > MAX_READS
                    || pos.m_123341_() < minimum.m_123341_()
                    || pos.m_123341_() > maximum.m_123341_()
                    || pos.m_123342_() < minimum.m_123342_()
                    || pos.m_123342_() > maximum.m_123342_()
                    || pos.m_123343_() < minimum.m_123343_()
                    || pos.m_123343_() > maximum.m_123343_() || !loaded.test(pos)) {
                failed = true;
                return false;
            }
            return true;
        }

        @Override public BlockState m_8055_(BlockPos pos) {
            return present(pos) ? blocks.m_8055_(pos) : Blocks.f_50375_.m_49966_();
        }

        @Override public FluidState m_6425_(BlockPos pos) {
            return present(pos) ? blocks.m_6425_(pos) : Fluids.f_76191_.m_76145_();
        }

        @Override public @Nullable BlockEntity m_7702_(BlockPos pos) {
            return present(pos) ? blocks.m_7702_(pos) : null;
        }

        /**
         * Height queries pass straight through and count no read.
         */
        @Override public int m_141928_() { return blocks.m_141928_(); }
        @Override public int m_141937_() { return blocks.m_141937_(); }
    }
}
