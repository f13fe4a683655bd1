// Stand-in for the host class net.minecraft.world.entity.monster.Enemy: holds only what this mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
