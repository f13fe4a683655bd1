/*
 * Manages one looping music track for the vault dimension on the client. current() offers a Music
 * only while a world and player exist, the world is PredatorVaultRegistry.DIMENSION and the sound
 * is registered. The instance is built lazily and cached in a static field. The tick and logout
 * handlers share that field and call stop() when the player leaves the dimension or disconnects.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class PredatorVaultMusic {
    private static Music music;

    private PredatorVaultMusic() {
    }

    /**
     * Returns null when any check fails; otherwise every call returns the same cached instance,
     * built with zero delays and the final flag true.
     */
    public static Music current() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !minecraft.f_91073_.m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                || !PredatorVaultRegistry.MUSIC.isPresent()) {
            return null;
        }
        if (music == null) {
            music = new Music(Holder.m_205709_(PredatorVaultRegistry.MUSIC.get()), 0, 0, true);
        }
        return music;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Testing music != null first skips the dimension check until the track has been built at
        // least once.
        if (event.phase == TickEvent.Phase.END && music != null && current() == null) {
            stop();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    /**
     * Halts the track on two client services: one receives the Music object, the other the sound's
     * location within the MUSIC source.
     */
    private static void stop() {
        if (music != null) {
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91397_().m_278151_(music);
            minecraft.m_91106_().m_120386_(music.m_263193_().m_203334_().m_11660_(), SoundSource.MUSIC);
        }
    }
}
