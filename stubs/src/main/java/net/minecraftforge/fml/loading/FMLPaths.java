// Stand-in for the host class net.minecraftforge.fml.loading.FMLPaths: holds only what this mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR("");

    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path p = this.relative.isEmpty() ? root() : root().resolve(this.relative);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /**
     * This stub's game directory is a temporary folder made on first call, not the game's launch
     * directory.
     */
    private static synchronized Path root() {
        if (gameDir == null) {
            try {
                gameDir = Files.createTempDirectory("standin-game");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return gameDir;
    }
}
