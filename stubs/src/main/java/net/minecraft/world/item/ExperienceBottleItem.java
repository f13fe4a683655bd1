// Stand-in for the host class net.minecraft.world.item.ExperienceBottleItem: holds only what this mod calls.
package net.minecraft.world.item;

public class ExperienceBottleItem extends Item {
    public ExperienceBottleItem(Properties properties) {
        super(properties);
    }
}
