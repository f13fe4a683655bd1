// Stand-in for the host class net.minecraft.world.level.material.FluidState: holds only what this mod calls.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid m_76152_() {
        return type;
    }

    public boolean m_76178_() {
        return type instanceof EmptyFluid;
    }

    public boolean m_76170_() {
        return type instanceof FlowingFluid flowing && flowing.isSourceFluid();
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return type.m_205067_(tag);
    }

    /**
     * Equality here is by type, amount and falling, since each call builds a new state; the game
     * shares one instance per combination.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState other && other.type == type && other.amount == amount
                && other.falling == falling;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, falling);
    }

    @Override
    public String toString() {
        return type + "[amount=" + amount + (falling ? ",falling" : "") + "]";
    }
}
