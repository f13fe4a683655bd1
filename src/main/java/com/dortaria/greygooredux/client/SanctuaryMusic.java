/*
 * Picks the music for the sanctuary dimension and drives the rainbow-bridge trigger from client
 * ticks. At the end of each tick, tick reports a finished ambient track to the trigger, then feeds
 * it the player's eligibility, bridge contact and whether the rainbow track is playing. current
 * then returns the rainbow Music while the trigger is active, and otherwise the ambient playlist's
 * track. Leaving the dimension or logging out resets the trigger, leaves the playlist and stops
 * the rainbow track; a change of level also resets the trigger.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;
import com.dortaria.greygooredux.sanctuary.RainbowBridgeContact;
import com.dortaria.greygooredux.sanctuary.RainbowMusicTrigger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SanctuaryMusic {
    private static final int MIN_PAUSE_TICKS = 900;
    private static final int MAX_PAUSE_TICKS = 1800;
    private static final AmbientMusicPlaylist AMBIENT = new AmbientMusicPlaylist(SanctuaryRegistry.AMBIENT_TRACKS);
    private static Music rainbowMusic;
    private static ClientLevel lastLevel;
    private static final RainbowMusicTrigger BRIDGE = new RainbowMusicTrigger();

    private SanctuaryMusic() {}

    public static Music current() {
        Minecraft client = Minecraft.m_91087_();
        if (!inRealm(client) || !SanctuaryRegistry.MUSIC.isPresent()) return null;
        // The level comparison ignores trigger state left from a level that tick has not yet seen
        // and reset.
        return selection(client.f_91073_ == lastLevel && BRIDGE.active());
    }

    private static Music selection(boolean bridge) {
        if (bridge && SanctuaryRegistry.RAINBOW_MUSIC.isPresent()) {
            // Built once and then reused; the pause bounds of 900 and 1800 ticks are 45 to 90
            // seconds at 20 ticks per second.
            if (rainbowMusic == null) rainbowMusic = new Music(Holder.m_205709_(SanctuaryRegistry.RAINBOW_MUSIC.get()), MIN_PAUSE_TICKS, MAX_PAUSE_TICKS, false);
            return rainbowMusic;
        }
        return AMBIENT.current();
    }

    private static boolean inRealm(Minecraft client) {
        return client.f_91073_ != null && client.f_91074_ != null && client.f_91073_.m_46472_().equals(PocketRealmPolicy.SANCTUARY);
    }

    private static boolean eligible(Minecraft client) {
        return inRealm(client) && client.f_91074_.m_6084_() && !client.f_91074_.m_5833_() && !client.f_91074_.m_20159_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Resetting on any change of level, including to null, keeps bridge state from carrying
        // across levels.
        if (client.f_91073_ != lastLevel) { BRIDGE.reset(); lastLevel = client.f_91073_; }
        if (!inRealm(client)) { BRIDGE.reset(); AMBIENT.leave(); stop(rainbowMusic); return; }
        // While the game is paused, the trigger and playlist keep their state untouched.
        if (client.m_91104_()) return;
        boolean eligible = eligible(client);
        // Contact is only computed when the player passes the eligibility checks, so an ineligible
        // player always reports no contact.
        boolean contact = eligible && RainbowBridgeContact.supported(client.f_91073_, client.f_91074_.m_20191_(), client.f_91074_.m_20096_(), client.f_91073_::m_46805_, CollisionContext.m_82750_(client.f_91074_));
        boolean playing = rainbowMusic != null && client.m_91397_().m_120187_(rainbowMusic);
        // Ambient completion is reported before the trigger's own tick, so that tick already sees
        // it.
        if (AMBIENT.tick()) BRIDGE.ambientCompleted();
        BRIDGE.tick(eligible, contact, playing);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        BRIDGE.reset(); lastLevel = null; AMBIENT.leave(); stop(rainbowMusic);
    }

    private static void retire(Music selection) {
        // Also stops every sound with this track's id in the music source through the sound
        // manager.
        if (selection != null) Minecraft.m_91087_().m_91106_().m_120386_(selection.m_263193_().m_203334_().m_11660_(), SoundSource.MUSIC);
    }

    private static void stop(Music selection) {
        if (selection != null) {
            Minecraft.m_91087_().m_91397_().m_278151_(selection);
            retire(selection);
        }
    }
}
