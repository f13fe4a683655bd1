// Stand-in for the host class net.minecraft.world.item.Tier: holds only what this mod calls.
package net.minecraft.world.item;

public interface Tier {
    int m_6609_();
    int m_6604_();
}
