// Stand-in for the host class net.minecraft.world.ticks.ScheduledTick: holds only what this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T f_193376_, BlockPos f_193377_, long f_193378_, TickPriority f_193379_, long f_193380_) {
}
