// Stand-in for the host class net.minecraft.client.Camera: holds only what this mod calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

// A camera that was never set up (no client runs here): at the origin, no entity, not initialized.
public class Camera {
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() {
        return position;
    }

    public BlockPos m_90588_() {
        return blockPosition;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Entity m_90592_() {
        return entity;
    }

    public boolean m_90593_() {
        return initialized;
    }

    public FogType m_167685_() {
        return FogType.NONE;
    }
}
