/*
 * Cancels five procedures from another mod whenever PocketRealmPolicy protects either the level or
 * the entity passed in, loading as an optional hook in the same way as ShyRealmConditionMixin.
 */
package com.dortaria.greygooredux.mixin;

import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * All five targets share one execute signature, so a single injector covers them, and any that is
 * missing is skipped.
 */
@Pseudo
@Mixin(
   targets = {"net.mcreator.shyguy.procedures.ShyGuyOnInitialEntitySpawnProcedure", "net.mcreator.shyguy.procedures.ShyGuyRageOnInitialEntitySpawnProcedure", "net.mcreator.shyguy.procedures.ShyGuyTriggerOnInitialEntitySpawnProcedure", "net.mcreator.shyguy.procedures.ShyGuyRageOnSpawnProcedure", "net.mcreator.shyguy.procedures.DisturbingPhotoRightclickedProcedure"},
   remap = false
)
public abstract class ShyRealmSpawnMixin {
   @Inject(
      method = {"execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"},
      at = {@At("HEAD")},
      cancellable = true,
      require = 0,
      remap = false
   )
   private static void greygooredux$quietRealm(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      // Either test alone is enough, so a protected entity is blocked even in an unprotected
      // level.
      if (PocketRealmPolicy.protectedLevel(world) || PocketRealmPolicy.protectedEntity(entity)) {
         ci.cancel();
      }

   }
}
