// Stand-in for the host class net.minecraft.world.item.SolidBucketItem: holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block, Properties properties) {
        super(block, properties);
    }
}
