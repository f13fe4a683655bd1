// Stand-in for the host class net.minecraft.world.level.chunk.storage.IOWorker: holds only what this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Stored chunk tags of one level, by chunk position; writes complete at once. */
public class IOWorker implements ChunkScanAccess, AutoCloseable {
    private final Map<Long, CompoundTag> stored = new LinkedHashMap<>();

    public synchronized CompletableFuture<Void> m_63538_(ChunkPos pos, CompoundTag tag) {
        stored.put(pos.m_45588_(), tag == null ? null : tag.m_6426_());
        return CompletableFuture.completedFuture(null);
    }

    public synchronized CompletableFuture<Optional<CompoundTag>> m_156587_(ChunkPos pos) {
        CompoundTag tag = stored.get(pos.m_45588_());
        return CompletableFuture.completedFuture(Optional.ofNullable(tag == null ? null : tag.m_6426_()));
    }

    public CompletableFuture<Void> m_182498_(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    public synchronized boolean has(ChunkPos pos) {
        return stored.containsKey(pos.m_45588_());
    }

    @Override
    public void close() {
    }
}
