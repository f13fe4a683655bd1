/*
 * A thin, axis-oriented portal block that hands contact with a server-side player to
 * PredatorGatewayManager.contact. It renders as an animated entity block, so its appearance comes
 * from the PredatorPortalBlockEntity it creates. It refuses destruction by entities, cannot be
 * pushed by pistons and will not hold fluid.
 */
package com.dortaria.greygooredux.predator.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PredatorGatewayPortalBlock extends BaseEntityBlock implements LiquidBlockContainer {
    /**
     * AXIS chooses the plane the slab lies in; the constructor makes X the default state.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /**
     * Each shape is 2 pixels thick and centred: X spans the full width at depth 7 to 9, and Z is
     * the same turned a quarter.
     */
    private static final VoxelShape X = Block.m_49796_(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
    private static final VoxelShape Z = Block.m_49796_(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);

    public PredatorGatewayPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any axis value other than X yields the Z shape.
        return state.m_61143_(AXIS) == Direction.Axis.X ? X : Z;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PredatorPortalBlockEntity(pos, state);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Client-side calls and entities that are not players do nothing.
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer player) {
            PredatorGatewayManager.contact(server, pos, player);
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // BLOCK stops pistons from pushing the portal.
        return PushReaction.BLOCK;
    }

    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }
}
