// Stand-in for the host class net.minecraft.client.sounds.SoundManager: holds only what this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

// No audio device here: a played sound counts as active until it is stopped (or, if tickable, stops itself).
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance chosen = event.getSound();
        if (chosen == null || playing.contains(chosen)) {
            return;
        }
        if (chosen instanceof TickableSoundInstance tickable && tickable.m_7801_()) {
            return;
        }
        playing.add(chosen);
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    // A null id stops every sound of the source; a null source stops the id in every source.
    public void m_120386_(ResourceLocation id, SoundSource source) {
        playing.removeIf(sound -> (id == null || id.equals(sound.m_7904_())) && (source == null || source == sound.m_8070_()));
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    // The sounds the game knows: every registered sound event.
    public Collection<ResourceLocation> m_120354_() {
        return List.copyOf(BuiltInRegistries.f_256894_.m_6566_());
    }

}
