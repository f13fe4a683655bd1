// Stand-in for the host class net.minecraft.world.item.SpawnEggItem: holds only what this mod calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
