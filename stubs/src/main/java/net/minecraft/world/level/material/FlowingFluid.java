// Stand-in for the host class net.minecraft.world.level.material.FlowingFluid: holds only what this mod calls.
// One FlowingFluid stands for a source fluid and its flowing twin ("water" and "flowing_water").
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final int tickDelay;
    private FlowingFluid twin;

    FlowingFluid(boolean source, int tickDelay) {
        this.source = source;
        this.tickDelay = tickDelay;
        registerDefaultState(new FluidState(this, 8, false));
    }

    static FlowingFluid[] pair(int tickDelay) {
        FlowingFluid flowing = new FlowingFluid(false, tickDelay);
        FlowingFluid source = new FlowingFluid(true, tickDelay);
        flowing.twin = source;
        source.twin = flowing;
        return new FlowingFluid[] {source, flowing};
    }

    boolean isSourceFluid() {
        return source;
    }

    public FluidState m_75953_(int amount, boolean falling) {
        FlowingFluid flowing = source ? twin : this;
        return new FluidState(flowing, amount, falling);
    }

    @Override
    public int m_6718_(LevelReader level) {
        return tickDelay;
    }

    @Override
    public boolean m_6212_(Fluid other) {
        return other == this || other == twin;
    }
}
