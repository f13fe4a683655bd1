package com.dortaria.greygooredux.hearth;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

/**
 * One block. One seed. A whole finished house.
 *
 * <p>The block is the seed {@link HearthGooItem} places; entities cannot
 * destroy it. The work happens in {@code HearthBuildManager}, triggered from
 * {@link #m_6402_}.
 */
public final class HearthGooBlock extends Block {
    public HearthGooBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only a placement by a player on the server starts anything. Any other placement leaves a
        // plain block with no build.
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof ServerPlayer player)) {
            return;
        }
        HearthBuildManager builds = HearthBuildManager.get(serverLevel.m_7654_());

        // A seed placed on a finished house may undo it; the seed is then
        // removed and refunded.
        String undone = builds.tryUndo(player, serverLevel, pos);
        if (undone != null) {
            serverLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            // The refund is skipped when this ability flag is set. Otherwise exactly one seed
            // built from the used stack goes back to the player.
            if (!player.m_150110_().f_35937_) {
                ItemStack refund = stack.m_41777_();
                refund.m_41764_(1);
                player.m_150109_().m_36054_(refund);
            }
            player.m_213846_(Component.m_237113_("[Grey Goo Redux] " + undone));
            return;
        }

        // Start a build with the template selected on the item stack.
        String refusal = builds.beginBuild(player, serverLevel, pos, HearthGooItem.chosenTemplate(stack));
        if (refusal != null) {
            // Refused: remove the seed, refund it, and say why.
            serverLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            if (!player.m_150110_().f_35937_) {
                ItemStack refund = stack.m_41777_();
                refund.m_41764_(1);
                player.m_150109_().m_36054_(refund);
            }
            player.m_213846_(Component.m_237113_("[Grey Goo Redux] " + refusal));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState,
            boolean movedByPiston) {
        // The manager is told before the superclass handling runs.
        if (level instanceof ServerLevel serverLevel && !state.m_60713_(newState.m_60734_())) {
            HearthBuildManager.get(serverLevel.m_7654_()).onSeedRemoved(serverLevel, pos);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }
}
