// Stand-in for the host class net.minecraft.world.level.material.MapColor: holds only what this mod calls.
// Map colours only tint maps, and nothing reads them here: each colour is a bare constant.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283808_ = new MapColor();
    public static final MapColor f_283761_ = new MapColor();
    public static final MapColor f_283816_ = new MapColor();
    public static final MapColor SNOW = new MapColor();
    public static final MapColor f_283818_ = new MapColor();
    public static final MapColor f_283772_ = new MapColor();
    public static final MapColor f_283889_ = new MapColor();
    public static final MapColor f_283913_ = new MapColor();
    public static final MapColor f_283927_ = new MapColor();
    public static final MapColor GOLD = new MapColor();
    public static final MapColor DIAMOND = new MapColor();

    private MapColor() {
    }
}
