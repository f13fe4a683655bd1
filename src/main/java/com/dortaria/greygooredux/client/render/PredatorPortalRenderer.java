/*
 * Draws a portal block's surface as three textured planes across the block's middle, turned by the
 * AXIS property and scrolled by world time. The base plane sits at depth 0.50 with a pulsing
 * brightness. Two fainter, faster planes at twice the texture scale sit 0.003 to either side of
 * it. Texture coordinates start from the block's place within a 16-block cycle, so neighbouring
 * blocks continue one image.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dortaria.greygooredux.predator.vault.PredatorGatewayPortalBlock;
import com.dortaria.greygooredux.predator.vault.PredatorPortalBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders the scrolling, layered surface of a predator gateway portal block. */
public final class PredatorPortalRenderer
    implements BlockEntityRenderer<PredatorPortalBlockEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
        "greygooredux", "textures/block/predator_portal.png");

    public PredatorPortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(PredatorPortalBlockEntity blockEntity, float partialTicks,
        PoseStack pose, MultiBufferSource buffers, int packedLight, int overlay) {
        // Nothing is drawn without a level or when the state has no AXIS property.
        if (blockEntity.m_58904_() == null
            || !blockEntity.m_58900_().m_61138_(PredatorGatewayPortalBlock.AXIS)
        ) return;
        // Wrapping keeps the float small. At the 120000-tick wrap each scroll offset has moved by
        // a whole number of units (20, 30 or 40), so a repeating texture lines up.
        float time = (blockEntity.m_58904_().m_46467_() % 120000L) + partialTicks;
        boolean xAxis = blockEntity.m_58900_()
            .m_61143_(PredatorGatewayPortalBlock.AXIS)
            == Direction.Axis.X;
        BlockPos pos = blockEntity.m_58899_();
        // floorMod keeps negative coordinates in 0..15, so x = -3 gives 13 × 0.25 = 3.25; each
        // block takes the next quarter of the texture, matching the base plane's 0.25 scale.
        float localU = Math.floorMod(xAxis ? pos.m_123341_() : pos.m_123343_(), 16)
            * 0.25F;
        float localV = -Math.floorMod(pos.m_123342_(), 16) * 0.25F;
        // Swings between 0.68 and 1.0 and tints only the base plane.
        float brightness = 0.84F + 0.16F * Mth.m_14031_(time * 0.065F);
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer body = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        plane(body, last.m_252922_(), last.m_252943_(), xAxis,
            0.50F, localU + time / 6000.0F, localV - time / 4000.0F,
            0.25F, brightness, 255);
        plane(body, last.m_252922_(), last.m_252943_(), xAxis,
            0.503F, localU * 2.0F - time / 3000.0F,
            localV * 2.0F + time / 6000.0F, 0.50F, 1.0F, 78);
        plane(body, last.m_252922_(), last.m_252943_(), xAxis,
            0.497F, localU * 2.0F - time / 3000.0F,
            localV * 2.0F + time / 6000.0F, 0.50F, 1.0F, 78);
    }

    private static void plane(
        VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, boolean xAxis, float depth,
        float u, float v, float scale, float brightness, int alpha
    ) {
        // Brightness becomes the grey vertex colour: 0.84 gives 214.
        int light = (int) (255.0F * brightness);
        vertex(buffer, matrix, normal, xAxis, 0.0F, 0.0F, depth, u, v + scale,
            light, alpha);
        vertex(buffer, matrix, normal, xAxis, 1.0F, 0.0F, depth, u + scale,
            v + scale, light, alpha);
        vertex(buffer, matrix, normal, xAxis, 1.0F, 1.0F, depth, u + scale,
            v, light, alpha);
        vertex(buffer, matrix, normal, xAxis, 0.0F, 1.0F, depth, u, v, light, alpha);
    }

    private static void vertex(
        VertexConsumer buffer, Matrix4f matrix, Matrix3f normal,
        boolean xAxis, float horizontal, float y, float depth,
        float u, float v, int light, int alpha
    ) {
        // xAxis decides whether the horizontal edge runs along X with depth on Z, or the reverse;
        // the normal points along the depth axis.
        buffer.m_252986_(matrix, xAxis ? horizontal : depth, y,
                xAxis ? depth : horizontal)
            .m_6122_(light, light, light, alpha)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(0xF000F0)
            .m_252939_(normal, xAxis ? 0.0F : 1.0F, 0.0F, xAxis ? 1.0F : 0.0F)
            .m_5752_();
    }

    @Override
    public int m_142163_() {
        return 64;
    }
}
