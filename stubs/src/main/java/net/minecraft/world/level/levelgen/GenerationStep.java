// Stand-in for the host class net.minecraft.world.level.levelgen.GenerationStep: holds only what this mod calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    private GenerationStep() {
    }

    public enum Carving {
        AIR,
        LIQUID
    }
}
