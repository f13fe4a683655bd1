package com.dortaria.greygooredux.predator.vault;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Block entity backing the singularity block, used for its rendering. */
public final class PredatorSingularityBlockEntity extends BlockEntity {
	public PredatorSingularityBlockEntity(BlockPos pos, BlockState state) {
		super(PredatorVaultRegistry.SINGULARITY_ENTITY.get(), pos, state);
	}

	/** The render box extends past the block so block-entity culling does not clip the effect. */
	@Override
	public AABB getRenderBoundingBox() {
		// Inflating the one-block box by 1.5 on every side gives a 4x4x4 box centred on the block.
		return new AABB(m_58899_()).m_82400_(1.5);
	}
}
