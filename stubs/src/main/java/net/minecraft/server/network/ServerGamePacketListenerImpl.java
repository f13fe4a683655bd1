// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl: holds only what this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

/** The player's connection without a network: teleports move the player, packets are kept in a list. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    public void m_9829_(Object packet) { sent.add(packet); }

}
