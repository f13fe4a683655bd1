// Stand-in for the host class net.minecraft.world.level.LevelHeightAccessor: holds only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default int m_151559_() {
        return m_151561_() - m_151560_();
    }

    default int m_151560_() {
        return Math.floorDiv(m_141937_(), 16);
    }

    default int m_151561_() {
        return Math.floorDiv(m_151558_() - 1, 16) + 1;
    }

    default boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    default boolean m_151570_(BlockPos pos) {
        return m_151562_(pos.m_123342_());
    }

    default int m_151564_(int y) {
        return m_151566_(Math.floorDiv(y, 16));
    }

    default int m_151566_(int sectionY) {
        return sectionY - m_151560_();
    }

    default int m_151568_(int sectionIndex) {
        return sectionIndex + m_151560_();
    }
}
