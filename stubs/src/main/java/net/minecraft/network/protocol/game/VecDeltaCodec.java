// Stand-in for the host class net.minecraft.network.protocol.game.VecDeltaCodec: holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

/** The last position sent for an entity; deltas are in 1/4096 of a block. */
public class VecDeltaCodec {
    private Vec3 base = Vec3.f_82478_;

    public Vec3 m_238021_(long dx, long dy, long dz) {
        return new Vec3(base.f_82479_ + dx / 4096.0, base.f_82480_ + dy / 4096.0, base.f_82481_ + dz / 4096.0);
    }

}
