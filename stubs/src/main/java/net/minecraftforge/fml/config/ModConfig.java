// Stand-in for the host class net.minecraftforge.fml.config.ModConfig: holds only what this mod calls.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
    }
}
