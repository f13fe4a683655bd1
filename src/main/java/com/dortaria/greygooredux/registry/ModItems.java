/*
 * Declares the mod's items in one deferred register: an item for each goo block in ModBlocks, a
 * selector item, and plain block items for the Predator Vault blocks. Each block-backed supplier
 * calls get() on a block entry, which works because Forge registers blocks before items.
 * register(bus) attaches the register to the bus, and no supplier runs before that.
 */
package com.dortaria.greygooredux.registry;

import com.dortaria.greygooredux.item.AetherialGooItem;
import com.dortaria.greygooredux.item.GooSelectorItem;
import com.dortaria.greygooredux.item.InfiniteGooBlockItem;
import com.dortaria.greygooredux.item.PredatorGooItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "greygooredux");

    /**
     * Most goo items use InfiniteGooBlockItem. AETHERIAL_GOO and PREDATOR_GOO use their own item
     * classes instead, which likewise receive their block and a fresh Item.Properties.
     */
    public static final RegistryObject<Item> GREY_GOO = ITEMS.register("grey_goo",
            () -> new InfiniteGooBlockItem(ModBlocks.GREY_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> VOID_GOO = ITEMS.register("void_goo",
            () -> new InfiniteGooBlockItem(ModBlocks.VOID_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> PRISMATIC_GOO = ITEMS.register("prismatic_goo",
            () -> new InfiniteGooBlockItem(ModBlocks.PRISMATIC_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> WATER_GOO = ITEMS.register("water_goo",
            () -> new InfiniteGooBlockItem(ModBlocks.WATER_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> LAVA_GOO = ITEMS.register("lava_goo",
            () -> new InfiniteGooBlockItem(ModBlocks.LAVA_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> AETHERIAL_GOO = ITEMS.register("aetherial_goo",
            () -> new AetherialGooItem(ModBlocks.AETHERIAL_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> EXTRAPLANAR_GOO = ITEMS.register("extraplanar_goo",
            () -> new InfiniteGooBlockItem(ModBlocks.EXTRAPLANAR_GOO.get(), new Item.Properties()));

    public static final RegistryObject<Item> PREDATOR_GOO = ITEMS.register("predator_goo",
            () -> new PredatorGooItem(ModBlocks.PREDATOR_GOO.get(), new Item.Properties()));

    /**
     * This is the only item here not tied to a block. Its Properties carry m_41487_(1), while
     * every other item in this class keeps default properties.
     */
    public static final RegistryObject<Item> GOO_SELECTOR = ITEMS.register("goo_selector",
            () -> new GooSelectorItem(new Item.Properties().m_41487_(1)));

    // Predator Vault structural blocks
    public static final RegistryObject<Item> PREDATOR_FRAME = ITEMS.register("predator_frame",
            () -> new BlockItem(PredatorVaultRegistry.FRAME.get(), new Item.Properties()));
    /**
     * Like PREDATOR_FRAME above, these depend on PredatorVaultRegistry, whose block register is
     * separate and private. PredatorVaultRegistry.register must also be called on the bus, or
     * these suppliers fail on get().
     */
    public static final RegistryObject<Item> PREDATOR_ROOM_WALL = ITEMS.register("predator_room_wall",
            () -> new BlockItem(PredatorVaultRegistry.ROOM_WALL.get(), new Item.Properties()));
    public static final RegistryObject<Item> PREDATOR_TEAR = ITEMS.register("predator_tear",
            () -> new BlockItem(PredatorVaultRegistry.TEAR.get(), new Item.Properties()));
    public static final RegistryObject<Item> PREDATOR_PORTAL = ITEMS.register("predator_portal",
            () -> new BlockItem(PredatorVaultRegistry.PORTAL.get(), new Item.Properties()));
    public static final RegistryObject<Item> PREDATOR_SINGULARITY = ITEMS.register("predator_singularity",
            () -> new BlockItem(PredatorVaultRegistry.SINGULARITY.get(), new Item.Properties()));

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    private ModItems() {
    }
}
