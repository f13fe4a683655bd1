// Stand-in for the host class net.minecraft.world.food.FoodData: holds only what this mod calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int level) { this.foodLevel = level; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float level) { this.saturationLevel = level; }

    /** One tick: exhaustion uses saturation, then food (no natural healing or starving here). */
    public void m_38710_() {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }
}
