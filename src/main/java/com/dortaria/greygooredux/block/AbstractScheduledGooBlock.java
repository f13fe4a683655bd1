package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.goo.GooScheduler;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.goo.GooWorldState;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared lifecycle for goo blocks that act on a scheduled tick.
 * Registers itself with GooWorldState, skips acting where PredatorGatewayManager protects the
 * position, and reschedules with a geometric delay.
 */
public abstract class AbstractScheduledGooBlock extends Block {

    protected final GooType gooType;

    protected AbstractScheduledGooBlock(GooType gooType, BlockBehaviour.Properties properties) {
        super(properties);
        this.gooType = gooType;
    }

    /** Per-tick probability this block acts; derived from the live config each call. */
    protected abstract double actionProbability();

    /** Delay before the first tick after placement. */
    protected int initialDelay(ServerLevel level, BlockPos pos, BlockState state) {
        // A geometric delay makes the wait match the per-tick action probability.
        return GooScheduler.geometricDelay(level.f_46441_, actionProbability());
    }

    protected void scheduleNext(ServerLevel level, BlockPos pos) {
        if (!level.m_8055_(pos).m_60713_(this)) return; // replaced mid-tick: nothing to schedule
        level.m_186460_(pos, this,
                GooScheduler.geometricDelay(level.f_46441_, actionProbability()));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.m_6807_(state, level, pos, oldState, moved);
        // Changing the block's own state does not count as a placement, so the block is not
        // registered twice and no extra tick is queued.
        if (level instanceof ServerLevel sl && !oldState.m_60713_(this)) {
            GooWorldState.get(sl).register(sl, gooType, pos);
            sl.m_186460_(pos, this, initialDelay(sl, pos, state));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Unregisters only when the block really leaves the position, and does so before the
        // superclass handles removal.
        if (level instanceof ServerLevel sl && !newState.m_60713_(this)) {
            GooWorldState.get(sl).unregister(sl, gooType, pos);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public final void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        // A tick may still fire after the block was replaced. Such stale ticks do nothing and
        // schedule nothing.
        if (!level.m_8055_(pos).m_60713_(this)) {
            return;
        }
        // Registration also happens here, not only on placement, so a block whose scheduled tick
        // fires after a reload is recorded again.
        GooWorldState.get(level).register(level, gooType, pos);
        if (PredatorGatewayManager.protects(level, pos)) {
            // Protected: skip the action but keep ticking.
            scheduleNext(level, pos);
            return;
        }
        // The subclass decides whether to call scheduleNext. If it does not, the block stops
        // ticking.
        performAction(state, level, pos, rand);
    }

    /** Act out one tick; return without rescheduling to go dormant. */
    protected abstract void performAction(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand);
}
