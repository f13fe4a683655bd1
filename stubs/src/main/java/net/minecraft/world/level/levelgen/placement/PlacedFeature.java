// Stand-in for the host class net.minecraft.world.level.levelgen.placement.PlacedFeature: holds only what this mod calls.
package net.minecraft.world.level.levelgen.placement;

/** A placed feature; the stand-in runs no features, so it carries only its identity. */
public class PlacedFeature {
    private final String name;

    public PlacedFeature(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "PlacedFeature[" + name + "]";
    }
}
