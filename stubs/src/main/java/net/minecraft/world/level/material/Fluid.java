// Stand-in for the host class net.minecraft.world.level.material.Fluid: holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;

public abstract class Fluid {
    private FluidState defaultState;

    protected Fluid() {
    }

    protected final void registerDefaultState(FluidState state) {
        this.defaultState = state;
    }

    public final FluidState m_76145_() {
        return defaultState;
    }

    /**
     * A fixed 0 in this stub; in the game each fluid kind supplies its own tick delay.
     */
    public int m_6718_(LevelReader level) {
        return 0;
    }

    public boolean m_6212_(Fluid other) {
        return other == this;
    }

    public boolean m_205067_(TagKey<Fluid> tag) {
        return BuiltInRegistries.f_257020_.m_263177_(this).m_203656_(tag);
    }

    @Override
    public String toString() {
        Object id = BuiltInRegistries.f_257020_.m_7981_(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
