/*
 * Declares the mod's block entity types in a deferred register under the greygooredux namespace;
 * once register(bus) attaches it to the event bus, Forge runs the supplier and fills VOID_GOO.
 */
package com.dortaria.greygooredux.registry;

import com.dortaria.greygooredux.blockentity.VoidGooBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "greygooredux");

    /**
     * The supplier reads ModBlocks.VOID_GOO, so it can only run once that block exists, and the
     * resulting type is bound to that single block.
     */
    public static final RegistryObject<BlockEntityType<VoidGooBlockEntity>> VOID_GOO =
            BLOCK_ENTITIES.register("void_goo", () ->
                    BlockEntityType.Builder.m_155273_(VoidGooBlockEntity::new, ModBlocks.VOID_GOO.get()).m_58966_(null));

    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }

    private ModBlockEntities() {
    }
}
