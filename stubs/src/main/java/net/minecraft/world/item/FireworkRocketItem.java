// Stand-in for the host class net.minecraft.world.item.FireworkRocketItem: holds only what this mod calls.
package net.minecraft.world.item;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Properties properties) {
        super(properties);
    }
}
