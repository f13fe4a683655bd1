// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket: holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance) {
    }
}
