// Stand-in for the host class net.minecraft.world.level.CommonLevelAccessor: holds only what this mod calls.
package net.minecraft.world.level;

public interface CommonLevelAccessor extends EntityGetter, LevelReader, LevelWriter {
}
