// Stand-in for the host class net.minecraft.world.level.LevelWriter: holds only what this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean m_7471_(BlockPos pos, boolean isMoving);

    boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft);

    default boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    default boolean m_7967_(Entity entity) {
        return false;
    }
}
