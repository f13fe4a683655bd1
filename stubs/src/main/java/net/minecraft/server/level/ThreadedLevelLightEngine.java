// Stand-in for the host class net.minecraft.server.level.ThreadedLevelLightEngine: holds only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/** The stand-in computes no light; re-checks of a position have nothing to do. */
public class ThreadedLevelLightEngine {
    public void m_7174_(BlockPos pos) {
    }
}
