package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The pot of gold at the foot of a rainbow bridge. Its block entity holds the rainbow treasure;
 * opening its chest menu is the only way to take it.
 */
public final class GoldPotBlock extends Block implements EntityBlock {
    public GoldPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GoldPotBlockEntity(pos, state);
    }

    /**
     * Only the server reviews the rainbow floor under the pot, and only for the pot's own type.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        if (level.f_46443_ || type != SanctuaryRegistry.GOLD_POT_ENTITY.get()) return null;
        return (tickLevel, pos, tickState, entity) ->
                GoldPotBlockEntity.serverTick(tickLevel, pos, tickState, (GoldPotBlockEntity) entity);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The menu opens on the server; its loot table is rolled the first time it opens.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof GoldPotBlockEntity pot) {
            player.m_5893_(pot);
        }
        // Success on the client and consume on the server, so the hand swings once.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of this same block keeps the treasure; anything else spills it.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof GoldPotBlockEntity pot) {
            Containers.m_19002_(level, pos, pot);
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
}
