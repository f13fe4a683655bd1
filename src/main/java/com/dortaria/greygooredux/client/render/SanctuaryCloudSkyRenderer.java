/*
 * Draws a shader sky into the main framebuffer after the sanctuary level has rendered. One
 * full-screen triangle at the far plane is depth-tested read-only against the scene, so the shader
 * fills only pixels that no geometry covered. Uniforms supply the inverse sky transform from
 * SkyViewTransform, a cloud time in seconds and the day phase. The GL and RenderSystem state it
 * touches is captured first and restored in finally. A failure skips the draw and logs one warning
 * until a new shader is set.
 */
package com.dortaria.greygooredux.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dortaria.greygooredux.GreyGooRedux;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30C;

@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SanctuaryCloudSkyRenderer {
    private static final BufferBuilder BUFFER = new BufferBuilder(256);
    private static ShaderInstance shader;
    private static boolean warned;

    private SanctuaryCloudSkyRenderer() {}

    /**
     * Requires fog type NONE, so the sky is skipped while the camera is in water, lava or powder
     * snow.
     */
    private static boolean ordinaryAir(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.m_91087_();
        return client.f_91073_ != null && client.f_91074_ != null && client.f_91073_.m_46472_().equals(PocketRealmPolicy.SANCTUARY)
                && event.getCamera().m_167685_() == FogType.NONE;
    }

    /**
     * A null shader turns rendering off; clearing warned lets the first failure with the new
     * shader be logged again.
     */
    public static void setShader(ShaderInstance loaded) {
        shader = loaded;
        warned = false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || shader == null || !ordinaryAir(event)) return;
        Minecraft client = Minecraft.m_91087_();
        RenderTarget target = client.m_91385_();
        // Without the target's depth flag and a non-negative id, the far-plane depth test could
        // not mask the scene.
        if (!target.f_83919_ || target.m_83980_() < 0) return;
        double[] depthRange = new double[2];
        GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, depthRange);
        // A z of 1 lands on the far plane only with the default 0 to 1 depth range, so any other
        // range skips the frame.
        if (depthRange[0] != 0.0D || depthRange[1] != 1.0D) return;

        int previousFramebuffer = GL11.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING);
        int[] previousViewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previousViewport);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousSampler = RenderSystem.getShaderTexture(0);
        ShaderInstance previousShader = RenderSystem.getShader();

        // Unit 0's binding is read after switching to it, so it can be restored apart from the
        // texture of the previously active unit.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int previousUnitZeroTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, target.f_83920_);
            RenderSystem.viewport(0, 0, target.f_83917_, target.f_83918_);
            // Drawn at the far plane with read-only LEQUAL depth, so only uncovered pixels are filled.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            // The state is read back from GL itself, so if the calls did not take effect the throw
            // skips the draw instead of painting over the scene.
            if (!GL11.glIsEnabled(GL11.GL_DEPTH_TEST) || GL11.glGetInteger(GL11.GL_DEPTH_FUNC) != GL11.GL_LEQUAL
                    || GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK)) throw new IllegalStateException("Cloud sky requires active, read-only scene depth");
            RenderSystem.setShader(() -> shader);
            shader.m_173356_("SkyInverse").m_5679_(SkyViewTransform.inverse(
                    event.getProjectionMatrix(), RenderSystem.getInverseViewRotationMatrix()));
            // Ticks wrap every 240000 (12000 seconds); game time 240010 with partial tick 0.5
            // gives 10.5 / 20 = 0.525 seconds.
            shader.m_173356_("CloudTime").m_5985_((float) ((client.f_91073_.m_46467_() % 240000L + event.getPartialTick()) / 20.0D));
            // floorMod keeps the phase in [0, 1) even for negative day time; day time 30000 gives
            // 6000 / 24000 = 0.25.
            shader.m_173356_("DayPhase").m_5985_(Math.floorMod(client.f_91073_.m_46468_(), 24000L) / 24000.0F);
            // One clip-space triangle covering the whole screen.
            BUFFER.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
            // The corners (-1,-1), (3,-1) and (-1,3) enclose the whole -1..1 screen square.
            BUFFER.m_5483_(-1.0D, -1.0D, 1.0D).m_5752_();
            BUFFER.m_5483_(3.0D, -1.0D, 1.0D).m_5752_();
            BUFFER.m_5483_(-1.0D, 3.0D, 1.0D).m_5752_();
            BufferUploader.m_231202_(BUFFER.m_231175_());
        } catch (Throwable cause) {
            // Ends a build the failure left open, so the shared buffer can begin again next frame.
            if (BUFFER.m_85732_()) BUFFER.m_85730_();
            // Virtual machine errors and thread death propagate; every other failure is logged at
            // most once and swallowed.
            if (cause instanceof VirtualMachineError error) throw error;
            if (cause instanceof ThreadDeath thread) throw thread;
            if (!warned) GreyGooRedux.LOGGER.warn("[aetherial] cloud background skipped after render failure", cause);
            warned = true;
        } finally {
            RenderSystem.depthMask(depthMask);
            RenderSystem.depthFunc(depthFunction);
            if (depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, previousSampler);
            // Unit 0 is restored while it is active, then the unit that was active before is
            // reselected and its texture rebound.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(previousUnitZeroTexture);
            RenderSystem.activeTexture(previousActiveTexture);
            RenderSystem.bindTexture(previousTexture);
            GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousFramebuffer);
            RenderSystem.viewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        }
    }
}
