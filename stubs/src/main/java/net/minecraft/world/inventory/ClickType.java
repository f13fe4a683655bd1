// Stand-in for the host class net.minecraft.world.inventory.ClickType: holds only what this mod calls.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
}
