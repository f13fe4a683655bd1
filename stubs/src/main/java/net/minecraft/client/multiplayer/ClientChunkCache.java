// Stand-in for the host class net.minecraft.client.multiplayer.ClientChunkCache: holds only what this mod calls.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

// No server sends chunks here: the client level's own chunk storage answers.
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    @Nullable
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = level.loadedChunk(x, z);
        if (chunk != null || !load) {
            return chunk;
        }
        return level.m_6325_(x, z);
    }
}
