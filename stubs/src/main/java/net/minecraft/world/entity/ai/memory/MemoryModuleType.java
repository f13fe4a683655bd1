// Stand-in for the host class net.minecraft.world.entity.ai.memory.MemoryModuleType: holds only what this mod calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override public String toString() { return "minecraft:" + name; }
}
