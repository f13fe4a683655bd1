/*
 * Declares the deferred registers for the Hearth seed block and its item, and a common-setup hook
 * that installs the forced-chunk loading callback. register must be given the mod event bus so
 * that both registers and the setup listener are attached.
 */
package com.dortaria.greygooredux.hearth;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class HearthRegistry {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "greygooredux");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "greygooredux");

    /**
     * Hardness 1.0 with a blast resistance of 3,600,000; the piston push reaction is BLOCK, and
     * every state gives light level 9.
     */
    public static final RegistryObject<Block> HEARTH_GOO =
            BLOCKS.register("hearth_goo", () -> new HearthGooBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_56736_)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60953_(state -> 9)));

    /**
     * The block is looked up inside the supplier, which Forge runs only after blocks have been
     * registered.
     */
    public static final RegistryObject<Item> HEARTH_GOO_ITEM =
            ITEMS.register("hearth_goo", () -> new HearthGooItem(HEARTH_GOO.get(), new Item.Properties()));

    private HearthRegistry() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(HearthRegistry::commonSetup);
    }

    /**
     * Registers the forced-chunk loading callback, which drops every block
     * ticket left over from a previous session when a world loads.
     */
    private static void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback("greygooredux",
                (level, tickets) -> {
                    // The owner keys are copied first because removeAllTickets changes the map
                    // that is being looped over.
                    for (BlockPos owner : List.copyOf(tickets.getBlockTickets().keySet())) {
                        tickets.removeAllTickets(owner);
                    }
                }));
    }
}
