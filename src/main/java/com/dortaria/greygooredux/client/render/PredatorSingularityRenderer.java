/*
 * Draws a floating, camera-facing textured square above a singularity block entity. A wrapped tick
 * clock taken from the level's game time drives the square's pulsing size, brightness, bobbing
 * height and spin. The vertex helper writes the four corners inside a pushed pose that the finally
 * block pops.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dortaria.greygooredux.predator.vault.PredatorSingularityBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PredatorSingularityRenderer
        implements BlockEntityRenderer<PredatorSingularityBlockEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "greygooredux", "textures/block/predator_singularity.png");

    private final BlockEntityRenderDispatcher dispatcher;

    public PredatorSingularityRenderer(BlockEntityRendererProvider.Context context) {
        this.dispatcher = context.m_173581_();
    }

    @Override
    public void m_6922_(
            PredatorSingularityBlockEntity singularity,
            float partialTick,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        // A level is needed for the clock and the dispatcher's camera for the facing rotation;
        // without either, nothing is drawn.
        if (singularity.m_58904_() == null || dispatcher.f_112249_ == null) {
            return;
        }

        // Wrapping at 72000 ticks keeps the float small, so adding the fractional partial tick
        // stays precise.
        float time = (singularity.m_58904_().m_46467_() % 72000L) + partialTick;
        float size = 1.65F + 0.035F * Mth.m_14031_(time * 0.045F);
        // Grey runs from 225 to 255: a sine of 0 gives 225 + 15 = 240, and a sine of 1 gives 255.
        int glow = 225 + (int) (30.0F * (0.5F + 0.5F * Mth.m_14031_(time * 0.073F)));

        poses.m_85836_();
        try {
            poses.m_85837_(0.5D, 1.15D + 0.035D * Mth.m_14031_(time * 0.035F), 0.5D);
            // The camera rotation turns the square toward the viewer, the 180-degree Y turn flips
            // its front face to the camera, and the Z turn spins it 0.05 degrees per tick.
            poses.m_252781_(dispatcher.f_112249_.m_253121_());
            poses.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poses.m_252781_(Axis.f_252403_.m_252977_(time * 0.05F));
            poses.m_85841_(size, size, size);

            PoseStack.Pose pose = poses.m_85850_();
            VertexConsumer buffer = buffers.m_6299_(
                    RenderType.m_110473_(TEXTURE));
            vertex(buffer, pose.m_252922_(), pose.m_252943_(),
                    -0.5F, -0.5F, 0.0F, 1.0F, glow);
            vertex(buffer, pose.m_252922_(), pose.m_252943_(),
                    0.5F, -0.5F, 1.0F, 1.0F, glow);
            vertex(buffer, pose.m_252922_(), pose.m_252943_(),
                    0.5F, 0.5F, 1.0F, 0.0F, glow);
            vertex(buffer, pose.m_252922_(), pose.m_252943_(),
                    -0.5F, 0.5F, 0.0F, 0.0F, glow);
        } finally {
            poses.m_85849_();
        }
    }

    /**
     * Each corner gets a grey colour of glow, full-bright packed light 15728880 (0xF000F0) instead
     * of the block's light, and a normal along local +Z.
     */
    private static void vertex(
            VertexConsumer buffer,
            Matrix4f pose,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            int glow) {
        buffer.m_252986_(pose, x, y, 0.0F)
                .m_6122_(glow, glow, glow, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }
}
