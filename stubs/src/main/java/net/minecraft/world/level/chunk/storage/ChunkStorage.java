// Stand-in for the host class net.minecraft.world.level.chunk.storage.ChunkStorage: holds only what this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage implements AutoCloseable {
    /**
     * Chunks are kept only in memory, while the game's worker writes them to region files.
     */
    private final IOWorker worker = new IOWorker();

    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return worker.m_156587_(pos);
    }

    public void m_63502_(ChunkPos pos, CompoundTag tag) {
        worker.m_63538_(pos, tag);
    }

    public ChunkScanAccess m_196922_() {
        return worker;
    }

    @Override
    public void close() {
        worker.close();
    }
}
