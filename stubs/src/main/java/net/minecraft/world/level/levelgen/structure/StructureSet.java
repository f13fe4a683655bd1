// Stand-in for the host class net.minecraft.world.level.levelgen.structure.StructureSet: holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;

public record StructureSet(List<StructureSelectionEntry> f_210003_) {
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) {
    }
}
