/*
 * Makes a natural-spawn condition procedure from another mod answer false whenever
 * PocketRealmPolicy marks the level as protected.
 */
package com.dortaria.greygooredux.mixin;

import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
   targets = {"net.mcreator.shyguy.procedures.ShyGuyNaturalEntitySpawningConditionProcedure"},
   remap = false
)
public abstract class ShyRealmConditionMixin {
   @Inject(
      method = {"execute(Lnet/minecraft/world/level/LevelAccessor;DDD)Z"},
      at = {@At("HEAD")},
      cancellable = true,
      require = 0,
      remap = false
   )
   private static void greygooredux$quietRealm(LevelAccessor world, double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
      // Returning false at HEAD skips the original check entirely; unprotected levels fall through
      // to it.
      if (PocketRealmPolicy.protectedLevel(world)) {
         cir.setReturnValue(false);
      }

   }
}
