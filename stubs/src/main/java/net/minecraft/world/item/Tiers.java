// Stand-in for the host class net.minecraft.world.item.Tiers: holds only what this mod calls.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD(0, 59),
    DIAMOND(3, 1561),
    NETHERITE(4, 2031);

    private final int level;
    private final int uses;

    Tiers(int level, int uses) {
        this.level = level;
        this.uses = uses;
    }

    @Override public int m_6609_() { return uses; }
    @Override public int m_6604_() { return level; }
}
