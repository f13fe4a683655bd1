/*
 * Keeps the block state that spent goo replaced, saving it to NBT under ReplacedState through
 * BlockStateCodec and reading it back on load; unlike the spreading goo's entity, it carries no
 * generation.
 */
package com.dortaria.greygooredux.blockentity;

import com.dortaria.greygooredux.registry.ModBlockEntities;
import com.dortaria.greygooredux.util.BlockStateCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SpentBlackGooBlockEntity extends BlockEntity {
    /**
     * Air until initialize runs, so saving works before any state is set.
     */
    private BlockState replacedState = Blocks.f_50016_.m_49966_();

    public SpentBlackGooBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPENT_BLACK_GOO.get(), pos, state);
    }

    public void initialize(BlockState replacedState) {
        this.replacedState = replacedState;
        m_6596_();
    }

    public BlockState replacedState() { return replacedState; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("ReplacedState", BlockStateCodec.write(replacedState));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Without a ReplacedState key, the air default stays.
        if (tag.m_128441_("ReplacedState")) replacedState = BlockStateCodec.read(tag.m_128469_("ReplacedState"));
    }
}
