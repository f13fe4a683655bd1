/*
 * A motionless goo block: it renders nothing, and its block entity only keeps the state it
 * replaced, with no placement, removal or tick behaviour of its own.
 */
package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.blockentity.SpentBlackGooBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class SpentBlackGooBlock extends BaseEntityBlock {
    public SpentBlackGooBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * INVISIBLE, so the replaced state is held but the block itself is not drawn.
     */
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    @Override @Nullable public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SpentBlackGooBlockEntity(pos, state); }
}
