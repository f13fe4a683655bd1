// Stand-in for the host class net.minecraft.world.level.biome.Biomes: holds only what this mod calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> f_48173_ = key("the_void");
    public static final ResourceKey<Biome> f_48202_ = key("plains");

    /** The vanilla biome ids the stand-in's biome registry holds. */
    public static final List<String> VANILLA_IDS = List.of("the_void", "plains", "sunflower_plains", "meadow",
            "flower_forest", "cherry_grove", "forest", "birch_forest", "old_growth_birch_forest", "jungle",
            "sparse_jungle", "bamboo_jungle", "ocean", "warm_ocean", "beach", "river", "lush_caves", "dripstone_caves",
            "desert", "savanna", "taiga", "snowy_plains", "nether_wastes", "the_end");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
