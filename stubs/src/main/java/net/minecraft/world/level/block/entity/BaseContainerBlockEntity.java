// Stand-in for the host class net.minecraft.world.level.block.entity.BaseContainerBlockEntity: holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    @Nullable
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The name is read and written as plain text in this stub, whereas Minecraft stores it as
        // a JSON text component, so formatting does not survive here.
        if (tag.m_128425_("CustomName", 8)) {
            this.name = Component.m_237113_(tag.m_128461_("CustomName"));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (name != null) {
            tag.m_128359_("CustomName", name.getString());
        }
    }

    protected abstract Component m_6820_();

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // No lock check here, unlike Minecraft, which returns null when the player may not open
        // the container.
        return m_6555_(containerId, inventory);
    }

    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);
}
