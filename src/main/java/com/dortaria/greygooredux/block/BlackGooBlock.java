/*
 * Turns itself into a spreading block. Each action replaces every non-immune neighbour in the
 * surrounding 3x3x3 cube with this block, and the block entity remembers what was replaced and a
 * generation count. Placing this block over a different one registers the position with
 * GooWorldState, starts the entity at generation 0 and schedules the first action; removal
 * unregisters it. Spreading stops at the configured maximum generation.
 */
package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.blockentity.BlackGooBlockEntity;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.goo.GooScheduler;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.goo.GooWorldState;
import com.dortaria.greygooredux.goo.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlackGooBlock extends BaseEntityBlock {
    public BlackGooBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Reads the divisor from config on every call and turns it into a probability through
     * GooScheduler.fromDivisor.
     */
    private double actionProbability() {
        return GooScheduler.fromDivisor(GooConfig.BLACK_ACTION_DIVISOR.get());
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Skips the client, and skips a state change within this same block, so the generation is
        // not reset and no second action is scheduled.
        if (!(level instanceof ServerLevel server) || oldState.m_60713_(this)) return;
        GooWorldState.get(server).register(server, GooType.BLACK, pos);
        if (server.m_7702_(pos) instanceof BlackGooBlockEntity be) be.initialize(oldState, 0);
        server.m_186460_(pos, this, GooScheduler.geometricDelay(server.f_46441_, actionProbability()));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (level instanceof ServerLevel server && !newState.m_60713_(this)) GooWorldState.get(server).unregister(server, GooType.BLACK, pos);
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A scheduled action can fire after the block was replaced, so it only goes ahead while
        // this block is still here.
        if (!level.m_8055_(pos).m_60713_(this)) return;
        GooWorldState.get(level).register(level, GooType.BLACK, pos);
        if (!(level.m_7702_(pos) instanceof BlackGooBlockEntity parent)) return;
        int generation = parent.generation();
        int maxGeneration = GooConfig.BLACK_MAX_GENERATION.get();
        // A maximum of zero or less means no limit; with a maximum of 3, generations 0 to 2 spread
        // and generation 3 stops.
        if (maxGeneration > 0 && generation >= maxGeneration) return;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos target = pos.m_7918_(dx, dy, dz);
                    if (!level.m_46805_(target)) continue;
                    BlockState replaced = level.m_8055_(target);
                    if (replaced.m_204336_(ModTags.Blocks.BLACK_IMMUNE) || replaced.m_60713_(this)) continue;
                    level.m_7731_(target, this.m_49966_(), 3);
                    // Setting the block above already started the child at generation 0 through
                    // the placement hook; this call then records the parent's generation + 1 in
                    // its place.
                    if (level.m_7702_(target) instanceof BlackGooBlockEntity child) child.initialize(replaced, generation + 1);
                }
            }
        }
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override @Nullable public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BlackGooBlockEntity(pos, state); }
}
