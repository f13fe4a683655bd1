// Stand-in for the host class net.minecraft.world.level.levelgen.NoiseRouter: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

/** The density functions of a noise generator; the stand-in's terrain comes from a plain height function instead. */
public record NoiseRouter() {
}
