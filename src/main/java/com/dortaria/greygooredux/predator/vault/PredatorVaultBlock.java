/*
 * Block that pistons cannot move: getPistonPushReaction answers PushReaction.BLOCK for every
 * state, and all other behaviour comes from the given properties.
 */
package com.dortaria.greygooredux.predator.vault;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public final class PredatorVaultBlock extends Block {

	public PredatorVaultBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public PushReaction getPistonPushReaction(BlockState state) {
		return PushReaction.BLOCK;
	}
}
