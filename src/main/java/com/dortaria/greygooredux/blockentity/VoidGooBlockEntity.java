/*
 * Holds per-block spread state for void goo: an origin position, a non-negative generation and a
 * completion flag. initialize resets all three, markSpreadComplete latches the flag, and the save
 * and load overrides persist them under the Origin, Generation and SpreadComplete keys.
 */
package com.dortaria.greygooredux.blockentity;

import com.dortaria.greygooredux.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tracks the origin of a goo spread, this block's generation count from it, and whether this block
 * has finished spreading. It extends the end portal's block entity so that client/VoidGooRenderer,
 * a TheEndPortalRenderer, can draw it.
 */
public final class VoidGooBlockEntity extends TheEndPortalBlockEntity {
    /**
     * Never left null by the shown code: the constructor, initialize and load all fall back to
     * this block's own position, and origin() still guards against null.
     */
    private BlockPos origin;
    private int generation;
    private boolean spreadComplete;

    public VoidGooBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VOID_GOO.get(), pos, state);
        this.origin = pos.m_7949_();
    }

    public void initialize(BlockPos origin, int generation) {
        this.origin = origin == null ? f_58858_.m_7949_() : origin.m_7949_();
        // Negative generations are clamped, so -3 is stored as 0.
        this.generation = Math.max(0, generation);
        this.spreadComplete = false;
        m_6596_();
    }

    public BlockPos origin() {
        return origin == null ? f_58858_ : origin;
    }

    public int generation() {
        return generation;
    }

    public boolean spreadComplete() {
        return spreadComplete;
    }

    public void markSpreadComplete() {
        spreadComplete = true;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("Origin", origin().m_121878_());
        tag.m_128405_("Generation", generation);
        tag.m_128379_("SpreadComplete", spreadComplete);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without Origin makes the block its own origin, and a negative Generation is
        // clamped to 0 as in initialize.
        origin = tag.m_128441_("Origin") ? BlockPos.m_122022_(tag.m_128454_("Origin")) : f_58858_.m_7949_();
        generation = Math.max(0, tag.m_128451_("Generation"));
        spreadComplete = tag.m_128471_("SpreadComplete");
    }
}
