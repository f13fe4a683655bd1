package com.dortaria.greygooredux.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.greygooredux.client.render.AetherialSwarmRenderer;
import com.dortaria.greygooredux.client.render.PredatorEyeRenderer;
import com.dortaria.greygooredux.client.render.PredatorPortalRenderer;
import com.dortaria.greygooredux.client.render.PredatorSingularityRenderer;
import com.dortaria.greygooredux.client.render.SanctuaryCloudSkyRenderer;
import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.registry.ModBlockEntities;
import com.dortaria.greygooredux.registry.ModEntities;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;
import com.dortaria.greygooredux.sanctuary.SanctuarySeedMenu;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.network.NetworkHooks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 32-34 (renderers, screens, particles and sky effects joined on a client) and job 10 (goo tooltips). */
class ClientRegistrationTest {
    @Test
    void clientLoadingRegistersEveryClientPart() throws ReflectiveOperationException {
        ServerPlayer player = Host.singleplayer("client2_reg");
        MinecraftServer server = player.m_20194_();
        try {
            Map<EntityType<?>, EntityRenderer<?>> entities =
                    EntityRenderers.m_174049_(new EntityRendererProvider.Context(new EntityRenderDispatcher()));
            assertInstanceOf(AetherialSwarmRenderer.class, entities.get(ModEntities.AETHERIAL_SWARM.get()));
            assertInstanceOf(PredatorEyeRenderer.class, entities.get(ModEntities.PREDATOR_EYE.get()));
            Map<BlockEntityType<?>, BlockEntityRenderer<?>> blocks = BlockEntityRenderers.m_173598_(
                    new BlockEntityRendererProvider.Context(new BlockEntityRenderDispatcher()));
            assertInstanceOf(VoidGooRenderer.class, blocks.get(ModBlockEntities.VOID_GOO.get()));
            assertInstanceOf(PredatorPortalRenderer.class, blocks.get(PredatorVaultRegistry.PORTAL_ENTITY.get()));
            assertInstanceOf(PredatorSingularityRenderer.class,
                    blocks.get(PredatorVaultRegistry.SINGULARITY_ENTITY.get()));

            assertNotNull(MenuScreens.m_96199_(PredatorVaultRegistry.SEED_MENU.get()));
            assertNotNull(MenuScreens.m_96199_(PredatorVaultRegistry.MENU.get()));
            // The seed menu a sneaking player opens in the air becomes its screen on the client.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AETHERIAL_GOO.get()));
            player.m_20260_(true);
            Host.use(player, InteractionHand.MAIN_HAND);
            SanctuarySeedMenu menu = SanctuaryRegistry.MENU.get().create(player.f_36096_.f_38840_,
                    Minecraft.m_91087_().f_91074_.m_150109_(), NetworkHooks.lastScreenData(player));
            assertInstanceOf(SanctuarySeedScreen.class, MenuScreens.m_96199_(SanctuaryRegistry.MENU.get())
                    .m_96214_(menu, Minecraft.m_91087_().f_91074_.m_150109_(), Component.m_237119_()));

            assertInstanceOf(HeavenlyMoteParticle.class, Minecraft.m_91087_().f_91061_.m_107370_(
                    SanctuaryRegistry.HEAVENLY_MOTE.get(), 0.5, 200.0, 0.5, 0.0, 0.0, 0.0));
            // Each dimension's effects are found under the id its dimension type names.
            assertInstanceOf(SanctuaryEffects.class, DimensionSpecialEffects.m_108876_(
                    server.m_129880_(PocketRealmPolicy.SANCTUARY).m_6042_()));
            assertInstanceOf(PredatorVaultEffects.class, DimensionSpecialEffects.m_108876_(
                    server.m_129880_(PredatorVaultRegistry.DIMENSION).m_6042_()));

            // The cloud sky's shader reached the renderer, in the POSITION format, declaring the uniforms it sets.
            var field = SanctuaryCloudSkyRenderer.class.getDeclaredField("shader");
            field.setAccessible(true);
            ShaderInstance shader = (ShaderInstance) field.get(null);
            assertEquals("ShaderInstance[greygooredux:sanctuary_clouds, " + DefaultVertexFormat.f_85814_ + "]",
                    String.valueOf(shader));
            for (String uniform : new String[] {"SkyInverse", "CloudTime", "DayPhase"}) {
                assertNotNull(shader.m_173356_(uniform), uniform);
            }
        } finally {
            Host.stop(server);
        }
    }

    @Test
    void eachGooWithATooltipShowsItsLines() {
        MinecraftServer server = Host.start();
        try {
            assertTrue(lines(ModItems.AETHERIAL_GOO.get(), new ItemStack(ModItems.AETHERIAL_GOO.get()))
                    .contains("tooltip.greygooredux.aetherial_menu"));
            assertTrue(lines(ModItems.PREDATOR_GOO.get(), new ItemStack(ModItems.PREDATOR_GOO.get()))
                    .contains("tooltip.greygooredux.predator_doorway"));
            // A new selector shows the goo it places first, with that goo's own line.
            List<String> selector = lines(ModItems.GOO_SELECTOR.get(), new ItemStack(ModItems.GOO_SELECTOR.get()));
            assertTrue(selector.contains("tooltip.greygooredux.grey_goo"), selector.toString());
            // The Hearth seed names a random house until one is chosen, and shows the undo hint only while undo
            // is enabled, its window said in minutes.
            Item hearth = HearthRegistry.HEARTH_GOO_ITEM.get();
            List<String> hearthLines = lines(hearth, new ItemStack(hearth));
            assertTrue(hearthLines.contains("Will build: a random house each time"), hearthLines.toString());
            assertTrue(hearthLines.contains(
                    "To undo: place another seed on the finished house within 5 minutes"), hearthLines.toString());
            GooConfig.HEARTH_UNDO_WINDOW_SECONDS.set(0);
            assertTrue(lines(hearth, new ItemStack(hearth)).stream().noneMatch(line -> line.startsWith("To undo")));
        } finally {
            GooConfig.HEARTH_UNDO_WINDOW_SECONDS.set(GooConfig.HEARTH_UNDO_WINDOW_SECONDS.getDefault());
            Host.stop(server);
        }
    }

    private static List<String> lines(Item item, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        item.m_7373_(stack, null, lines, TooltipFlag.f_256752_);
        return lines.stream().map(Component::getString).toList();
    }
}
