package com.dortaria.greygooredux.block;

import com.dortaria.greygooredux.aetherial.AetherialSwarmManager;
import com.dortaria.greygooredux.sanctuary.DivineIntervention;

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
 * The Aetherial Goo seed.
 *
 * <p>Placed by a player on the server, it calls that player's guardian swarms and then clears
 * itself: the swarms are the goo, the block is only how they are called. Its default state keeps
 * the model shape, since the swarm renderer draws it.
 */
public final class AetherialGooBlock extends Block {

    public AetherialGooBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer player) {
            // A Goo Selector places through the block item and skips AetherialGooItem's own
            // check, so the Divine Intervention rest is enforced here as well.
            if (DivineIntervention.blocked(player)) {
                DivineIntervention.explain(player);
            } else {
                AetherialSwarmManager.activate(sl, player, pos);
            }
            // The seed cell clears either way; the stack is infinite, so nothing is lost.
            // Flag 3 notifies neighbours and sends the change to clients.
            sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
