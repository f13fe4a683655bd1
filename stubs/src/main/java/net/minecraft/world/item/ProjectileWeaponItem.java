// Stand-in for the host class net.minecraft.world.item.ProjectileWeaponItem: holds only what this mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }
}
