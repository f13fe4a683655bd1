// Stand-in for the host class net.minecraft.world.item.SnowballItem: holds only what this mod calls.
package net.minecraft.world.item;

public class SnowballItem extends Item {
    public SnowballItem(Properties properties) {
        super(properties);
    }
}
