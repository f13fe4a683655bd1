// Stand-in for the host class net.minecraft.world.ticks.TickPriority: holds only what this mod calls.
package net.minecraft.world.ticks;

public enum TickPriority {
    NORMAL,
}
