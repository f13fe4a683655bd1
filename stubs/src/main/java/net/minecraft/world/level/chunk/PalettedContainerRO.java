// Stand-in for the host class net.minecraft.world.level.chunk.PalettedContainerRO: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T m_63087_(int x, int y, int z);

    boolean m_63109_(Predicate<T> predicate);
}
