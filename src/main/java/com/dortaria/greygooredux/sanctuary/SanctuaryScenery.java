/*
 * Builds and caches, per biome, a copy of that biome's generation settings for Sanctuary use. The
 * copy keeps every carver, swaps two bumblezone features for vanilla ones, and drops features that
 * permitsFeature rejects or that repeat an id already kept.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class SanctuaryScenery {
    public static final Set<String> STRUCTURES = Set.of(
        "alexscaves:donut_arch", "alexscaves:soda_bottle");
    private static final Set<String> BUMBLEZONE = Set.of("floral_surface",
        "trees_cherry", "pollinated_surface_thin", "pollinated_surface_thick");

    /**
     * Filtered settings are computed once per biome holder and reused, and the concurrent map
     * allows lookups from more than one thread.
     */
    private final ConcurrentHashMap<Holder<Biome>, BiomeGenerationSettings> cache =
        new ConcurrentHashMap<>();
    /**
     * With no getter, as with the no-argument constructor, the swapped bumblezone features are
     * dropped instead of replaced.
     */
    private final HolderGetter<PlacedFeature> features;

    public SanctuaryScenery() {
        this(null);
    }

    public SanctuaryScenery(HolderGetter<PlacedFeature> features) {
        this.features = features;
    }

    public BiomeGenerationSettings settings(Holder<Biome> biome) {
        return cache.computeIfAbsent(biome, this::filter);
    }

    private BiomeGenerationSettings filter(Holder<Biome> biome) {
        BiomeGenerationSettings original =
            biome.m_203334_().m_47536_();
        BiomeGenerationSettings.PlainBuilder builder =
            new BiomeGenerationSettings.PlainBuilder();
        // Carvers are copied stage by stage without filtering.
        for (GenerationStep.Carving step : original.getCarvingStages()) {
            for (Holder<ConfiguredWorldCarver<?>> carver :
                    original.m_204187_(step)) {
                builder.m_254863_(step, carver);
            }
        }
        List<HolderSet<PlacedFeature>> stages = original.m_47818_();
        Set<ResourceLocation> allowed = new HashSet<>();
        for (int stage = 0; stage < stages.size(); stage++) {
            for (Holder<PlacedFeature> placed : stages.get(stage)) {
                Optional<ResourceKey<PlacedFeature>> key = placed.m_203543_();
                // A feature holder without a registry key is skipped, because there is no id to
                // filter on.
                if (key.isEmpty()) continue;
                ResourceLocation id = key.get().m_135782_();
                // Only floral_surface and trees_cherry from the_bumblezone are replaced, by
                // minecraft:flower_meadow and minecraft:trees_cherry, and the replacement is
                // looked up through the features getter.
                String replacement = id.toString().equals(
                    "the_bumblezone:floral_surface")
                    ? "minecraft:flower_meadow"
                    : id.toString().equals("the_bumblezone:trees_cherry")
                    ? "minecraft:trees_cherry" : null;
                if (replacement != null) {
                    if (features == null) continue;
                    id = new ResourceLocation(replacement);
                    placed = features.m_255043_(ResourceKey.m_135785_(
                        Registries.f_256988_, id));
                }
                // The vanilla id is the one tested after a swap. allowed is shared across all
                // stages, so an id kept in an earlier stage is dropped from later ones.
                if (permitsFeature(id) && allowed.add(id)) {
                    builder.m_254982_(stage, placed);
                }
            }
        }
        return builder.m_255380_();
    }

    /**
     * Bumblezone features are admitted only from a fixed list; every other
     * feature is admitted unless its path names a hazard such as a monster
     * room, dungeon, spawner, infestation, sculk, trap, magma or lava surface.
     */
    public static boolean permitsFeature(ResourceLocation id) {
        String path = id.m_135815_();
        if (id.m_135827_().equals("the_bumblezone")) {
            return BUMBLEZONE.contains(path);
        }
        // These are substring tests, so minecraft:monster_room_deep and anything containing trap
        // are rejected, while lake_lava_underground passes because only lake_lava_surface is
        // listed.
        return !path.contains("monster_room") && !path.contains("dungeon")
            && !path.contains("spawner") && !path.contains("infested")
            && !path.contains("sculk") && !path.contains("trap")
            && !path.contains("thermal_vent")
            && !path.contains("underwater_magma")
            && !path.contains("ore_magma")
            && !path.contains("lake_lava_surface");
    }
}
