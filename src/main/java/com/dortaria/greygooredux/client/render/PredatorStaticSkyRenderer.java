/*
 * Draws a tinted cube background in the predator vault dimension after particles render. render
 * checks the stage, dimension, camera fog and PredatorStaticTexture.prepare, then saves the GL
 * depth range and pins it to the far plane. It writes the walls, top and bottom through side and
 * vertex, flushes the SkyType buffer and restores the saved range. Non-fatal failures go to fail,
 * which logs only the first one.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.client.PredatorStaticTexture;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PredatorStaticSkyRenderer {
    private static final RenderType TYPE = SkyType.make();
    private static final double[] DEPTH_RANGE = new double[2];
    /**
     * Set after the first failure so that a broken sky logs once instead of every frame.
     */
    private static boolean warned;

    private PredatorStaticSkyRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Drawing is skipped unless the stage matches, a level is loaded in the vault dimension,
        // the camera is not inside a fog medium, and the static texture was prepared for this
        // partial tick.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || client.f_91073_ == null
                || !client.f_91073_.m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                || event.getCamera().m_167685_() != FogType.NONE
                || !PredatorStaticTexture.prepare(event.getPartialTick())) {
            return;
        }

        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        // Becomes true only once the old depth range is saved, so the finally block neither
        // flushes nor restores a range that was never changed.
        boolean captured = false;

        try {
            GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, DEPTH_RANGE);
            captured = true;
            // The sky is an infinite background: pinning every fragment to the far plane
            // keeps it behind terrain without erasing the camera's full depth range.
            GL11.glDepthRange(1.0D, 1.0D);
            VertexConsumer vertices = buffers.m_6299_(TYPE);
            PoseStack.Pose pose = event.getPoseStack().m_85850_();

            // Each wall gets a grey upper band from y 0 to 4 and a crimson lower band from -4 to
            // 0, and the caps then close the cube at y 4 and -4. UVs span 0 to 8 across the 8-unit
            // faces.
            for (int side = 0; side < 4; side++) {
                side(vertices, pose, side, 0.0F, 4.0F, false);
                side(vertices, pose, side, -4.0F, 0.0F, true);
            }
            vertex(vertices, pose, -4.0F, 4.0F, -4.0F, 0.0F, 0.0F, false);
            vertex(vertices, pose, 4.0F, 4.0F, -4.0F, 8.0F, 0.0F, false);
            vertex(vertices, pose, 4.0F, 4.0F, 4.0F, 8.0F, 8.0F, false);
            vertex(vertices, pose, -4.0F, 4.0F, 4.0F, 0.0F, 8.0F, false);
            vertex(vertices, pose, -4.0F, -4.0F, -4.0F, 0.0F, 0.0F, true);
            vertex(vertices, pose, 4.0F, -4.0F, -4.0F, 8.0F, 0.0F, true);
            vertex(vertices, pose, 4.0F, -4.0F, 4.0F, 8.0F, 8.0F, true);
            vertex(vertices, pose, -4.0F, -4.0F, 4.0F, 0.0F, 8.0F, true);
        } catch (Throwable failure) {
            fail(failure);
        } finally {
            // The flush has its own try, so the depth-range restore in the inner finally still
            // runs if drawing the batch throws.
            try {
                if (captured) {
                    buffers.m_109912_(TYPE);
                }
            } catch (Throwable failure) {
                fail(failure);
            } finally {
                if (captured) {
                    GL11.glDepthRange(DEPTH_RANGE[0], DEPTH_RANGE[1]);
                }
            }
        }
    }

    private static void fail(Throwable failure) {
        // Fatal VM errors and thread death are rethrown rather than swallowed as a render failure.
        if (failure instanceof VirtualMachineError fatal) {
            throw fatal;
        }
        if (failure instanceof ThreadDeath fatal) {
            throw fatal;
        }
        if (!warned) {
            GreyGooRedux.LOGGER.warn("[predator] static sky rendering failed", failure);
        }
        warned = true;
    }

    private static void side(
            VertexConsumer out,
            PoseStack.Pose pose,
            int side,
            float low,
            float high,
            boolean crimson) {
        // The corners walk the perimeter. Side 0 is the z = -4 wall from x -4 to 4, side 1 the x =
        // 4 wall, side 2 the z = 4 wall back to x -4, and side 3 the x = -4 wall. V runs from 0 to
        // 4 to match the 4-unit band height.
        float x1 = side == 0 || side == 3 ? -4.0F : 4.0F;
        float z1 = side < 2 ? -4.0F : 4.0F;
        float x2 = side == 0 || side == 1 ? 4.0F : -4.0F;
        float z2 = side == 0 || side == 3 ? -4.0F : 4.0F;
        vertex(out, pose, x1, low, z1, 0.0F, 0.0F, crimson);
        vertex(out, pose, x2, low, z2, 8.0F, 0.0F, crimson);
        vertex(out, pose, x2, high, z2, 8.0F, 4.0F, crimson);
        vertex(out, pose, x1, high, z1, 0.0F, 4.0F, crimson);
    }

    private static void vertex(
            VertexConsumer out, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, boolean crimson) {
        // Crimson lowers green and blue to 0.49 and 0.52 against the neutral 0.65; light
        // 0x00F000F0 is full brightness, so world lighting does not darken the sky.
        out.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(0.65F, crimson ? 0.49F : 0.65F, crimson ? 0.52F : 0.65F, 1.0F)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    private static final class SkyType extends RenderType {
        private SkyType() {
            super("greygooredux_static_sky", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                    256, false, false, () -> { }, () -> { });
        }

        /**
         * The texture state binds PredatorStaticTexture.LOCATION with both flags false. Quads go
         * through a 256-sized buffer with crumbling and upload sorting both off.
         */
        static RenderType make() {
            return m_173215_("greygooredux_static_sky", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173066_)
                            .m_173290_(new RenderStateShard.TextureStateShard(
                                    PredatorStaticTexture.LOCATION, false, false))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110675_(f_110126_)
                            .m_110691_(false));
        }
    }
}
