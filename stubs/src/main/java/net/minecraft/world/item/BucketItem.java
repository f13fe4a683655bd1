// Stand-in for the host class net.minecraft.world.item.BucketItem: holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    public BucketItem(Fluid content, Properties properties) {
        super(properties);
    }

}
