/*
 * After a ChunkGenerator is constructed on a SanctuaryBiomeSource, replaces its per-biome
 * generation settings and its per-step feature schedule with versions built from the source's
 * scenery, writing both through SanctuaryGeneratorAccess.
 */
package com.dortaria.greygooredux.mixin;

import com.google.common.base.Suppliers;
import com.dortaria.greygooredux.sanctuary.SanctuaryBiomeSource;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ChunkGenerator.class})
public abstract class SanctuaryGenerationMixin {
   @Inject(
      method = {"<init>(Lnet/minecraft/world/level/biome/BiomeSource;Ljava/util/function/Function;)V"},
      at = {@At("RETURN")}
   )
   private void greygooredux$peacefulScenery(BiomeSource biomeSource, Function<Holder<Biome>, BiomeGenerationSettings> delegate, CallbackInfo ci) {
      if (biomeSource instanceof SanctuaryBiomeSource sanctuary) {
         // Both the getter and the schedule below read this same function, so their feature lists
         // agree.
         Function<Holder<Biome>, BiomeGenerationSettings> scenery = sanctuary.scenery::settings;
         SanctuaryGeneratorAccess access = (SanctuaryGeneratorAccess)this;
         access.greygooredux$setGenerationSettings(scenery);
         // memoize delays the sort until the schedule is first asked for, then reuses that result.
         access.greygooredux$setFeatureSchedule(Suppliers.memoize(() -> {
            return FeatureSorter.m_220603_(List.copyOf(biomeSource.m_207840_()), (biome) -> {
               return scenery.apply(biome).m_47818_();
            }, true);
         }));
      }
   }
}
