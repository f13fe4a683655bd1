// Stand-in for the host class net.minecraft.server.level.ChunkHolder: holds only what this mod calls.
package net.minecraft.server.level;

public class ChunkHolder {
    public static final ChunkLoadingFailure f_140038_ = new ChunkLoadingFailure() {
        @Override
        public String toString() {
            return "UNLOADED";
        }
    };

    private ChunkHolder() {
    }

    public interface ChunkLoadingFailure {
    }
}
