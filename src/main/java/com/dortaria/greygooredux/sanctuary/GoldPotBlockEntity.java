/*
 * A 27-slot chest-style container that also runs a single check on the floor beneath it. Every 20
 * game ticks until the check is marked done, serverTick waits for the 7 by 7 area below to be
 * loaded and then marks the check done. If the block below is Blocks.f_50141_ and a 7 by 3 band
 * around it holds the seven rainbow blocks in order along some horizontal direction, that centre
 * block becomes the middle rainbow block. Outside the sanctuary dimension the check is marked done
 * with no change.
 */
package com.dortaria.greygooredux.sanctuary;

import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Durable treasure inventory plus a one-time review of the rainbow floor beneath it.
 */
public final class GoldPotBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items =
            NonNullList.m_122780_(3 * 9, ItemStack.f_41583_);
    /**
     * Saved with the items; once true, serverTick returns at once and the floor is never examined
     * again.
     */
    private boolean supportReviewed;

    public GoldPotBlockEntity(BlockPos pos, BlockState state) {
        super(SanctuaryRegistry.GOLD_POT_ENTITY.get(), pos, state);
    }

    @Override
    public int m_6643_() {
        return 3 * 9;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.greygooredux.gold_pot");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return ChestMenu.m_39237_(containerId, inventory, this);
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> newItems) {
        items = newItems;
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        supportReviewed = nbt.m_128471_("RainbowSupportReviewed");
        // A fresh list is created before reading so slots absent from the tag end up empty instead
        // of keeping earlier contents.
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (!m_59631_(nbt)) ContainerHelper.m_18980_(nbt, items);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128379_("RainbowSupportReviewed", supportReviewed);
        if (!m_59634_(nbt)) ContainerHelper.m_18973_(nbt, items);
    }

    void finishSupportReview() {
        supportReviewed = true;
        m_6596_();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GoldPotBlockEntity pot) {
        // Runs only when the game time is a multiple of 20, e.g. at 40 but not 41.
        if (pot.supportReviewed || level.m_46467_() % 20L != 0L) return;
        if (!level.m_46472_().equals(PocketRealmPolicy.SANCTUARY)) {
            pot.finishSupportReview();
            return;
        }
        BlockPos floorCenter = pos.m_7495_();
        // If any of the 49 floor positions fails the check, the method returns without setting the
        // flag, so the review is retried on a later pass.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                if (!level.m_46805_(floorCenter.m_7918_(x, 0, z))) return;
            }
        }
        // This is the first point where the complete floor can be read without forcing generation.
        pot.finishSupportReview();
        try {
            if (!level.m_8055_(floorCenter).m_60713_(Blocks.f_50141_)) return;
            for (Direction horizontal : Direction.Plane.HORIZONTAL) {
                boolean complete = true;
                // along runs -3 to 3 and selects rainbow block along+3, so each row across the
                // band needs one colour; the three across values give 20 checked blocks per
                // direction once the centre is skipped.
                for (int along = -3; along <= 3 && complete; along++) {
                    for (int across = -1; across <= 1; across++) {
                        // The centre is the block that gets replaced, so it is not required to be
                        // rainbow.
                        if (along == 0 && across == 0) continue;
                        BlockPos candidate = floorCenter.m_5484_(horizontal, along)
                                .m_5484_(horizontal.m_122427_(), across);
                        if (!level.m_8055_(candidate).m_60713_(SanctuaryRegistry.RAINBOW_BLOCKS.get(along + 3).get())) {
                            complete = false;
                            break;
                        }
                    }
                }
                if (complete) {
                    // Index 3 is the middle of the seven colours, the one the band expects at
                    // along 0.
                    level.m_7731_(floorCenter, SanctuaryRegistry.RAINBOW_BLOCKS.get(3).get().m_49966_(), 3);
                    return;
                }
            }
        } catch (RuntimeException exception) {
            GreyGooRedux.LOGGER.warn(
                    "[heavenly] Treasure support could not be updated; inventory retained", exception);
        }
    }
}
