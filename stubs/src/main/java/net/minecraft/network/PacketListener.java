// Stand-in for the host interface net.minecraft.network.PacketListener: holds only what this mod calls.
package net.minecraft.network;

public interface PacketListener {
}
