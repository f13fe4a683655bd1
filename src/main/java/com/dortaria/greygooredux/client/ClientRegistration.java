/*
 * Hooks the client-side rendering and menus into Forge's startup. Each static handler here
 * receives one mod-bus registration event, fired only on the physical client, and hands Forge a
 * factory or instance keyed by a registry object read through get(). None of the handlers keeps
 * state: renderers, screens and the particle provider are passed as constructor references, so the
 * game builds their instances itself when it needs them.
 */
package com.dortaria.greygooredux.client;

import com.dortaria.greygooredux.client.render.AetherialSwarmRenderer;
import com.dortaria.greygooredux.client.render.PredatorEyeRenderer;
import com.dortaria.greygooredux.client.render.PredatorPortalRenderer;
import com.dortaria.greygooredux.client.render.PredatorSingularityRenderer;
import com.dortaria.greygooredux.client.render.SanctuaryCloudSkyRenderer;
import com.dortaria.greygooredux.registry.ModBlockEntities;
import com.dortaria.greygooredux.registry.ModEntities;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Joins the client parts to the game: renderers for the swarm, the eye and the three block
 * entities, the three menu screens, the heavenly mote particle, both dimensions' sky effects and
 * the Sanctuary cloud shader.
 */
@Mod.EventBusSubscriber(modid = "greygooredux", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientRegistration {
    /**
     * Never instantiated; the subscriber annotation registers the class, so only its static
     * methods are called.
     */
    private ClientRegistration() {
    }

    /**
     * Forge calls each factory with its renderer context when it builds the renderers, so every
     * renderer constructor here must accept that context.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.AETHERIAL_SWARM.get(), AetherialSwarmRenderer::new);
        event.registerEntityRenderer(ModEntities.PREDATOR_EYE.get(), PredatorEyeRenderer::new);
        // The Void Goo type comes from ModBlockEntities, while the portal and singularity types
        // come from the vault registry.
        event.registerBlockEntityRenderer(ModBlockEntities.VOID_GOO.get(), VoidGooRenderer::new);
        event.registerBlockEntityRenderer(PredatorVaultRegistry.PORTAL_ENTITY.get(), PredatorPortalRenderer::new);
        event.registerBlockEntityRenderer(PredatorVaultRegistry.SINGULARITY_ENTITY.get(), PredatorSingularityRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // MenuScreens is not thread-safe and setup events run in parallel, so the screens are
        // registered on the main thread.
        event.enqueueWork(() -> {
            // Each menu type gets exactly one screen constructor: the Sanctuary seed menu, then
            // the Predator seed and vault menus.
            MenuScreens.m_96206_(SanctuaryRegistry.MENU.get(), SanctuarySeedScreen::new);
            MenuScreens.m_96206_(PredatorVaultRegistry.SEED_MENU.get(), PredatorSeedScreen::new);
            MenuScreens.m_96206_(PredatorVaultRegistry.MENU.get(), PredatorVaultScreen::new);
        });
    }

    @SubscribeEvent
    public static void particles(RegisterParticleProvidersEvent event) {
        // The sprite set loaded for the particle's definition is passed to the provider's
        // constructor, so the provider needs a constructor taking it.
        event.registerSpriteSet(SanctuaryRegistry.HEAVENLY_MOTE.get(), HeavenlyMoteParticle.Provider::new);
    }

    /**
     * Each id is bound to one effects object, which the client uses when it draws a level whose
     * dimension type names that id.
     */
    @SubscribeEvent
    public static void dimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Registered under the "effects" ids the dimension type files name.
        event.register(new ResourceLocation("greygooredux", "predator_vault"), new PredatorVaultEffects());
        event.register(new ResourceLocation("greygooredux", "aetherial_sanctuary"), new SanctuaryEffects());
    }

    /**
     * Building the ShaderInstance reads the shader's files from resources; an IOException is not
     * caught here and passes out of the handler.
     */
    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // The setShader callback receives the loaded instance, and the sky renderer must read it
        // only after this event has run; the vertex format passed must match what the shader's
        // definition expects.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("greygooredux", "sanctuary_clouds"), DefaultVertexFormat.f_85814_),
                SanctuaryCloudSkyRenderer::setShader);
    }
}
