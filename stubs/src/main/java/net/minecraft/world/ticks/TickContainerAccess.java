// Stand-in for the host class net.minecraft.world.ticks.TickContainerAccess: holds only what this mod calls.
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> extends TickAccess<T> {
}
