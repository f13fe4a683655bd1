/*
 * Decides which biome fills each position of the sanctuary dimension, picking from a fixed vanilla
 * list and whichever optional biomes are registered. The constructor builds the candidate lists
 * once, keeping an optional biome only if the combined feature order still sorts. Queries then
 * check a shallow cave band first, then ocean, coast and river climate bands, and finally a
 * jittered 96-block cell layout that hashes each cell to one land biome. Surface results are
 * cached per thread and per sampler, keyed by x and z only, since surface selection never reads y.
 */
package com.dortaria.greygooredux.sanctuary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dortaria.greygooredux.GreyGooRedux;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class SanctuaryBiomeSource extends BiomeSource {
  /**
   * Decodes from two registry lookups, biomes and placed features, which feed the two-argument
   * constructor.
   */
  public static final Codec<SanctuaryBiomeSource> CODEC =
      RecordCodecBuilder.create(instance -> instance.group(
          RegistryOps.m_255175_(Registries.f_256952_),
          RegistryOps.m_255175_(Registries.f_256988_)).apply(instance, SanctuaryBiomeSource::new));
  public static final List<String> VANILLA = List.of(
      "minecraft:flower_forest", "minecraft:cherry_grove", "minecraft:meadow", "minecraft:sunflower_plains",
      "minecraft:birch_forest", "minecraft:old_growth_birch_forest", "minecraft:sparse_jungle",
      "minecraft:bamboo_jungle", "minecraft:plains");
  public static final List<String> OPTIONAL = List.of(
      "ars_nouveau:archwood_forest", "biomesoplenty:auroral_garden", "biomesoplenty:lavender_field",
      "biomesoplenty:orchard", "biomesoplenty:rainforest", "biomesoplenty:snowblossom_grove",
      "biomesoplenty:tropics", "biomesoplenty:lush_savanna", "biomesoplenty:lush_desert",
      "aether:skyroot_forest", "aether:skyroot_grove", "aether:skyroot_meadow",
      "aether:skyroot_woodland", "deep_aether:aerglow_forest", "deep_aether:aerlavender_fields",
      "deep_aether:blue_aerglow_forest", "deep_aether:golden_grove", "deep_aether:golden_heights",
      "deep_aether:luminescent_forest", "deep_aether:mystic_aerglow_forest", "tropicraft:bamboo_rainforest",
      "tropicraft:osa_rainforest", "tropicraft:rainforest", "tropicraft:tropics",
      "twilightforest:enchanted_forest", "the_boreal:auroral_forest", "the_boreal:snowy_auroral_forest",
      "the_bumblezone:floral_meadow", "the_bumblezone:pollinated_fields");
  public static final String CANDY_CAVE = "alexscaves:candy_cavity";
  /** Optional underground biomes used alongside lush caves when their features sort compatibly. */
  public static final List<String> CAVES = List.of(CANDY_CAVE, "biomesoplenty:glowing_grotto",
      "the_boreal:crystal_depths", "divinerpg:iceika/sheltered_garden", "divinerpg:iceika/chilly_cavern");
  public final SanctuaryScenery scenery;
  /**
   * Land biomes for cell selection only; ocean, coast, river and cave biomes are held separately.
   */
  private final List<Holder<Biome>> land;
  /**
   * Every biome this source can return, which is also the list the feature sorter accepted.
   */
  private final List<Holder<Biome>> all;
  private final Holder<Biome> ocean;
  private final Holder<Biome> coast;
  private final Holder<Biome> river;
  private final List<Holder<Biome>> caves;
  /**
   * Each thread gets its own cache, so the unsynchronised HashMap inside is never shared between
   * threads.
   */
  private final ThreadLocal<SampleCache> cache = ThreadLocal.withInitial(SampleCache::new);

  public SanctuaryBiomeSource(HolderGetter<Biome> registry) {
    this(registry, null);
  }

  /**
   * Vanilla, ocean, coast, river and lush caves go into the sortable list first, so each optional
   * or cave biome is tested against all of them and against every candidate accepted before it.
   * Vanilla keys are looked up directly; optional and cave keys use an Optional lookup and are
   * skipped when absent.
   */
  public SanctuaryBiomeSource(HolderGetter<Biome> registry, HolderGetter<PlacedFeature> features) {
    this.scenery = new SanctuaryScenery(features);
    List<Holder<Biome>> selected = new ArrayList<>();
    for (String id : VANILLA) selected.add(registry.m_255043_(key(id)));
    this.ocean = registry.m_255043_(key("minecraft:warm_ocean"));
    this.coast = registry.m_255043_(key("minecraft:beach"));
    this.river = registry.m_255043_(key("minecraft:river"));
    List<Holder<Biome>> sortable = new ArrayList<>(selected);
    sortable.addAll(List.of(this.ocean, this.coast, this.river));
    List<Holder<Biome>> underground = new ArrayList<>();
    underground.add(registry.m_255043_(key("minecraft:lush_caves")));
    sortable.addAll(underground);
    // Optional biomes are kept only if the combined feature order still sorts.
    for (String id : OPTIONAL) {
      Optional<Holder.Reference<Biome>> holder = registry.m_254902_(key(id));
      if (holder.isEmpty()) continue;
      sortable.add(holder.get());
      try {
        FeatureSorter.m_220603_(sortable, b -> scenery.settings(b).m_47818_(), true);
        selected.add(holder.get());
      } catch (IllegalStateException incompatible) {
        // Undoes the tentative append so the next candidate is sorted without the rejected biome.
        sortable.remove(sortable.size() - 1);
        GreyGooRedux.LOGGER.warn("[aetherial] Sanctuary uses vanilla scenery in place of incompatible biome {}", id);
      }
    }
    for (String id : CAVES) {
      Holder<Biome> cave = registry.m_254902_(key(id)).orElse(null);
      if (cave == null) continue;
      sortable.add(cave);
      try {
        FeatureSorter.m_220603_(sortable, b -> scenery.settings(b).m_47818_(), true);
        underground.add(cave);
      } catch (IllegalStateException incompatible) {
        sortable.remove(sortable.size() - 1);
        GreyGooRedux.LOGGER.warn("[aetherial] Lush caves replace incompatible underground scenery {}", id);
      }
    }
    // Immutable copies freeze the lists; later lookups index into them with floorMod, so none may
    // be empty.
    this.caves = List.copyOf(underground);
    this.land = List.copyOf(selected);
    this.all = List.copyOf(sortable);
  }

  public static ResourceKey<Biome> key(String id) {
    return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id));
  }

  public List<Holder<Biome>> landBiomes() {
    return this.land;
  }

  @Override
  protected Codec<? extends BiomeSource> m_5820_() {
    return CODEC;
  }

  @Override
  protected Stream<Holder<Biome>> m_274359_() {
    return this.all.stream();
  }

  /**
   * Cave points are answered before the cache is consulted because the cache key ignores y; a
   * cached surface result would otherwise be returned inside the cave band.
   */
  @Override
  public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
    // Deep points in the cave band take a cave biome chosen per 64-block region.
    if (y >= -12 && y <= 6) {
      Climate.TargetPoint here = sampler.m_183445_(x, y, z);
      if (here.f_187007_() > 4500L) {
        // floorDiv keeps negative coordinates in their own cells: x from -64 to -1 gives cell -1,
        // not 0. The mask stops a negative z cell from overwriting the x half of the packed long.
        long cell = mix(((long) Math.floorDiv(x, 64) << 32) ^ (Math.floorDiv(z, 64) & 0xFFFFFFFFL));
        // floorMod gives a non-negative index even when the mixed value is negative.
        return this.caves.get(Math.floorMod(cell, this.caves.size()));
      }
    }
    SampleCache local = this.cache.get();
    // Samplers are compared by identity; a new sampler invalidates every stored entry.
    if (local.sampler != sampler) {
      local.entries.clear();
      local.sampler = sampler;
    }
    // Packs x into the high 32 bits and z into the low 32; for example z = -1 becomes 0xFFFFFFFF
    // in the low half only.
    long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    Holder<Biome> cached = local.entries.get(key);
    if (cached != null) return cached;
    Holder<Biome> selected = select(x, z, sampler);
    // Clearing the whole map at 512 entries bounds memory without tracking which entries are
    // oldest.
    if (local.entries.size() >= 512) local.entries.clear();
    local.entries.put(key, selected);
    return selected;
  }

  private Holder<Biome> select(int x, int z, Climate.Sampler sampler) {
    // Climate is always read at y = 16, so the result depends only on x and z.
    Climate.TargetPoint climate = sampler.m_183445_(x, 16, z);
    // Thresholds are checked in order, so a value below -1900 is ocean even though it is also
    // below -1700.
    if (climate.f_187005_() < -1900L) return this.ocean;
    if (climate.f_187005_() < -1700L) return this.coast;
    if (Math.abs(climate.f_187008_()) < 100L && climate.f_187006_() > 1500L) return this.river;
    // The point and its eight neighbouring 96-block cells are searched, because a neighbour's
    // jittered centre can be nearer than the home cell's.
    int cellX = Math.floorDiv(x, 96);
    int cellZ = Math.floorDiv(z, 96);
    double nearest = Double.POSITIVE_INFINITY;
    long selection = 0;
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        int cx = cellX + dx;
        int cz = cellZ + dz;
        // Mixing the cell coordinates with the climate sample at the cell corner gives each cell a
        // seed that is stable for the same sampler.
        long seed = mix(((long) cx << 32) ^ (cz & 0xFFFFFFFFL) ^ sampler.m_183445_(cx * 96, 16, cz * 96).hashCode());
        // The low 16 bits place the centre between 20 and 76 blocks into the cell: 0 gives 20,
        // 0xFFFF gives 76, so centres stay away from cell edges.
        double px = cx * 96.0 + 20.0 + ((seed & 0xFFFFL) / 65535.0) * 56.0;
        double pz = cz * 96.0 + 20.0 + (((seed >>> 16) & 0xFFFFL) / 65535.0) * 56.0;
        double distance = (px - x) * (px - x) + (pz - z) * (pz - z);
        // Strict comparison keeps the first cell in loop order when two distances tie.
        if (distance < nearest) {
          nearest = distance;
          selection = seed;
        }
      }
    }
    // The winning cell's seed, not its position, chooses the biome, so all points nearest to one
    // centre share a biome.
    return this.land.get(Math.floorMod(selection, this.land.size()));
  }

  /**
   * Scrambles the bits of a packed coordinate so that adjacent cells produce unrelated values.
   */
  static long mix(long value) {
    value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
    value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
    return value ^ (value >>> 31);
  }

  /**
   * Holds the sampler the entries were computed with, so stale entries are dropped when it
   * changes.
   */
  private static final class SampleCache {
    Climate.Sampler sampler;
    final Map<Long, Holder<Biome>> entries = new HashMap<>();
  }
}
