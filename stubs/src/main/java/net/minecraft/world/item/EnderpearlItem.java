// Stand-in for the host class net.minecraft.world.item.EnderpearlItem: holds only what this mod calls.
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Properties properties) {
        super(properties);
    }
}
