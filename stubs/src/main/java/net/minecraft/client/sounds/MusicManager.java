// Stand-in for the host class net.minecraft.client.sounds.MusicManager: holds only what this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_120183_(Music music) {
        SoundEvent event = music.m_263193_().m_203334_();
        currentMusic = new MusicSound(event);
        minecraft.m_91106_().m_120367_(currentMusic);
    }

    public void m_120186_() {
        if (currentMusic != null) {
            minecraft.m_91106_().m_120399_(currentMusic);
            currentMusic = null;
        }
    }

    public void m_278151_(Music music) {
        if (m_120187_(music)) {
            m_120186_();
        }
    }

    // Playing means the current track is still active in the sound manager and is the music's sound.
    public boolean m_120187_(Music music) {
        // The game compares only the locations here and drops a finished track in its tick update,
        // which this stub lacks.
        return currentMusic != null && minecraft.m_91106_().m_120403_(currentMusic)
                && music.m_263193_().m_203334_().m_11660_().equals(currentMusic.m_7904_());
    }

    private static final class MusicSound extends AbstractSoundInstance {
        MusicSound(SoundEvent event) {
            super(event, SoundSource.MUSIC, RandomSource.m_216327_());
        }
    }
}
