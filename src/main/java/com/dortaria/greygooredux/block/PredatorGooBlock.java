package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.predator.PredatorEyeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Predator Goo seed.
 *
 * <p>Placed by a player on the server, it calls that player's Predator eye and then clears
 * itself. The eye manager reports to the player whether the eye could appear.
 */
public final class PredatorGooBlock extends Block {

    public PredatorGooBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer player) {
            PredatorEyeManager.activate(sl, player, pos);
            // The seed cell clears whether or not the eye appeared; the stack is infinite, so
            // nothing is lost. Flag 3 notifies neighbours and sends the change to clients.
            sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
