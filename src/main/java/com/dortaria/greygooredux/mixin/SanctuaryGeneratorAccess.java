/*
 * Exposes setters for two ChunkGenerator fields so SanctuaryGenerationMixin can cast a generator
 * to this interface and replace its biome-settings lookup and feature schedule after construction.
 */
package com.dortaria.greygooredux.mixin;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin({ChunkGenerator.class})
public interface SanctuaryGeneratorAccess {
   // @Mutable removes any final modifier on the target field so this setter can assign it.
   @Mutable
   @Accessor("generationSettingsGetter")
   void greygooredux$setGenerationSettings(Function<Holder<Biome>, BiomeGenerationSettings> settings);

   @Mutable
   @Accessor("featuresPerStep")
   void greygooredux$setFeatureSchedule(Supplier<List<FeatureSorter.StepFeatureData>> schedule);
}
