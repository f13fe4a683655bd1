// Stand-in for the host class net.minecraft.world.level.storage.loot.providers.number.ConstantValue: holds only what this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public final class ConstantValue implements NumberProvider {
    private final float value;

    private ConstantValue(float value) {
        this.value = value;
    }

    public static ConstantValue m_165692_(float value) {
        return new ConstantValue(value);
    }

    @Override
    public float m_142688_(RandomSource random) {
        return value;
    }
}
