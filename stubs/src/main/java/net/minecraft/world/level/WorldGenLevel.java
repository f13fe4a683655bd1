// Stand-in for the host class net.minecraft.world.level.WorldGenLevel: holds only what this mod calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
}
