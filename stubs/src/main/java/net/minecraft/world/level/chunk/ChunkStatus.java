// Stand-in for the host class net.minecraft.world.level.chunk.ChunkStatus: holds only what this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0);
    public static final ChunkStatus f_62322_ = new ChunkStatus("surface", 5);
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 11);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int m_62445_() {
        return index;
    }

    public boolean m_62427_(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
