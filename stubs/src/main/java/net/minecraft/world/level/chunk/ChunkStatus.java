// Stand-in for the host class net.minecraft.world.level.chunk.ChunkStatus: holds only what this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty");
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
