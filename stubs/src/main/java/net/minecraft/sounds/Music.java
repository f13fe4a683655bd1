// Stand-in for the host class net.minecraft.sounds.Music: holds only what this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class Music {
    private final Holder<SoundEvent> event;
    private final boolean replaceCurrentMusic;

    public Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        this.event = event;
        this.replaceCurrentMusic = replaceCurrentMusic;
    }

    public Holder<SoundEvent> m_263193_() {
        return event;
    }

    public boolean m_11642_() {
        return replaceCurrentMusic;
    }
}
