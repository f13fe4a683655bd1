// Stand-in for the host class net.minecraft.world.item.Items: holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla items this mod and its jobs read, registered under their vanilla ids. */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42615_ = register("written_book", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    /**
     * These tools are plain TieredItem objects, while Minecraft makes them ShovelItem and
     * PickaxeItem, with attack damage, speed and mining rules.
     */
    public static final Item f_42421_ = register("wooden_shovel", new TieredItem(Tiers.WOOD, new Item.Properties()));
    public static final Item f_42390_ = register("diamond_pickaxe", new TieredItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item f_42395_ = register("netherite_pickaxe", new TieredItem(Tiers.NETHERITE, new Item.Properties().m_41486_()));
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(8, 2.0F, new Item.Properties().m_41503_(528)));
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(8, 3.0F, new Item.Properties().m_41503_(592).m_41486_()));
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42545_ = register("ender_eye", new EnderEyeItem(new Item.Properties()));

    private static Item register(String id, Item item) {
        return Registry.m_122961_(BuiltInRegistries.f_257033_, id, item);
    }
}
