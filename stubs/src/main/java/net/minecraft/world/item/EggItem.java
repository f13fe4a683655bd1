// Stand-in for the host class net.minecraft.world.item.EggItem: holds only what this mod calls.
package net.minecraft.world.item;

public class EggItem extends Item {
    public EggItem(Properties properties) {
        super(properties);
    }
}
