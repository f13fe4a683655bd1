// Stand-in for the host class net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    public static final LootContextParamSet f_81411_ = new LootContextParamSet(Set.of(LootContextParams.f_81460_));

    private LootContextParamSets() {
    }
}
