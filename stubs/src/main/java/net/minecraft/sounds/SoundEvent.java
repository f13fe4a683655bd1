// Stand-in for the host class net.minecraft.sounds.SoundEvent: holds only what this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    /**
     * Range and the fixed-range flag are discarded; Minecraft keeps them for hearing distance.
     */
    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16.0F, false);
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return m_262824_(location);
    }

    public ResourceLocation m_11660_() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
