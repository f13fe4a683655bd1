// Stand-in for the host class net.minecraft.world.level.EntityGetter: holds only what this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    List<? extends Player> m_6907_();

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> !e.m_5833_());
    }

    default List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, e -> !e.m_5833_());
    }

    @Nullable
    default Player m_45924_(double x, double y, double z, double distance, boolean creativeCounts) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : m_6907_()) {
            // Minecraft skips creative players when the flag is true and keeps dead ones; here
            // creative ones are skipped when false, dead ones always.
            if (player.m_5833_() || (!creativeCounts && player.m_7500_()) || !player.m_6084_()) {
                continue;
            }
            double d = player.m_20275_(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }
}
