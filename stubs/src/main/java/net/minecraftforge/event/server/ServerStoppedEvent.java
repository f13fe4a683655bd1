// Stand-in for the host class net.minecraftforge.event.server.ServerStoppedEvent: holds only what this mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired once the server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
