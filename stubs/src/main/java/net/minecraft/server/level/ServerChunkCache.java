// Stand-in for the host class net.minecraft.server.level.ServerChunkCache: holds only what this mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunks: loading on demand, region tickets that load (and hold) chunks, the generator. */
public class ServerChunkCache extends ChunkSource {
    /**
     * Serves chunks straight from the level, ignoring the requested status. A missing chunk is
     * loaded or made only when load is true, and futures come back already complete. A region
     * ticket of radius 2 loads its 5×5 square at once; removing or expiring a ticket unloads
     * nothing, unlike the game's server.
     */
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    @Nullable
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.f_8325_ = new ChunkMap(level);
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

    @Override
    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return level.loadedChunk(x, z);
    }

    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = m_7587_(x, z, status, load);
        return CompletableFuture.completedFuture(chunk != null ? Either.left(chunk) : Either.right(ChunkHolder.f_140038_));
    }

    @Nullable
    public ChunkGenerator m_8481_() {
        return generator;
    }

    public RandomState m_214994_() {
        return randomState;
    }

    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** Adds a ticket and loads the chunks within radius of pos. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket<>(type, pos, radius, value, level.m_46467_()));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.m_6325_(pos.f_45578_ + dx, pos.f_45579_ + dz);
            }
        }
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.removeIf(ticket -> ticket.matches(type, pos, radius, value));
    }

    /** Drops tickets whose type has a lifespan that has run out. */
    public void tick() {
        long now = level.m_46467_();
        for (Iterator<Ticket<?>> it = tickets.iterator(); it.hasNext(); ) {
            Ticket<?> ticket = it.next();
            if (ticket.type.m_9470_() > 0 && now - ticket.created >= ticket.type.m_9470_()) {
                it.remove();
            }
        }
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long created) {
        boolean matches(TicketType<?> otherType, ChunkPos otherPos, int otherRadius, Object otherValue) {
            return type == otherType && pos.equals(otherPos) && radius == otherRadius && java.util.Objects.equals(value, otherValue);
        }
    }
}
