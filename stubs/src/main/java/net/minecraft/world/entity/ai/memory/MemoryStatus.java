// Stand-in for the host class net.minecraft.world.entity.ai.memory.MemoryStatus: holds only what this mod calls.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
