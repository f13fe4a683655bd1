// Stand-in for the host class net.minecraft.world.item.BoatItem: holds only what this mod calls.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties);
    }
}
