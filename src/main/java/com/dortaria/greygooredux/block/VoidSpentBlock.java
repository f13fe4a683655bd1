package com.dortaria.greygooredux.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The emptiness Void Goo leaves where its older inner cells vanish.
 *
 * <p>It draws nothing and has no shape, so it looks and behaves like open air, but it is not air:
 * Void Goo does not spread back into it, and Prismatic Goo clears it as it passes.
 */
public final class VoidSpentBlock extends Block {

    public VoidSpentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // No outline either, so the crosshair passes through as it does through air.
        return Shapes.m_83040_();
    }
}
