// Stand-in for the host class net.minecraft.world.item.ThrowablePotionItem: holds only what this mod calls.
package net.minecraft.world.item;

public class ThrowablePotionItem extends Item {
    public ThrowablePotionItem(Properties properties) {
        super(properties);
    }
}
