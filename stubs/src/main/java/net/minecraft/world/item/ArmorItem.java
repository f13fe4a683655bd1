// Stand-in for the host class net.minecraft.world.item.ArmorItem: holds only what this mod calls.
package net.minecraft.world.item;

/** Armor with its defense and toughness as plain numbers (the material table is left out). */
public class ArmorItem extends Item {
    private final int defense;
    private final float toughness;

    public ArmorItem(int defense, float toughness, Properties properties) {
        super(properties);
        this.defense = defense;
        this.toughness = toughness;
    }

    public int m_40404_() { return defense; }
    public float m_40405_() { return toughness; }
}
