package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.extraplanar.ExtraplanarPortalManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * The Extraplanar goo core.
 *
 * <p>When placed by a player it asks {@link ExtraplanarPortalManager} to begin a portal; if
 * that fails, the block is removed again.  Entities cannot destroy it and pistons cannot
 * push it.
 */
public final class ExtraplanarGooBlock extends Block {

    public ExtraplanarGooBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only server-side placement by a player starts a portal. Any other placement leaves the
        // block in place with no portal.
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer player) {
            // Start the binding portal; if it cannot begin, the block is removed.
            if (!ExtraplanarPortalManager.get(sl.m_7654_()).beginPortal(player, sl, pos)) {
                // Flag 3 notifies neighbours and sends the change to clients.
                sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    // Entities cannot destroy it.
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot push the block, and it also blocks their movement.
        return PushReaction.BLOCK;
    }
}
