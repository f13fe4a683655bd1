/*
 * Grows void goo as an expanding shell from an origin point, then hollows it out from the inside
 * into spent void. Each cell holds its origin and generation in a VoidGooBlockEntity; a newly
 * placed cell registers itself in GooWorldState and schedules a tick with a geometric delay. The
 * first phase spreads to neighbours strictly farther from the origin and repeats until every
 * outward neighbour was loaded. After the configured hollow delay, a cell whose neighbours are all
 * filled or nearer air becomes spent void; otherwise it rechecks every 20 ticks. Removal
 * unregisters the cell unless it is replaced by void goo again.
 */
package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.blockentity.VoidGooBlockEntity;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.goo.GooScheduler;
import com.dortaria.greygooredux.goo.GooType;
import com.dortaria.greygooredux.goo.GooWorldState;
import com.dortaria.greygooredux.goo.ModTags;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayManager;
import com.dortaria.greygooredux.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class VoidGooBlock extends BaseEntityBlock {
    /**
     * Retry interval for cells waiting on protection, unloaded neighbours or their interior check.
     */
    private static final int INTERIOR_RECHECK_TICKS = 20;

    public VoidGooBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    private double actionProbability() {
        return GooScheduler.fromDivisor(GooConfig.VOID_ACTION_DIVISOR.get());
    }

    @Override
    public void m_6807_(final BlockState state,
                        final Level level,
                        final BlockPos pos,
                        final BlockState oldState,
                        final boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Runs only on the server and only when the previous block was not void goo, so an
        // in-place state change neither registers twice nor resets the block entity.
        if (!(level instanceof ServerLevel server) || oldState.m_60713_(this)) {
            return;
        }
        GooWorldState.get(server).register(server, GooType.VOID, pos);
        if (server.m_7702_(pos) instanceof VoidGooBlockEntity be) {
            // Every new cell first becomes its own origin at generation 0; spreadOutward
            // overwrites this right after it places a child.
            be.initialize(pos, 0);
        }
        // The first action follows a geometric delay drawn from the level random and the void
        // action chance, so cells placed together do not all fire on the same tick.
        server.m_186460_(pos, this, GooScheduler.geometricDelay(server.f_46441_, this.actionProbability()));
    }

    @Override
    public void m_6810_(final BlockState state,
                        final Level level,
                        final BlockPos pos,
                        final BlockState newState,
                        final boolean movedByPiston) {
        // Replacement by void goo keeps the registration; any other new state, including spent
        // void, unregisters the position.
        if (level instanceof ServerLevel server && !newState.m_60713_(this)) {
            GooWorldState.get(server).unregister(server, GooType.VOID, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void m_213897_(final BlockState state,
                          final ServerLevel level,
                          final BlockPos pos,
                          final RandomSource random) {
        // A stale tick for a position that no longer holds void goo is dropped without
        // rescheduling.
        if (!level.m_8055_(pos).m_60713_(this)) {
            return;
        }
        GooWorldState.get(level).register(level, GooType.VOID, pos);
        // Protected cells neither spread nor hollow; they re-register each time and wait 20 ticks.
        if (PredatorGatewayManager.protects(level, pos)) {
            level.m_186460_(pos, this, INTERIOR_RECHECK_TICKS);
            return;
        }
        final VoidGooBlockEntity cell = level.m_7702_(pos) instanceof VoidGooBlockEntity be ? be : null;
        // Without its block entity the cell has no origin, so it stops ticking for good.
        if (cell == null) {
            return;
        }
        if (!cell.spreadComplete()) {
            // Spreading is repeated every 20 ticks until one pass finds all outward neighbours
            // loaded; cells already filled are skipped on later passes.
            final boolean outwardAreaLoaded = this.spreadOutward(level, pos, cell);
            if (outwardAreaLoaded) {
                cell.markSpreadComplete();
                level.m_186460_(pos, this, GooConfig.VOID_INTERIOR_HOLLOW_DELAY_TICKS.get());
            } else {
                level.m_186460_(pos, this, INTERIOR_RECHECK_TICKS);
            }
            return;
        }
        // An interior cell becomes spent void, and that conversion in turn lets cells farther out
        // pass their own interior check.
        if (this.isInteriorCell(level, pos, cell.origin())) {
            level.m_7731_(pos, ModBlocks.VOID_SPENT.get().m_49966_(), 3);
        } else {
            level.m_186460_(pos, this, INTERIOR_RECHECK_TICKS);
        }
    }

    // Spreads only to neighbours farther from the origin; returns false if any of them was unloaded.
    private boolean spreadOutward(final ServerLevel level, final BlockPos pos, final VoidGooBlockEntity parent) {
        final BlockPos origin = parent.origin();
        final int nextGeneration = parent.generation() + 1;
        final double parentDistanceSq = pos.m_123331_(origin);
        boolean allOutwardChunksLoaded = true;
        for (final Direction direction : Direction.values()) {
            final BlockPos target = pos.m_121945_(direction);
            // Comparing squared distances keeps growth outward. With the origin at (0,0,0) and the
            // cell at (1,0,0) (distSq 1), (2,0,0) at 4 and (1,1,0) at 2 are filled, and (0,0,0) at
            // 0 is skipped.
            if (target.m_123331_(origin) <= parentDistanceSq) {
                continue;
            }
            // Positions above or below the build limits are skipped without counting as unloaded,
            // so the spread can still complete at the world edge.
            if (target.m_123342_() < level.m_141937_() || target.m_123342_() >= level.m_151558_()) {
                continue;
            }
            if (!level.m_46805_(target)) {
                allOutwardChunksLoaded = false;
                continue;
            }
            if (PredatorGatewayManager.protects(level, target)) {
                continue;
            }
            final BlockState replaced = level.m_8055_(target);
            if (replaced.m_60713_(this) || replaced.m_60713_(ModBlocks.VOID_SPENT.get())) {
                continue;
            }
            // Air is always filled; a non-air block is skipped only if it is tagged VOID_IMMUNE.
            if (!replaced.m_60795_() && replaced.m_204336_(ModTags.Blocks.VOID_IMMUNE)) {
                continue;
            }
            level.m_7731_(target, this.m_49966_(), 3);
            // This runs after the block is set, so the parent's origin and the next generation
            // take the place of the self-origin that the placement gave the child.
            if (level.m_7702_(target) instanceof VoidGooBlockEntity child) {
                child.initialize(origin, nextGeneration);
            }
        }
        return allOutwardChunksLoaded;
    }

    // A cell is interior when every neighbour is void goo, spent void, air closer to the origin, or
    // outside the build height.
    private boolean isInteriorCell(final ServerLevel level, final BlockPos pos, final BlockPos origin) {
        final double distanceSq = pos.m_123331_(origin);
        for (final Direction direction : Direction.values()) {
            final BlockPos neighborPos = pos.m_121945_(direction);
            // Neighbours outside the build height cannot be filled, so they do not keep the cell open.
            if (level.m_151570_(neighborPos)) {
                continue;
            }
            // An unloaded neighbour keeps the cell open, so hollowing waits until that area loads.
            if (!level.m_46805_(neighborPos)) {
                return false;
            }
            final BlockState neighbor = level.m_8055_(neighborPos);
            if (neighbor.m_60713_(this) || neighbor.m_60713_(ModBlocks.VOID_SPENT.get())) {
                continue;
            }
            // Air counts as enclosed only when it is strictly nearer the origin: for a cell at
            // distSq 4, air at distSq 1 passes, while air at distSq 4 or more keeps the cell open.
            if (neighbor.m_60795_() && neighborPos.m_123331_(origin) < distanceSq) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        return new VoidGooBlockEntity(pos, state);
    }
}
