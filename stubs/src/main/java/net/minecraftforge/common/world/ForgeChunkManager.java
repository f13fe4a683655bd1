// Stand-in for the host class net.minecraftforge.common.world.ForgeChunkManager: holds only what this mod calls.
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.ModList;

/**
 * Forced-chunk tickets, kept per level in memory: each owner (a block position or a UUID, per mod) holds sets
 * of non-ticking and ticking chunks. Adding a ticket loads the chunk; a chunk stays forced while any ticket holds it.
 */
public class ForgeChunkManager {
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** The tickets one mod holds in one level, handed to its callback. */
    public static class TicketHelper {
        private final Tickets<BlockPos> blocks;

        TicketHelper(Tickets<BlockPos> blocks, Tickets<UUID> entities) {
            this.blocks = blocks;
        }

        public Map<BlockPos, Pair<LongSet, LongSet>> getBlockTickets() {
            return blocks.view();
        }

        public void removeAllTickets(BlockPos owner) {
            blocks.byOwner.remove(owner);
        }
    }

    /** Per owner: index 0 the non-ticking chunks, index 1 the ticking ones. */
    private static final class Tickets<T> {
        final Map<T, LongSet[]> byOwner = new LinkedHashMap<>();

        boolean add(T owner, long chunk, boolean ticking) {
            return byOwner.computeIfAbsent(owner, o -> new LongSet[] {new LongOpenHashSet(), new LongOpenHashSet()})[ticking ? 1 : 0].add(chunk);
        }

        boolean remove(T owner, long chunk, boolean ticking) {
            LongSet[] sets = byOwner.get(owner);
            if (sets == null || !sets[ticking ? 1 : 0].remove(chunk)) return false;
            if (sets[0].isEmpty() && sets[1].isEmpty()) byOwner.remove(owner);
            return true;
        }

        Map<T, Pair<LongSet, LongSet>> view() {
            Map<T, Pair<LongSet, LongSet>> out = new LinkedHashMap<>();
            byOwner.forEach((k, v) -> out.put(k, Pair.of(v[0], v[1])));
            return out;
        }
    }

    private static final class ModTickets {
        final Tickets<BlockPos> blocks = new Tickets<>();
    }

    private static final Map<ServerLevel, Map<String, ModTickets>> LEVELS = new WeakHashMap<>();
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

    public static synchronized void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ,
            boolean add, boolean ticking) {
        return force(level, modId, chunkX, chunkZ, add, t -> add
                ? t.blocks.add(owner.m_7949_(), ChunkPos.m_45589_(chunkX, chunkZ), ticking)
                : t.blocks.remove(owner, ChunkPos.m_45589_(chunkX, chunkZ), ticking));
    }

    private static boolean force(ServerLevel level, String modId, int chunkX, int chunkZ, boolean add,
            java.util.function.Predicate<ModTickets> change) {
        if (!ModList.get().isLoaded(modId)) return false;
        boolean success;
        synchronized (ForgeChunkManager.class) {
            success = change.test(LEVELS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(modId, m -> new ModTickets()));
        }
        if (success && add) level.m_6325_(chunkX, chunkZ);
        return success;
    }
}
