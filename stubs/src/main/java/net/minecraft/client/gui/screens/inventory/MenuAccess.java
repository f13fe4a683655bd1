// Stand-in for the host interface net.minecraft.client.gui.screens.inventory.MenuAccess: holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
}
