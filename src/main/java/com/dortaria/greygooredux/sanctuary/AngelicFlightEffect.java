/*
 * Declares a beneficial mob effect with colour 0xffe69a that adds no behaviour of its own.
 */
package com.dortaria.greygooredux.sanctuary;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class AngelicFlightEffect extends MobEffect {

    public AngelicFlightEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xffe69a);
    }
}
