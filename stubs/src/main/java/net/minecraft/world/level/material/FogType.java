// Stand-in for the host enum net.minecraft.world.level.material.FogType: holds only what this mod calls.
package net.minecraft.world.level.material;

public enum FogType {
    NONE
}
