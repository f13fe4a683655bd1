// Stand-in for the host class net.minecraft.world.ticks.LevelTicks: holds only what this mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** A level's scheduled ticks: each lives in its chunk's LevelChunkTicks; due ones run in order. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    private static final Comparator<ScheduledTick<?>> ORDER = Comparator
            .comparingLong((ScheduledTick<?> t) -> t.f_193378_())
            .thenComparing(t -> t.f_193379_())
            .thenComparingLong(t -> t.f_193380_());

    private final Level level;
    private final boolean blocks;
    private long subTick;
    private List<ScheduledTick<T>> runningTicks = new ArrayList<>();
    private int cursor;

    public LevelTicks(Level level, boolean blocks) {
        this.level = level;
        this.blocks = blocks;
    }

    @SuppressWarnings("unchecked")
    private LevelChunkTicks<T> container(BlockPos pos) {
        LevelChunk chunk = level.m_46745_(pos);
        return (LevelChunkTicks<T>) (blocks ? chunk.m_183531_() : chunk.m_183526_());
    }

    public void schedule(BlockPos pos, T type, long triggerTick) {
        m_183393_(new ScheduledTick<>(type, pos, triggerTick, TickPriority.NORMAL, subTick++));
    }

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        container(tick.f_193377_()).m_183393_(tick);
    }

    @Override
    public boolean m_183582_(BlockPos pos, T type) {
        for (int i = cursor; i < runningTicks.size(); i++) {
            ScheduledTick<T> tick = runningTicks.get(i);
            if (tick.f_193376_() == type && tick.f_193377_().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_183588_(BlockPos pos, T type) {
        return level.m_46805_(pos) && container(pos).m_183582_(pos, type);
    }

    /** Runs every tick due at gameTime in the loaded chunks, earliest first. */
    @SuppressWarnings("unchecked")
    public void tick(long gameTime, BiConsumer<BlockPos, T> runner) {
        // All due ticks are drained at once with no cap; Minecraft's tick takes a per-call limit
        // and leaves the rest queued.
        List<ScheduledTick<T>> batch = new ArrayList<>();
        for (LevelChunk chunk : level.loadedChunks()) {
            LevelChunkTicks<T> ticks = (LevelChunkTicks<T>) (blocks ? chunk.m_183531_() : chunk.m_183526_());
            batch.addAll(ticks.drainDue(gameTime));
        }
        batch.sort(ORDER);
        runningTicks = batch;
        try {
            for (cursor = 0; cursor < batch.size(); ) {
                ScheduledTick<T> tick = batch.get(cursor++);
                // A due tick whose position isn't loaded is drained but not run, so it is lost;
                // Minecraft only drains ticks from chunks it will tick.
                if (level.m_46805_(tick.f_193377_())) {
                    runner.accept(tick.f_193377_(), tick.f_193376_());
                }
            }
        } finally {
            runningTicks = new ArrayList<>();
            cursor = 0;
        }
    }
}
