// Stand-in for the host class net.minecraft.world.item.TooltipFlag: holds only what this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;

    boolean m_7050_();
}
