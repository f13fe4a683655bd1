// Stand-in for the host enum net.minecraft.sounds.SoundSource: holds only what this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    PLAYERS,
    AMBIENT
}
