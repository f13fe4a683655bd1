// Stand-in for the host class net.minecraft.world.item.EnderEyeItem: holds only what this mod calls.
package net.minecraft.world.item;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Properties properties) {
        super(properties);
    }
}
