// Stand-in for the host class net.minecraft.client.server.IntegratedServer: holds only what this mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

// The singleplayer server a client runs inside itself; here it is the plain server over a world folder.
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder);
    }
}
