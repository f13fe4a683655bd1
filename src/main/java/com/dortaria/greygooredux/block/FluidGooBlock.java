package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.goo.GooScheduler;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

/**
 * Water or Lava Goo. On each action it checks its six loaded neighbours (protected positions
 * excluded) for its own fluid:
 * <ul>
 *   <li>fluid blocks and collision-free blocks holding the fluid become this goo;</li>
 *   <li>waterlogged blocks are drained.</li>
 * </ul>
 * If nothing was absorbed the goo turns to air; otherwise it schedules its next action.
 */
public final class FluidGooBlock extends AbstractScheduledGooBlock {

    public FluidGooBlock(GooType gooType, BlockBehaviour.Properties properties) {
        super(gooType, properties);
        // Fails fast, because actionProbability and holdsOurFluid assume one of these two types.
        if (gooType != GooType.WATER && gooType != GooType.LAVA) {
            throw new IllegalArgumentException("Fluid Goo must be WATER or LAVA");
        }
    }

    @Override
    protected double actionProbability() {
        // The divisor is read on every call, so config changes affect the next scheduled delay.
        int div = gooType == GooType.WATER ? GooConfig.WATER_ACTION_DIVISOR.get() : GooConfig.LAVA_ACTION_DIVISOR.get();
        return GooScheduler.fromDivisor(div);
    }

    @Override
    protected void performAction(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        boolean siphoned = false;
        // All six directions are checked, including up and down. Several neighbours can be
        // absorbed in one action.
        for (Direction dir : Direction.values()) {
            BlockPos target = pos.m_121945_(dir);
            // Neighbours the level reports as unloaded are skipped.
            if (!level.m_46805_(target)) continue;
            if (consume(level, target)) {
                siphoned = true;
            }
        }
        // If no neighbour was absorbed, the goo removes itself. Removal unregisters it, and no
        // further tick is scheduled.
        if (!siphoned) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            return;
        }
        scheduleNext(level, pos);
    }

    /**
     * A neighbour change that leaves our fluid next to this block wakes it on the next tick,
     * unless a tick is already scheduled.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                BlockPos neighborPos, boolean movedByPiston) {
        super.m_6861_(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level instanceof ServerLevel sl) {
            if (!holdsOurFluid(sl.m_8055_(neighborPos))) return;
            // An already scheduled tick is kept, which avoids stacking wakeups. Otherwise the
            // block wakes on the next tick.
            if (sl.m_183326_().m_183582_(pos, this)) return;
            sl.m_186460_(pos, this, 1);
        }
    }

    private boolean consume(ServerLevel level, BlockPos target) {
        // Protected positions are never changed, whatever they hold.
        if (PredatorGatewayManager.protects(level, target)) return false; // protected position

        BlockState ts = level.m_8055_(target);
        if (!holdsOurFluid(ts)) return false;

        // 1) Fluid block: replace it with this goo.
        if (ts.m_60734_() instanceof LiquidBlock) {
            level.m_7731_(target, m_49966_(), 3);
            return true;
        }

        // 2) Waterlogged block: drop the waterlogged flag.
        if (ts.m_61138_(BlockStateProperties.f_61362_) && ts.m_61143_(BlockStateProperties.f_61362_)) {
            level.m_7731_(target, ts.m_61124_(BlockStateProperties.f_61362_, false), 3);
            return true;
        }

        // 3) Other fluid-holding block without collision: replace it with this goo.
        if (ts.m_60812_(level, target).m_83281_()) {
            level.m_7731_(target, m_49966_(), 3);
            return true;
        }
        return false;
    }

    private boolean holdsOurFluid(BlockState state) {
        FluidState fs = state.m_60819_();
        if (fs.m_76178_()) return false;
        // Lava goo matches only lava-tagged fluids, and water goo only water-tagged ones.
        return gooType == GooType.WATER ? fs.m_205070_(FluidTags.f_13131_) : fs.m_205070_(FluidTags.f_13132_);
    }
}
