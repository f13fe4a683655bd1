// Stand-in for the host enum net.minecraft.world.level.block.Mirror: holds only what this mod calls.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK
}
