// Stand-in for the host class net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;

    public LootContextParamSet(Set<LootContextParam<?>> required) {
        this.required = required;
    }

    public Set<LootContextParam<?>> m_81394_() {
        return required;
    }
}
