/*
 * Hooks three ServerLevel methods at their start so that any entity
 * SanctuaryEntityPolicy.forbidden accepts is neither added to the level nor ticked, whether it
 * stands alone or rides another entity.
 */
package com.dortaria.greygooredux.mixin;

import com.dortaria.greygooredux.sanctuary.SanctuaryEntityPolicy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({ServerLevel.class})
public abstract class PocketEntityTickMixin {
   @Inject(
      method = {"addEntity"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void greygoo$admit(Entity entity, CallbackInfoReturnable<Boolean> cir) {
      if (SanctuaryEntityPolicy.forbidden(entity)) {
         cir.setReturnValue(false);
      }
   }

   @Inject(
      method = {"tickNonPassenger"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void greygoo$tick(Entity entity, CallbackInfo ci) {
      if (SanctuaryEntityPolicy.forbidden(entity)) {
         ci.cancel();
      }
   }

   @Inject(
      method = {"tickPassenger"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void greygoo$passenger(Entity vehicle, Entity entity, CallbackInfo ci) {
      if (SanctuaryEntityPolicy.forbidden(entity)) {
         ci.cancel();
      }
   }
}
