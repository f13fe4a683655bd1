// Stand-in for the host class net.minecraft.world.ticks.LevelChunkTicks: holds only what this mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;

/** The scheduled ticks of one chunk; one tick per position and type. */
public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        for (ScheduledTick<T> existing : ticks) {
            if (existing.f_193376_() == tick.f_193376_() && existing.f_193377_().equals(tick.f_193377_())) {
                return;
            }
        }
        ticks.add(tick);
    }

    @Override
    public boolean m_183582_(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : ticks) {
            if (tick.f_193376_() == type && tick.f_193377_().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    public void m_193183_(Predicate<ScheduledTick<T>> filter) {
        ticks.removeIf(filter);
    }

    /** Takes out and returns the ticks due at or before gameTime. */
    public List<ScheduledTick<T>> drainDue(long gameTime) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        ticks.removeIf(tick -> {
            if (tick.f_193378_() <= gameTime) {
                due.add(tick);
                return true;
            }
            return false;
        });
        return due;
    }
}
