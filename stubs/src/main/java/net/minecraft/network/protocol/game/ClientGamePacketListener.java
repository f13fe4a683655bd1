// Stand-in for the host interface net.minecraft.network.protocol.game.ClientGamePacketListener: holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
