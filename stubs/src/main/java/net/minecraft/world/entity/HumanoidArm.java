// Stand-in for the host class net.minecraft.world.entity.HumanoidArm: holds only what this mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    RIGHT
}
