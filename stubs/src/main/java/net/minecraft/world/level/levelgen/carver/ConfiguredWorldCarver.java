// Stand-in for the host class net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver: holds only what this mod calls.
package net.minecraft.world.level.levelgen.carver;

public class ConfiguredWorldCarver<C> {
    public ConfiguredWorldCarver(C config) {
    }

}
