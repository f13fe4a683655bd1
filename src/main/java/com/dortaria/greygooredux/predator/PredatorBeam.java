/*
 * Decides whether a straight segment, by default from a raised eye point to a target's mid-height,
 * is free of block collision. The segment is rejected up front when it holds non-finite
 * coordinates or runs past 512 blocks. Otherwise it is clipped through LoadedBlocks, which answers
 * unloaded positions with placeholder states and records that it did so. The path counts as clear
 * only when the clip misses and no unloaded position was touched. Any exception counts as blocked.
 */
package com.dortaria.greygooredux.predator;

import com.dortaria.greygooredux.GreyGooRedux;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PredatorBeam {
    public static final float EYE_LIFT = 0.45f;
    /**
     * Compared squared, so the limit is 512 * 512 = 262144. A 600-block segment (360000) is
     * refused.
     */
    private static final double MAX_PATH_LENGTH = 512.0;
    /**
     * Static and shared by every call, so at most one warning is logged per process no matter how
     * many checks fail.
     */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    private PredatorBeam() {
    }

    public static Vec3 origin(Entity eye) {
        return eye.m_20182_().m_82520_(0.0, EYE_LIFT, 0.0);
    }

    public static Vec3 target(LivingEntity target) {
        // Aims at the entity's position raised by half of m_20206_.
        return target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
    }

    /**
     * True only when no loaded block collision lies between the eye and the target.
     * Unloaded terrain is treated conservatively as covered and is never loaded.
     */
    public static boolean hasLineOfSight(Level level, Entity eye, LivingEntity target) {
        // The level's own m_46805_ supplies the loaded test, so the check never causes terrain to
        // load.
        return clearPath(level, level::m_46805_, origin(eye), target(target), eye);
    }

    /** The same check for an explicit segment. */
    public static boolean hasLineOfSight(Level level, Entity eye, Vec3 from, Vec3 to) {
        return clearPath(level, level::m_46805_, from, to, eye);
    }

    /**
     * Takes any BlockGetter and loaded predicate, so the same logic runs outside a live level. A
     * null eye is passed through to the ClipContext.
     */
    static boolean clearPath(BlockGetter blocks, Predicate<BlockPos> loaded, Vec3 from, Vec3 to,
            @Nullable Entity eye) {
        if (!finite(from) || !finite(to) || from.m_82557_(to) > MAX_PATH_LENGTH * MAX_PATH_LENGTH)
            return false;
        try {
            LoadedBlocks loadedBlocks = new LoadedBlocks(blocks, loaded);
            ClipContext context = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, eye);
            // The clip alone would not report a start point already inside a block. So the first
            // block's collision boxes are tested against the start point in block-local
            // coordinates.
            BlockPos firstBlock = BlockPos.m_274446_(from);
            // A start point inside a collision box of its own block counts as covered.
            Vec3 firstLocal = from.m_82492_(firstBlock.m_123341_(), firstBlock.m_123342_(), firstBlock.m_123343_());
            BlockState firstState = loadedBlocks.m_8055_(firstBlock);
            for (AABB firstBox : context.m_45694_(firstState, loadedBlocks, firstBlock).m_83299_())
                if (firstBox.m_82390_(firstLocal))
                    return false;
            BlockHitResult hit = loadedBlocks.m_45547_(context);
            // The missing flag is also set by the first-block lookup above, so a miss that touched
            // unloaded terrain still returns false.
            return hit.m_6662_() == HitResult.Type.MISS && !loadedBlocks.missing;
        } catch (Throwable problem) {
            // Fatal VM errors and ThreadDeath are rethrown rather than being swallowed as a
            // blocked path.
            if (problem instanceof VirtualMachineError fatal)
                throw fatal;
            if (problem instanceof ThreadDeath death)
                throw death;
            // Only the first failure is logged; the path counts as blocked.
            if (FAILURE_LOGGED.compareAndSet(false, true))
                GreyGooRedux.LOGGER.warn(
                        "[predator] beam sight check failed; obstructed shots are withheld",
                        problem);
            return false;
        }
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
    }

    /** Treats unloaded collision as blocked without forcing chunk loads. */
    private static final class LoadedBlocks implements BlockGetter {
        private final BlockGetter blocks;
        private final Predicate<BlockPos> loaded;
        /**
         * A new LoadedBlocks is built for each clearPath call, so this flag never carries over
         * between checks.
         */
        private boolean missing;

        private LoadedBlocks(BlockGetter blocks, Predicate<BlockPos> loaded) {
            this.blocks = blocks;
            this.loaded = loaded;
        }

        private boolean present(BlockPos pos) {
            if (loaded.test(pos))
                return true;
            // Records the gap before returning false, so clearPath can reject a path even when the
            // placeholder state let the clip pass.
            this.missing = true;
            return false;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            // An unloaded position yields the default state of Blocks.f_50375_ instead of a
            // lookup.
            return present(pos) ? this.blocks.m_8055_(pos) : Blocks.f_50375_.m_49966_();
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return present(pos) ? this.blocks.m_6425_(pos) : Fluids.f_76191_.m_76145_();
        }

        @Nullable
        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            // An unloaded position has no block entity, so null is returned without touching the
            // backing getter.
            return present(pos) ? this.blocks.m_7702_(pos) : null;
        }

        @Override
        public int m_141928_() {
            // Height bounds are delegated unchanged, because they need no loaded check.
            return this.blocks.m_141928_();
        }

        @Override
        public int m_141937_() {
            return this.blocks.m_141937_();
        }
    }
}
