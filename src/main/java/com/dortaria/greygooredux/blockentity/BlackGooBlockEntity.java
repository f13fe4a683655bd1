/*
 * Holds the per-position data of spreading goo: the state the goo replaced and its generation. The
 * block writes both through initialize, and they are saved to and loaded from NBT under
 * ReplacedState and Generation, with the state encoded by BlockStateCodec.
 */
package com.dortaria.greygooredux.blockentity;

import com.dortaria.greygooredux.registry.ModBlockEntities;
import com.dortaria.greygooredux.util.BlockStateCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlackGooBlockEntity extends BlockEntity {
    /**
     * Air until initialize runs, so an entity that was never set up still has a state to save.
     */
    private BlockState replacedState = Blocks.f_50016_.m_49966_();
    private int generation;

    public BlackGooBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BLACK_GOO.get(), pos, state);
    }

    public void initialize(BlockState replacedState, int generation) {
        this.replacedState = replacedState;
        this.generation = generation;
        m_6596_();
    }

    public BlockState replacedState() { return replacedState; }
    public int generation() { return generation; }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("ReplacedState", BlockStateCodec.write(replacedState));
        tag.m_128405_("Generation", generation);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing ReplacedState key leaves the air default in place.
        if (tag.m_128441_("ReplacedState")) replacedState = BlockStateCodec.read(tag.m_128469_("ReplacedState"));
        generation = tag.m_128451_("Generation");
    }
}
