// Stand-in for the host class net.minecraftforge.event.level.ChunkDataEvent: holds only what this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkDataEvent extends ChunkEvent {
    public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
        super(chunk, level);
    }

    /** Fired when a chunk's data is serialized for saving; listeners may add to the tag. */
    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
            super(chunk, level, data);
        }
    }
}
