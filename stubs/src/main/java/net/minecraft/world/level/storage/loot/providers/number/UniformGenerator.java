// Stand-in for the host class net.minecraft.world.level.storage.loot.providers.number.UniformGenerator: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public final class UniformGenerator implements NumberProvider {
    private final float min;
    private final float max;

    private UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static UniformGenerator m_165780_(float min, float max) {
        return new UniformGenerator(min, max);
    }

    @Override
    public float m_142688_(RandomSource random) {
        return min + random.m_188501_() * (max - min);
    }

    @Override
    public int m_142683_(RandomSource random) {
        // Floors bounds where Minecraft rounds them: 1.5 to 3.5 gives 1 to 3 here, 2 to 4 there.
        int low = (int) Math.floor(min);
        int high = (int) Math.floor(max);
        return high <= low ? low : low + random.m_188503_(high - low + 1);
    }
}
