// Stand-in for the host class net.minecraft.server.level.ChunkMap: holds only what this mod calls.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

/** A level's chunk storage: written tags, and chunks that were unloaded (saved as they left memory). */
public class ChunkMap extends ChunkStorage {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    @Override
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        IOWorker worker = (IOWorker) m_196922_();
        if (worker.has(pos)) {
            return super.m_223454_(pos);
        }
        LevelChunk stored = level.storedChunk(pos.f_45578_, pos.f_45579_);
        if (stored != null && level.loadedChunk(pos.f_45578_, pos.f_45579_) == null) {
            return CompletableFuture.completedFuture(Optional.of(ChunkSerializer.m_63454_(level, stored)));
        }
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
