/*
 * Block entity typed by PredatorVaultRegistry.PORTAL_ENTITY. It only hands its type, position and
 * state to the base constructor and adds no fields or behaviour.
 */
package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds no gameplay state. */
public final class PredatorPortalBlockEntity extends BlockEntity {
	public PredatorPortalBlockEntity(BlockPos pos, BlockState state) {
		super(PredatorVaultRegistry.PORTAL_ENTITY.get(), pos, state);
	}
}
