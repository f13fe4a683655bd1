// Stand-in for the host class net.minecraft.world.entity.MobCategory: holds only what this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    MISC
}
