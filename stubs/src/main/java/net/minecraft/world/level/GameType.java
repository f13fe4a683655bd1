// Stand-in for the host class net.minecraft.world.level.GameType: holds only what this mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR;

}
