// Stand-in for the host class net.minecraft.world.level.chunk.storage.ChunkScanAccess: holds only what this mod calls.
package net.minecraft.world.level.chunk.storage;

public interface ChunkScanAccess {
}
