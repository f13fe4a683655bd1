/*
 * Registers one creative tab, MAIN, in a deferred register. Its icon and item list are lambdas, so
 * the item registries are read only when the tab is built, not when this class loads.
 * register(bus) must be called for the tab to exist at all.
 */
package com.dortaria.greygooredux.registry;

import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.terra.TerraRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "greygooredux");

    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("creativetab.greygooredux"))
                    .m_257737_(() -> ModItems.GREY_GOO.get().m_7968_())
                    .m_257501_((params, output) -> {
                        // Items are handed to output in this order, with the goo items first and
                        // the vault blocks last. The list pulls from ModItems, TerraRegistry and
                        // HearthRegistry, so each of those must be registered before the tab is
                        // filled, or the matching get() fails.
                        output.m_246326_(ModItems.GREY_GOO.get());
                        output.m_246326_(ModItems.VOID_GOO.get());
                        output.m_246326_(ModItems.PRISMATIC_GOO.get());
                        output.m_246326_(ModItems.WATER_GOO.get());
                        output.m_246326_(ModItems.LAVA_GOO.get());
                        output.m_246326_(ModItems.AETHERIAL_GOO.get());
                        output.m_246326_(ModItems.PREDATOR_GOO.get());
                        output.m_246326_(ModItems.EXTRAPLANAR_GOO.get());
                        // The Terra and Hearth goo items come from their own registries rather
                        // than from ModItems.
                        output.m_246326_(TerraRegistry.TERRA_GOO_ITEM.get());
                        output.m_246326_(HearthRegistry.HEARTH_GOO_ITEM.get());
                        output.m_246326_(ModItems.GOO_SELECTOR.get());
                        output.m_246326_(ModItems.PREDATOR_FRAME.get());
                        output.m_246326_(ModItems.PREDATOR_ROOM_WALL.get());
                        output.m_246326_(ModItems.PREDATOR_TEAR.get());
                        output.m_246326_(ModItems.PREDATOR_PORTAL.get());
                        output.m_246326_(ModItems.PREDATOR_SINGULARITY.get());
                    })
                    .m_257652_());

    public static void register(IEventBus bus) {
        TABS.register(bus);
    }

    private ModCreativeTabs() {
    }
}
