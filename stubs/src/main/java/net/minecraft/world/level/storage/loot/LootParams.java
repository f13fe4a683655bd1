// Stand-in for the host class net.minecraft.world.level.storage.loot.LootParams: holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;

    /**
     * The parameter map is dropped in this stub, so only the level can be read back, unlike the
     * game's, which keeps each value.
     */
    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
    }

    public ServerLevel m_287258_() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public LootParams m_287235_(LootContextParamSet set) {
            // Only missing required keys are rejected here; the game also rejects parameters the
            // set does not allow.
            for (LootContextParam<?> required : set.m_81394_()) {
                if (!params.containsKey(required)) {
                    throw new IllegalArgumentException("Missing required loot parameter " + required);
                }
            }
            return new LootParams(level, new HashMap<>(params));
        }
    }
}
