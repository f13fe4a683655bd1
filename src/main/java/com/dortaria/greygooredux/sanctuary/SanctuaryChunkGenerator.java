/*
 * Runs the inherited noise-based generation with surface rules extended for modded sanctuary
 * biomes, places only whitelisted structure sets, and writes sky islands into each region. The
 * constructor adapts the given settings, but the untouched holder is kept for serialization, so a
 * saved generator stores the base settings and is adapted again on load. The adapted rule sequence
 * tries biome-specific rules before the base surface rule.
 */
package com.dortaria.greygooredux.sanctuary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Noise generator that layers extra surface rules over its base settings and adds sky islands. */
public final class SanctuaryChunkGenerator extends NoiseBasedChunkGenerator {
  /**
   * Serializes the original settings holder rather than the adapted one, so the extra rules are
   * not stored and then added a second time when decoded.
   */
  public static final Codec<SanctuaryChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      BiomeSource.f_47888_.fieldOf("biome_source").forGetter(ChunkGenerator::m_62218_),
      NoiseGeneratorSettings.f_64431_.fieldOf("settings")
          .forGetter(generator -> generator.baseSettings)).apply(instance, SanctuaryChunkGenerator::new));
  private final Holder<NoiseGeneratorSettings> baseSettings;
  private final SanctuarySkyIslands skyIslands = new SanctuarySkyIslands();

  public SanctuaryChunkGenerator(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings) {
    // The parent receives a direct holder of the adapted settings, which is not tied to any
    // registry entry.
    super(biomes, Holder.m_205709_(adapt(settings.m_203334_())));
    this.baseSettings = settings;
  }

  @Override
  protected Codec<? extends ChunkGenerator> m_6909_() {
    return CODEC;
  }

  /**
   * Builds a rule list in which each modded rule is guarded by its biome, with the base surface
   * rule appended last. The sequence uses the first rule that yields a block, so modded blocks
   * take priority only inside their own biomes.
   */
  static NoiseGeneratorSettings adapt(NoiseGeneratorSettings base) {
    List<SurfaceRules.RuleSource> rules = new ArrayList<>();
    for (String biome : SanctuaryBiomeSource.OPTIONAL) {
      // Golden heights and golden grove get their own grass block; every other aether-style biome
      // gets the shared grass block over the same dirt.
      if (biome.startsWith("aether:") || biome.startsWith("deep_aether:")) {
        String grass = biome.equals("deep_aether:golden_heights") || biome.equals("deep_aether:golden_grove")
            ? "deep_aether:golden_heights_grass_block" : "aether:aether_grass_block";
        addSurface(rules, biome, grass, "aether:aether_dirt");
      } else if (biome.startsWith("the_boreal:")) {
        addSurface(rules, biome, "the_boreal:glacial_grass_block", "the_boreal:glacial_dirt");
      }
    }
    addCaveSurface(rules, SanctuaryBiomeSource.CANDY_CAVE, "alexscaves:block_of_frosted_chocolate", "alexscaves:cake_layer");
    addCaveSurface(rules, "the_boreal:crystal_depths", "the_boreal:boreal_stone", "the_boreal:boreal_stone");
    addCaveSurface(rules, "divinerpg:iceika/sheltered_garden", "divinerpg:brittle_moss", "divinerpg:frozen_stone");
    addCaveSurface(rules, "divinerpg:iceika/chilly_cavern", "divinerpg:frozen_stone", "divinerpg:frozen_stone");
    rules.add(base.f_188871_());
    // Copies every field of the base settings unchanged except the surface rule, which becomes the
    // combined sequence.
    return new NoiseGeneratorSettings(base.f_64439_(), base.f_64440_(), base.f_64441_(), base.f_209353_(),
        SurfaceRules.m_198272_(rules.toArray(SurfaceRules.RuleSource[]::new)), base.f_224370_(), base.f_64444_(),
        base.f_64445_(), base.f_158533_(), base.m_209369_(), base.f_209354_());
  }

  private static void addSurface(List<SurfaceRules.RuleSource> rules, String biome, String grass, String dirt) {
    ResourceLocation top = new ResourceLocation(grass);
    ResourceLocation below = new ResourceLocation(dirt);
    // A rule is added only if both blocks are registered, so a biome whose blocks are absent keeps
    // the base surface.
    if (!BuiltInRegistries.f_256975_.m_7804_(top) || !BuiltInRegistries.f_256975_.m_7804_(below)) return;
    // Under the biome check, a further condition gates a two-step sequence: the first condition
    // places the grass block and the second places dirt.
    rules.add(SurfaceRules.m_189394_(
        SurfaceRules.m_189416_(SanctuaryBiomeSource.key(biome)),
        SurfaceRules.m_189394_(SurfaceRules.m_189425_(), SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189375_,
                SurfaceRules.m_189390_(BuiltInRegistries.f_256975_.m_7745_(top).m_49966_())),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_,
                SurfaceRules.m_189390_(BuiltInRegistries.f_256975_.m_7745_(below).m_49966_()))))));
  }

  /** Gives a cave biome its floor and rock blocks, when both blocks are registered. */
  private static void addCaveSurface(List<SurfaceRules.RuleSource> rules, String biome, String floor, String rock) {
    ResourceLocation top = new ResourceLocation(floor);
    ResourceLocation base = new ResourceLocation(rock);
    if (!BuiltInRegistries.f_256975_.m_7804_(top) || !BuiltInRegistries.f_256975_.m_7804_(base)) return;
    // Unlike land biomes, cave rules have no extra gate and add a third condition that also uses
    // the rock block.
    rules.add(SurfaceRules.m_189394_(
        SurfaceRules.m_189416_(SanctuaryBiomeSource.key(biome)),
        SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189375_,
                SurfaceRules.m_189390_(BuiltInRegistries.f_256975_.m_7745_(top).m_49966_())),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_,
                SurfaceRules.m_189390_(BuiltInRegistries.f_256975_.m_7745_(base).m_49966_())),
            SurfaceRules.m_189394_(SurfaceRules.f_189377_,
                SurfaceRules.m_189390_(BuiltInRegistries.f_256975_.m_7745_(base).m_49966_())))));
  }

  @Override
  public ChunkGeneratorStructureState m_255169_(
      HolderLookup<StructureSet> sets, RandomState random, long seed) {
    // Only structure sets whose every structure is in the sanctuary list are placed.
    return ChunkGeneratorStructureState.m_255081_(random, seed, m_62218_(),
        sets.m_255348_(structureSet -> !structureSet.f_210003_().isEmpty()
            && structureSet.f_210003_().stream()
                .allMatch(entry -> entry.f_210026_().m_203543_()
                    .map(key -> SanctuaryScenery.STRUCTURES.contains(key.m_135782_().toString()))
                    .orElse(false))));
  }

  @Override
  public void m_6929_(WorldGenRegion region) {
    // Sky islands are written into the region before the inherited handling of that region runs.
    this.skyIslands.generate(region, this);
    super.m_6929_(region);
  }
}
