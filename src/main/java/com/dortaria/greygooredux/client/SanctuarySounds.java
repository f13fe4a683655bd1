/*
 * Mutes unwanted sounds on the client inside protected dimensions. tick acts once per change of
 * level rather than every tick: on entering the sanctuary it stops the sound ids the policies
 * reject. sound cancels each new sound from a horror namespace in any protected dimension. In the
 * sanctuary only, it also cancels any sound the policy blocks for that sound's source.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;
import com.dortaria.greygooredux.sanctuary.SanctuaryEntityPolicy;
import com.dortaria.greygooredux.sanctuary.SanctuarySoundPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SanctuarySounds {
    private static ClientLevel lastLevel;

    private SanctuarySounds() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        // lastLevel is updated even when the new level is null or not the sanctuary, so the sweep
        // runs only on a change into the sanctuary.
        if (level == lastLevel) return;
        lastLevel = level;
        if (level == null || !SanctuaryEntityPolicy.sanctuary(level)) return;
        SoundManager manager = client.m_91106_();
        for (ResourceLocation id : manager.m_120354_()) {
            // Disallowed tracks are stopped only in the music source; blocked ambient ids are
            // stopped with no source filter.
            if (!SanctuarySoundPolicy.allowedTrack(id)) manager.m_120386_(id, SoundSource.MUSIC);
            if (SanctuarySoundPolicy.blocked(id, SoundSource.AMBIENT)) manager.m_120386_(id, null);
        }
    }

    /**
     * Lowest priority runs this after other handlers, so its null sound is the one that stands.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sound(PlaySoundEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !PocketRealmPolicy.protectedDimension(level.m_46472_())) return;
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        ResourceLocation id = sound.m_7904_();
        if (SanctuaryEntityPolicy.horrorNamespace(id.m_135827_())
                || (SanctuaryEntityPolicy.sanctuary(level) && SanctuarySoundPolicy.blocked(id, sound.m_8070_()))) {
            event.setSound(null);
        }
    }
}
