// Stand-in for the host class net.minecraft.world.level.material.EmptyFluid: holds only what this mod calls.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    public EmptyFluid() {
        registerDefaultState(new FluidState(this, 0, false));
    }
}
