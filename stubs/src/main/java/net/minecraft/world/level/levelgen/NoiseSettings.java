// Stand-in for the host class net.minecraft.world.level.levelgen.NoiseSettings: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int f_158688_, int f_158689_, int f_158691_, int f_158692_) {
}
