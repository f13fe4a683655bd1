// Stand-in for the host class net.minecraft.world.item.UseAnim: holds only what this mod calls.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    DRINK,
}
