/*
 * Replaces the vault's terrain fog distances and fog colour while the camera is in ordinary air
 * there. Both handlers share ordinaryVaultAir, which rejects a camera outside the vault dimension,
 * one whose fog type is not NONE, one failing the level check at its block, and one following a
 * living entity with either of the two checked effects. Terrain fog is pulled in to at most 48
 * blocks with a spherical shape, and the colour is set to black.
 */
package com.dortaria.greygooredux.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes ordinary vault air read as total darkness without affecting fluid fog
 * or the fog of blindness and darkness effects.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PredatorVaultClientEvents {
    private static final float FOG_START = 8.0F;
    private static final float FOG_END = 48.0F;

    private PredatorVaultClientEvents() {
    }

    @SubscribeEvent
    public static void fogDistance(ViewportEvent.RenderFog event) {
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE
                || !ordinaryVaultAir(event.getCamera())) {
            return;
        }

        // Example: a 192-block far plane becomes 48 with near min(8, 36) = 8; a 6-block far plane
        // stays 6 with near 4.5, so near always stays below far.
        float far = Math.min(FOG_END, event.getFarPlaneDistance());
        // Normal fog owns zero/non-finite planes; never create a reversed or
        // invisible range for some unknown client state.
        if (!Float.isFinite(far) || far <= 0.0F) {
            return;
        }
        float near = Math.min(FOG_START, far * 0.75F);
        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(far);
        event.setFogShape(FogShape.SPHERE);
        // Forge applies the changed planes and shape only when this event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        // Unlike the distance handler, colour is zeroed for any fog mode, not only terrain fog.
        if (!ordinaryVaultAir(event.getCamera())) {
            return;
        }
        event.setRed(0.0F);
        event.setGreen(0.0F);
        event.setBlue(0.0F);
    }

    private static boolean ordinaryVaultAir(Camera camera) {
        Entity viewpoint = camera.m_90592_();
        // Beyond the NONE fog type, the level's check at the camera's block position must also
        // pass before vault air counts as ordinary.
        if (!camera.m_90593_() || viewpoint == null
                || !viewpoint.m_9236_().m_46472_().equals(PredatorVaultRegistry.DIMENSION)
                || camera.m_167685_() != FogType.NONE
                || !viewpoint.m_9236_().m_6425_(camera.m_90588_()).m_76178_()) {
            return false;
        }
        // Either checked effect keeps the normal fog, so this handler never overrides the fog
        // those effects set.
        if (viewpoint instanceof LivingEntity living
                && (living.m_21023_(MobEffects.f_19610_) || living.m_21023_(MobEffects.f_216964_))) {
            return false;
        }
        return true;
    }
}
