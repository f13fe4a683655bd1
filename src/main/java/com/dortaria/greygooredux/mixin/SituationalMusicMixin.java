package com.dortaria.greygooredux.mixin;

import com.dortaria.greygooredux.client.PredatorVaultMusic;
import com.dortaria.greygooredux.client.SanctuaryMusic;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.Music;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forge 1.20.1 has no music-selection event, so the realms' music replaces the game's situational
 * music here: the Sanctuary's track, else the vault's, whenever one applies.
 */
@Mixin({Minecraft.class})
public abstract class SituationalMusicMixin {
   @Inject(
      method = {"m_91107_"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void greygooredux$realmMusic(CallbackInfoReturnable<Music> cir) {
      Music music = SanctuaryMusic.current();
      if (music == null) {
         music = PredatorVaultMusic.current();
      }
      // Null means neither realm applies, so the game chooses as it always does.
      if (music != null) {
         cir.setReturnValue(music);
      }
   }
}
