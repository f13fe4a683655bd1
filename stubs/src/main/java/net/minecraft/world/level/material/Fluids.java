// Stand-in for the host class net.minecraft.world.level.material.Fluids: holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluids {
    public static final Fluid f_76191_ = register("empty", new EmptyFluid());
    private static final FlowingFluid[] WATER = FlowingFluid.pair(5);
    /**
     * A fixed 30 ticks everywhere in this stub; the game's lava flows every 10 ticks in ultra-warm
     * dimensions.
     */
    private static final FlowingFluid[] LAVA = FlowingFluid.pair(30);
    public static final FlowingFluid f_76192_ = register("flowing_water", WATER[1]);
    public static final FlowingFluid f_76193_ = register("water", WATER[0]);
    public static final FlowingFluid f_76194_ = register("flowing_lava", LAVA[1]);
    public static final FlowingFluid f_76195_ = register("lava", LAVA[0]);

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.m_122961_(BuiltInRegistries.f_257020_, id, fluid);
    }
}
