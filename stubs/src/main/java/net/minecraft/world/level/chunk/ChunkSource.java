// Stand-in for the host class net.minecraft.world.level.chunk.ChunkSource: holds only what this mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

public abstract class ChunkSource implements AutoCloseable {
    @Nullable
    public abstract ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load);

    @Nullable
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return (LevelChunk) m_7587_(x, z, ChunkStatus.f_62326_, load);
    }

    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return m_62227_(x, z, false);
    }

    @Override
    public void close() {
    }
}
