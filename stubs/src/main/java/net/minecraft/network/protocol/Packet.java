// Stand-in for the host interface net.minecraft.network.protocol.Packet: holds only what this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
