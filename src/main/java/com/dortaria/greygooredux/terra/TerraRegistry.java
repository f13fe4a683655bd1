/*
 * Declares the block and item deferred registers for the "greygooredux" namespace along with their
 * single terra_goo entry, and register(modBus) attaches both registers to the mod event bus. The
 * item's supplier calls TERRA_GOO.get(), so it depends on blocks being registered before items.
 */
package com.dortaria.greygooredux.terra;

import com.dortaria.greygooredux.item.InfiniteGooBlockItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TerraRegistry {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "greygooredux");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "greygooredux");

    /**
     * Built inside a supplier, so the block is constructed only when the registry event runs; the
     * final lambda ignores its state argument and always yields 10.
     */
    public static final RegistryObject<Block> TERRA_GOO =
            BLOCKS.register("terra_goo", () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(1.0F, 3_600_000.0F)
                    .m_60918_(SoundType.f_222473_)
                    .m_278166_(PushReaction.BLOCK)
                    .m_60953_(state -> 10)));

    /**
     * The same "terra_goo" id is used in the item registry, and the block must already exist when
     * this supplier runs.
     */
    public static final RegistryObject<Item> TERRA_GOO_ITEM =
            ITEMS.register("terra_goo", () -> new InfiniteGooBlockItem(TERRA_GOO.get(), new Item.Properties()));

    private TerraRegistry() { }

    /**
     * Both registers must be attached before the registry events fire, or none of their entries
     * are ever created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
