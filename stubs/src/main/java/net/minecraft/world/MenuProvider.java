// Stand-in for the host class net.minecraft.world.MenuProvider: holds only what this mod calls.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
}
