/*
 * Defines a thin, axis-oriented doorway pane block whose collision box is a two-wide central slab.
 * Only server-side players touching it are handed to SanctuaryGatewayManager.contact, and it
 * occasionally emits a particle for display.
 */
package com.dortaria.greygooredux.sanctuary;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Thin doorway pane; player contact is handed to the gateway manager. */
public final class SanctuaryPortalBlock extends Block {
    /**
     * The pane's orientation, and the only state property this block registers.
     */
    public static final EnumProperty<Direction.Axis> AXIS =
        BlockStateProperties.f_61364_;
    /**
     * Full width along x and full height, but only the 7 to 9 band on z.
     */
    private static final VoxelShape X =
        m_49796_(0, 0, 7, 16, 16, 9);
    /**
     * The same slab turned, spanning the 7 to 9 band on x.
     */
    private static final VoxelShape Z =
        m_49796_(7, 0, 0, 9, 16, 16);

    public SanctuaryPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state uses the X axis.
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS,
            Direction.Axis.X));
    }

    @Override protected void m_7926_(
        StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                        BlockPos pos, CollisionContext context) {
        return state.m_61143_(AXIS) == Direction.Axis.X ? X : Z;
    }

    @Override public void m_7892_(BlockState state, Level level, BlockPos pos,
                                  Entity entity) {
        // Other entities touch the pane with no effect, and players are handed over together with
        // the pane position they touched.
        if (entity instanceof ServerPlayer player) {
            SanctuaryGatewayManager.contact(player, pos);
        }
    }

    @Override public void m_214162_(BlockState state, Level level, BlockPos pos,
                                    RandomSource random) {
        // Only when m_188503_(6) returns zero is a particle spawned, at a random point within this
        // block cell drifting upward at 0.008.
        if (random.m_188503_(6) == 0) {
            level.m_7106_(ParticleTypes.f_123810_,
                pos.m_123341_() + random.m_188500_(),
                pos.m_123342_() + random.m_188500_(),
                pos.m_123343_() + random.m_188500_(), 0.0, 0.008, 0.0);
        }
    }
}
