// Stand-in for the host class net.minecraft.world.ticks.TickAccess: holds only what this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface TickAccess<T> {
    void m_183393_(ScheduledTick<T> tick);

    boolean m_183582_(BlockPos pos, T type);
}
