// Stand-in for the host class net.minecraft.world.item.FishingRodItem: holds only what this mod calls.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
