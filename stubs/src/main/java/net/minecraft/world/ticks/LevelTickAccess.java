// Stand-in for the host class net.minecraft.world.ticks.LevelTickAccess: holds only what this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> extends TickAccess<T> {
    boolean m_183588_(BlockPos pos, T type);
}
