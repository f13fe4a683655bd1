// Stand-in for the host class net.minecraft.client.renderer.blockentity.TheEndPortalRenderer: holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;

public class TheEndPortalRenderer<T extends TheEndPortalBlockEntity> implements BlockEntityRenderer<T> {
    public TheEndPortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    // The portal surface needs the end-portal shader: nothing is drawn.
    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }

    protected float m_142491_() {
        return 0.75F;
    }

    protected float m_142489_() {
        return 0.375F;
    }
}
