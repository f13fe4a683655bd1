// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderer: holds only what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.m_113029_(entity.m_20191_());
    }

    // The base renderer only draws name tags, which need GL: nothing is drawn.
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
    }

    // No light engine runs here: block light reads as dark.
    protected int m_6086_(T entity, BlockPos pos) {
        return 0;
    }

    public abstract ResourceLocation m_5478_(T entity);
}
