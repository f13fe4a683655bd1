/*
 * A block with six connection flags and an EPHEMERAL flag. Connections are set on placement from
 * which neighbours are the same block, and one side is refreshed whenever that neighbour changes.
 * The shape is looked up from 64 shapes precomputed for every combination of flags. A freshly
 * placed ephemeral state schedules a tick of itself after lifetime(pos, game time) ticks, and that
 * tick removes the block only if it is still this block and still ephemeral.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin connector that links to adjacent filaments on all six sides. Ephemeral instances remove
 * themselves after a deterministic lifetime.
 */
public final class GoldenFilamentBlock extends Block {
    public static final BooleanProperty EPHEMERAL = BooleanProperty.m_61465_("ephemeral");
    public static final Map<Direction, BooleanProperty> CONNECTIONS;
    /**
     * Indexed by a six-bit mask where bit n is set when the direction with ordinal n is connected;
     * m_5940_ builds the same mask.
     */
    private static final VoxelShape[] OUTLINES = new VoxelShape[64];

    static {
        EnumMap<Direction, BooleanProperty> properties = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            properties.put(direction, BooleanProperty.m_61465_(direction.m_122433_()));
        }
        CONNECTIONS = Collections.unmodifiableMap(properties);

        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = Block.m_49796_(6.5D, 6.5D, 6.5D, 9.5D, 9.5D, 9.5D);
            for (Direction direction : Direction.values()) {
                if ((mask & (1 << direction.ordinal())) == 0) continue;
                double[] min = {6.5D, 6.5D, 6.5D};
                double[] max = {9.5D, 9.5D, 9.5D};
                // The axis ordinal picks the X, Y or Z slot, so each arm keeps the 6.5 to 9.5
                // cross-section and stretches to the face; for example UP alone (mask 2) adds a
                // box from 6.5 to 16 in Y.
                int axisIndex = direction.m_122434_().ordinal();
                if (direction.m_122421_() == Direction.AxisDirection.POSITIVE) {
                    max[axisIndex] = 16D;
                } else {
                    min[axisIndex] = 0D;
                }
                shape = Shapes.m_83110_(shape, Block.m_49796_(min[0], min[1], min[2], max[0], max[1], max[2]));
            }
            OUTLINES[mask] = shape;
        }
    }

    public GoldenFilamentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults are not ephemeral and unconnected on all six sides, so a state from m_5573_
        // starts non-ephemeral.
        BlockState defaultState = this.f_49792_.m_61090_().m_61124_(EPHEMERAL, false);
        for (BooleanProperty property : CONNECTIONS.values()) {
            defaultState = defaultState.m_61124_(property, false);
        }
        this.m_49959_(defaultState);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(CONNECTIONS.values().toArray(BooleanProperty[]::new));
        builder.m_61104_(EPHEMERAL);
    }

    /**
     * Deterministic 3,600–7,200 tick lifespan.
     */
    public static int lifetime(BlockPos pos, long seed) {
        long value = pos.m_121878_() ^ seed;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        // floorMod returns 0 to 3600 even when the mixed value is negative; because the seed
        // passed in is the game time, the same position placed at different times can get a
        // different lifespan.
        return 3600 + (int) Math.floorMod(value ^ (value >>> 27), 3601L);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.m_6807_(state, level, pos, oldState, moved);
        // An old state of this same block means only a property such as a connection changed, so
        // no second removal is scheduled.
        if (!level.f_46443_ && state.m_61143_(EPHEMERAL) && !oldState.m_60713_(this)) {
            level.m_186460_(pos, this, lifetime(pos, level.m_46467_()));
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The current state is re-read because the block may have been replaced or made
        // non-ephemeral since the tick was scheduled.
        BlockState current = level.m_8055_(pos);
        if (current.m_60713_(this) && current.m_61143_(EPHEMERAL)) {
            level.m_7471_(pos, false);
        }
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = this.m_49966_();
        for (Direction direction : Direction.values()) {
            BlockState neighbour = context.m_43725_().m_8055_(context.m_8083_().m_121945_(direction));
            // A side connects only to another block of this same kind.
            state = state.m_61124_(CONNECTIONS.get(direction), neighbour.m_60713_(this));
        }
        return state;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only the side facing the changed neighbour is recalculated; the other five flags are
        // kept.
        return state.m_61124_(CONNECTIONS.get(direction), neighbour.m_60713_(this));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Example: connections UP and EAST give 2 | 32 = 34.
        int index = 0;
        for (Direction direction : Direction.values()) {
            if (state.m_61143_(CONNECTIONS.get(direction))) {
                index |= 1 << direction.ordinal();
            }
        }
        return OUTLINES[index];
    }
}
