/*
 * Block that creates a PredatorSingularityBlockEntity wherever it is placed and is drawn as an
 * animated block entity. Using it on the server opens PredatorVaultMenu at the block's position,
 * passing 0 as the last argument. Both sides report the use as handled.
 */
package com.dortaria.greygooredux.predator.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Interactive chamber singularity; using it opens the vault menu. */
public final class PredatorSingularityBlock extends BaseEntityBlock {
	public PredatorSingularityBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new PredatorSingularityBlockEntity(pos, state);
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		// Drawn only by the block entity renderer, not by a block model.
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Only the server-side player instance opens the menu; on the client the check fails and
		// nothing is opened.
		if (player instanceof ServerPlayer serverPlayer) PredatorVaultMenu.open(serverPlayer, pos, 0);
		// The level's f_46443_ flag is passed so the client and server halves of the same use
		// return their matching result.
		return InteractionResult.m_19078_(level.f_46443_);
	}
}
