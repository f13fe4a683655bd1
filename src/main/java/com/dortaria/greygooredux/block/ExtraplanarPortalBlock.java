/*
 * Each portal block is oriented by its AXIS state, which picks one of two thin slabs as its shape.
 * Only a server-side player touching the block is reported, to the portal manager of that level's
 * server. Entity destruction, piston pushes and fluid placement are all refused.
 */
package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Portal block used around {@link ExtraplanarGooBlock}.  It refuses every fluid, cannot be
 * destroyed by entities or pushed by pistons, and reports player contact to
 * {@link ExtraplanarPortalManager}.
 */
public final class ExtraplanarPortalBlock extends Block implements LiquidBlockContainer {

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;

    // Thin plane centred in the block, oriented by the axis.
    private static final VoxelShape X_SHAPE = Block.m_49796_(0, 0, 7, 16, 16, 9);
    /**
     * X_SHAPE runs the full width in x and spans z 7 to 9; this one is the same 2-pixel slab
     * turned a quarter, spanning x 7 to 9 across the full z.
     */
    private static final VoxelShape Z_SHAPE = Block.m_49796_(7, 0, 0, 9, 16, 16);

    public ExtraplanarPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the X axis, so a portal placed without setting AXIS uses X_SHAPE.
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // AXIS must be added here to exist on this block's states; reading it in the shape method
        // would fail otherwise.
        b.m_61104_(AXIS);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Any axis value other than X falls through to Z_SHAPE.
        return state.m_61143_(AXIS) == Direction.Axis.X ? X_SHAPE : Z_SHAPE;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Client levels and non-player entities are ignored, so only real server players reach the
        // manager.
        if (level instanceof ServerLevel sl && entity instanceof ServerPlayer player) {
            ExtraplanarPortalManager.get(sl.m_7654_()).handlePortalContact(sl, pos, player);
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        return PushReaction.BLOCK;
    }

    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Refusing here keeps buckets and flowing fluid from waterlogging or filling the portal.
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluidState) {
        // Returning false reports that no fluid was placed, leaving the state unchanged.
        return false;
    }
}
