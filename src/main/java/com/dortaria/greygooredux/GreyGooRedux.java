package com.dortaria.greygooredux;

import com.dortaria.greygooredux.config.GooConfig;
import com.dortaria.greygooredux.hearth.HearthRegistry;
import com.dortaria.greygooredux.registry.ModBlockEntities;
import com.dortaria.greygooredux.registry.ModBlocks;
import com.dortaria.greygooredux.registry.ModCreativeTabs;
import com.dortaria.greygooredux.registry.ModEntities;
import com.dortaria.greygooredux.registry.ModItems;
import com.dortaria.greygooredux.registry.PredatorVaultRegistry;
import com.dortaria.greygooredux.registry.SanctuaryRegistry;
import com.dortaria.greygooredux.terra.TerraEvents;
import com.dortaria.greygooredux.terra.TerraRegistry;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * The mod's entry point. Forge constructs it once while loading mods; it attaches every deferred
 * register to the mod bus, registers the config and hooks up the handlers that carry no
 * {@code @Mod.EventBusSubscriber} annotation of their own.
 */
@Mod("greygooredux")
public final class GreyGooRedux {
    public static final Logger LOGGER = LogUtils.getLogger();

    public GreyGooRedux() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Attached in this order for readability only: Forge itself fills the block registry
        // before the item registry, whatever order the registers were attached in.
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        ModEntities.register(modBus);
        ModCreativeTabs.register(modBus);
        PredatorVaultRegistry.register(modBus);
        SanctuaryRegistry.register(modBus);
        TerraRegistry.register(modBus);
        HearthRegistry.register(modBus);

        // COMMON, because the client reads some values too (swarm cube count, failsafe).
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GooConfig.SPEC);

        // TerraEvents' handlers are static and the class has no subscriber annotation, so it is
        // registered here by class.
        MinecraftForge.EVENT_BUS.register(TerraEvents.class);
    }
}
