// Stand-in for the host class net.minecraft.world.item.Rarity: holds only what this mod calls.
package net.minecraft.world.item;

public enum Rarity {
    RARE,
    EPIC
}
