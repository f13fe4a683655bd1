/*
 * Starts a server through Host, checks that each of the ten goo ids names a BlockItem whose block
 * is registered under that same id, and that the server has a level for both realm keys, then
 * stops the server.
 */
package com.dortaria.greygooredux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Job 1: the host loads the mod and every goo exists by id. */
class StartTest {
    @Test
    void loadingRegistersTheGoosAndTheirDimensions() {
        MinecraftServer server = Host.start();
        // The finally block stops the server even when an assertion fails, so a later test can
        // start its own.
        try {
            for (String goo : new String[] {"grey_goo", "void_goo", "prismatic_goo", "water_goo", "lava_goo",
                    "aetherial_goo", "predator_goo", "extraplanar_goo", "terra_goo", "hearth_goo"}) {
                ResourceLocation id = new ResourceLocation("greygooredux", goo);
                // The cast fails here if a goo id is registered without a BlockItem.
                BlockItem item = (BlockItem) BuiltInRegistries.f_257033_.m_7745_(id);
                // The goo name is the failure message, so a mismatch names the goo at fault.
                assertEquals(id, BuiltInRegistries.f_256975_.m_7981_(item.m_40614_()), goo);
            }
            // A non-null level means the realm dimension was loaded with the server.
            assertNotNull(server.m_129880_(com.dortaria.greygooredux.sanctuary.PocketRealmPolicy.SANCTUARY));
            assertNotNull(server.m_129880_(com.dortaria.greygooredux.sanctuary.PocketRealmPolicy.VAULT));
        } finally {
            Host.stop(server);
        }
    }
}
