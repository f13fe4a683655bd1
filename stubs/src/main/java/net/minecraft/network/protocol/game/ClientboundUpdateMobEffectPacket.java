// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket: holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffect effect;
    private final int amplifier;
    private final int duration;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance) {
        this.entityId = entityId;
        this.effect = instance.m_19544_();
        this.amplifier = instance.m_19564_();
        this.duration = instance.m_19557_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130130_(BuiltInRegistries.f_256974_.m_7447_(effect));
        buffer.writeByte(amplifier);
        buffer.m_130130_(duration);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }

}
