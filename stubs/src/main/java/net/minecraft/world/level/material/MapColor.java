// Stand-in for the host class net.minecraft.world.level.material.MapColor: holds only what this mod calls.
// Map colours only tint maps, so each keeps its map id and RGB value and nothing reads them here.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283761_ = new MapColor(2, 0xF7E9A3);
    public static final MapColor f_283816_ = new MapColor(4, 0xFF0000);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor f_283818_ = new MapColor(21, 0x4C4C4C);
    public static final MapColor f_283772_ = new MapColor(23, 0x4C7F99);
    public static final MapColor f_283889_ = new MapColor(24, 0x7F3FB2);
    public static final MapColor f_283913_ = new MapColor(28, 0x993333);
    public static final MapColor f_283927_ = new MapColor(29, 0x191919);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor DIAMOND = new MapColor(31, 0x5CDBD5);

    private MapColor(int id, int col) {
    }
}
