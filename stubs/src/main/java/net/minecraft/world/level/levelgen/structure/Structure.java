// Stand-in for the host class net.minecraft.world.level.levelgen.structure.Structure: holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure kind; the stand-in places no structures during generation. */
public abstract class Structure {
    protected Structure() {
    }
}
