/*
 * Checks on a singleplayer host with a running client that the mod's client side is wired up. It
 * looks up entity and block entity renderers, menu screen factories and particle providers, and
 * checks the sparks given off by swarm and eye entities, the dimension effects and the uniforms of
 * the cloud sky shader. A second test reads every goo tooltip and checks that it ends in its grey
 * key line and that the bundled en_us lang file has every key used. It then checks the Hearth
 * seed's literal lines with undo on and off. Particles are inspected through reflection, by
 * reading the particle engine's private list and a float field on each particle.
 */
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
import com.dortaria.greygooredux.entity.AetherialSwarmEntity;
import com.dortaria.greygooredux.entity.PredatorEyeEntity;
import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.registry.ModBlockEntities;
import com.dortaria.greygooredux.registry.ModEntities;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.sanctuary.PocketRealmPolicy;
import com.dortaria.greygooredux.sanctuary.SanctuarySeedMenu;
import com.dortaria.greygooredux.terra.TerraRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.network.NetworkHooks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Jobs 32-34 (renderers, screens, particles and sky effects joined on a client) and job 10 (goo tooltips). */
class ClientRegistrationTest {
    /**
     * Uses one singleplayer world so that Minecraft's client instance, its player, level and
     * particle engine all exist, and every check below reads from those shared client objects.
     */
    @Test
    void clientLoadingRegistersEveryClientPart() throws ReflectiveOperationException {
        // The server is taken from this player, so the finally block stops the same server the
        // player lives on.
        ServerPlayer player = Host.singleplayer("client2_reg");
        MinecraftServer server = player.m_20194_();
        try {
            // Building each renderer map from a fresh dispatcher runs every registered provider. A
            // missing or wrong registration then shows up as null or as another class under the
            // registry key, and either one fails assertInstanceOf.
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

            // A non-null factory shows a screen is registered for the menu type; these two vault
            // menus are only checked for presence, not for their screen class.
            assertNotNull(MenuScreens.m_96199_(PredatorVaultRegistry.SEED_MENU.get()));
            assertNotNull(MenuScreens.m_96199_(PredatorVaultRegistry.MENU.get()));
            // The seed menu a sneaking player opens in the air becomes its screen on the client.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AETHERIAL_GOO.get()));
            // The flag is set to true before the use; the menu is then rebuilt below from the
            // extra data recorded for that opening.
            player.m_20260_(true);
            Host.use(player, InteractionHand.MAIN_HAND);
            // The menu is built from the player's current container id and the client player's
            // inventory, and the registered factory must turn it into a SanctuarySeedScreen.
            SanctuarySeedMenu menu = SanctuaryRegistry.MENU.get().create(player.f_36096_.f_38840_,
                    Minecraft.m_91087_().f_91074_.m_150109_(), NetworkHooks.lastScreenData(player));
            assertInstanceOf(SanctuarySeedScreen.class, MenuScreens.m_96199_(SanctuaryRegistry.MENU.get())
                    .m_96214_(menu, Minecraft.m_91087_().f_91074_.m_150109_(), Component.m_237119_()));

            // A heavenly mote is requested at x 0.5, y 200, z 0.5 with zero velocity; getting a
            // HeavenlyMoteParticle back shows a provider is registered for that type.
            assertInstanceOf(HeavenlyMoteParticle.class, Minecraft.m_91087_().f_91061_.m_107370_(
                    SanctuaryRegistry.HEAVENLY_MOTE.get(), 0.5, 200.0, 0.5, 0.0, 0.0, 0.0));
            // A swarm's cube gives off an amber spark, a living eye red ones, both vanilla electric sparks.
            ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
            clientLevel.m_46745_(player.m_20183_()); // the chunk the server sent around the player
            // This is the engine's own list object, so particles added later appear in it; each
            // size taken before an emission marks where the new particles start.
            List<Particle> made = particles(Minecraft.m_91087_().f_91061_);
            AetherialSwarmEntity swarm = ModEntities.AETHERIAL_SWARM.get().m_20615_(clientLevel);
            swarm.m_6034_(player.m_20185_(), player.m_20186_() + 3.0, player.m_20189_());
            swarm.f_19797_ = swarm.m_19879_();
            int before = made.size();
            // Sampling with arguments 0 and 1 at the swarm's own position must add exactly one
            // particle whose blue value is 0.26; any other count or colour fails the list
            // equality.
            AetherialSparkles.sample(swarm, 0, 1, swarm.m_20185_(), swarm.m_20186_(), swarm.m_20189_());
            assertEquals(List.of(0.26F), blues(made.subList(before, made.size())));
            PredatorEyeEntity eye = ModEntities.PREDATOR_EYE.get().m_20615_(clientLevel);
            eye.m_6034_(player.m_20185_(), player.m_20186_() + 3.0, player.m_20189_());
            eye.f_19797_ = eye.m_19879_();
            before = made.size();
            // The eye is not ticked itself; a living tick event is posted on the Forge bus, so its
            // sparks come from whatever listens for that event.
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(eye));
            List<Float> red = blues(made.subList(before, made.size()));
            // At least one particle must appear and every one must have blue below 0.15, so an
            // empty emission or a single non-red spark fails; the message prints the values seen.
            assertTrue(!red.isEmpty() && red.stream().allMatch(blue -> blue < 0.15F), red.toString());
            // Each dimension's effects are found under the id its dimension type names.
            assertInstanceOf(SanctuaryEffects.class, DimensionSpecialEffects.m_108876_(
                    server.m_129880_(PocketRealmPolicy.SANCTUARY).m_6042_()));
            assertInstanceOf(PredatorVaultEffects.class, DimensionSpecialEffects.m_108876_(
                    server.m_129880_(PredatorVaultRegistry.DIMENSION).m_6042_()));

            // The cloud sky's shader reached the renderer, in the POSITION format, declaring the uniforms it sets.
            var field = SanctuaryCloudSkyRenderer.class.getDeclaredField("shader");
            // Reading with a null receiver means the field is static; if it was never set, the
            // loop below throws on the null instead of failing an assertion.
            field.setAccessible(true);
            ShaderInstance shader = (ShaderInstance) field.get(null);
            // Each uniform must be found on the loaded shader, and its name is the failure message
            // so a missing one is named.
            for (String uniform : new String[] {"SkyInverse", "CloudTime", "DayPhase"}) {
                assertNotNull(shader.m_173356_(uniform), uniform);
            }
        } finally {
            // Stopping in finally ends the server even when an assertion above fails.
            Host.stop(server);
        }
    }

    /**
     * Tooltips are built with a null level and the same flag throughout, so the lines depend only
     * on the item and the current config.
     */
    @Test
    void eachGooTooltipEndsInItsGreyLineAndTheLangFileHasEveryKeyShown() throws IOException {
        MinecraftServer server = Host.start();
        // The lang file is read from the test classpath as UTF-8 and parsed once; every key check
        // below looks it up in this object.
        try (Reader reader = new InputStreamReader(ClientRegistrationTest.class.getResourceAsStream(
                "/assets/greygooredux/lang/en_us.json"), StandardCharsets.UTF_8)) {
            JsonObject lang = JsonParser.parseReader(reader).getAsJsonObject();
            // Each goo maps to the suffix its last tooltip line must carry; Map.of gives no
            // iteration order, so each entry is checked on its own.
            Map<Item, String> goos = Map.of(ModItems.GREY_GOO.get(), "grey_goo", ModItems.AETHERIAL_GOO.get(),
                    "aetherial_goo", ModItems.PREDATOR_GOO.get(), "predator_goo", TerraRegistry.TERRA_GOO_ITEM.get(),
                    "terra_goo");
            for (Map.Entry<Item, String> goo : goos.entrySet()) {
                List<Component> tooltip = new ItemStack(goo.getKey()).m_41651_(null, TooltipFlag.f_256752_);
                Component grey = tooltip.get(tooltip.size() - 1);
                // getString must equal the raw key, so this check expects keys to stay
                // untranslated in this environment.
                assertEquals("tooltip.greygooredux." + goo.getValue(), grey.getString());
                assertEquals(ChatFormatting.GRAY, grey.m_7383_().m_131135_());
                // Every line, not just the grey one, is serialised to JSON and must name a
                // translate key found in the lang file; a literal line has no translate member, so
                // get returns null and the call on it throws.
                for (Component line : tooltip) {
                    JsonObject json = JsonParser.parseString(Component.Serializer.m_130703_(line)).getAsJsonObject();
                    assertTrue(lang.has(json.get("translate").getAsString()), json.toString());
                }
            }
            // lines compares rendered text, and keys come back untranslated here, so looking for
            // the key shows the extra line is present.
            assertTrue(lines(ModItems.AETHERIAL_GOO.get()).contains("tooltip.greygooredux.aetherial_menu"));
            assertTrue(lines(ModItems.PREDATOR_GOO.get()).contains("tooltip.greygooredux.predator_doorway"));
            // The Hearth seed names a random house until one is chosen, and shows the undo hint only while undo
            // is enabled, its window said in minutes.
            List<String> hearthLines = lines(HearthRegistry.HEARTH_GOO_ITEM.get());
            // These lines are literal text, not keys, and the Hearth item is not in the
            // translate-key loop above; with the default config the undo window must read 5
            // minutes.
            assertTrue(hearthLines.contains("Will build: a random house each time"), hearthLines.toString());
            assertTrue(hearthLines.contains(
                    "To undo: place another seed on the finished house within 5 minutes"), hearthLines.toString());
            // A window of 0 seconds turns undo off, so no line may start with To undo; the config
            // value is shared and is reset in finally.
            GooConfig.HEARTH_UNDO_WINDOW_SECONDS.set(0);
            assertTrue(lines(HearthRegistry.HEARTH_GOO_ITEM.get()).stream()
                    .noneMatch(line -> line.startsWith("To undo")));
        } finally {
            // Restoring the default keeps later tests that read the undo window from seeing 0.
            GooConfig.HEARTH_UNDO_WINDOW_SECONDS.set(GooConfig.HEARTH_UNDO_WINDOW_SECONDS.getDefault());
            Host.stop(server);
        }
    }

    /**
     * Returns the engine's own particles list by reflection, so the caller sees particles added
     * afterwards; the unchecked cast treats the field as a List.
     */
    @SuppressWarnings("unchecked")
    private static List<Particle> particles(ParticleEngine engine) throws ReflectiveOperationException {
        var field = ParticleEngine.class.getDeclaredField("particles");
        field.setAccessible(true);
        return (List<Particle>) field.get(engine);
    }

    /**
     * Reads the float field f_107229_ from each particle in list order, one value per particle;
     * the test compares these values to tell the amber spark from the red ones.
     */
    private static List<Float> blues(List<Particle> particles) throws ReflectiveOperationException {
        var blue = Particle.class.getDeclaredField("f_107229_");
        blue.setAccessible(true);
        List<Float> blues = new ArrayList<>();
        for (Particle particle : particles) blues.add(blue.getFloat(particle));
        return blues;
    }

    /**
     * Renders each tooltip line to plain text; with keys untranslated here, translated lines come
     * back as their keys and literal lines as written.
     */
    private static List<String> lines(Item item) {
        return new ItemStack(item).m_41651_(null, TooltipFlag.f_256752_).stream().map(Component::getString).toList();
    }
}
