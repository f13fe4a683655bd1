// Stand-in for the host class net.minecraft.world.level.biome.Biome: holds only what this mod calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final BiomeGenerationSettings generationSettings;

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings m_47536_() {
        return generationSettings;
    }
}
