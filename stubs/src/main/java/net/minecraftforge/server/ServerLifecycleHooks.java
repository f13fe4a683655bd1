// Stand-in for the host class net.minecraftforge.server.ServerLifecycleHooks: holds only what this mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The host calls this when its server starts. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    /** The host calls this once its server has stopped. */
    public static void handleServerStopped(MinecraftServer server) {
        if (currentServer == server) currentServer = null;
    }
}
